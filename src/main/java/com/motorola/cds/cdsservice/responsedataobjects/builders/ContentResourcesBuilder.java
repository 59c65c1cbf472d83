/*
 * Converts in both directions between the flattened JSON object and ContentResources, handing each
 * header object to HashMapBuilder. The key names are the ones DownloadService reads from the
 * descriptor.
 */
package com.motorola.cds.cdsservice.responsedataobjects.builders;

import com.motorola.cds.cdsservice.responsedataobjects.ContentResources;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentResourcesBuilder {

    /**
     * Reads the object made by CDSUtils.convertJsonArraytoJsonObject. A null object gives null.
     */
    public static ContentResources from(JSONObject json) {
        if (json == null) {
            return null;
        }
        // optString with a null fallback keeps an absent url null rather than empty, and
        // optJSONObject gives null for an absent or non-object header entry.
        return new ContentResources(json.optBoolean("proceed"),
                json.optString("wifiUrl", null), HashMapBuilder.from(json.optJSONObject("wifiHeaders")),
                json.optString("cellUrl", null), HashMapBuilder.from(json.optJSONObject("cellHeaders")),
                json.optString("adminApnUrl", null),
                HashMapBuilder.from(json.optJSONObject("adminApnHeaders")));
    }

    /**
     * The download descriptor text handed to the download service; null values are left out.
     */
    public static String toJSONString(ContentResources res) {
        // Unlike from, a null res is not accepted, since getProceed is called on it directly.
        JSONObject json = new JSONObject();
        try {
            json.put("proceed", res.getProceed());
            // putOpt skips null values, so a tag missing from res is also missing from the text,
            // and from reads it back as null.
            json.putOpt("wifiUrl", res.getWifiUrl());
            json.putOpt("wifiHeaders", HashMapBuilder.toJSONObject(res.getWifiHeaders()));
            json.putOpt("cellUrl", res.getCellUrl());
            json.putOpt("cellHeaders", HashMapBuilder.toJSONObject(res.getCellHeaders()));
            json.putOpt("adminApnUrl", res.getAdminApnUrl());
            json.putOpt("adminApnHeaders", HashMapBuilder.toJSONObject(res.getAdminApnHeaders()));
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }
}
