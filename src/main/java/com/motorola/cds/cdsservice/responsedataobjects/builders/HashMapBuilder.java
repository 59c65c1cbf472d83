/*
 * Converts between flat JSON objects and string-to-string maps: from(String) parses text and hands
 * the result to from(JSONObject), and toJSONString serialises what toJSONObject builds. Null input
 * gives null throughout.
 */
package com.motorola.cds.cdsservice.responsedataobjects.builders;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HashMapBuilder {
    
    public static Map<String, String> from(JSONObject json) {
        Map<String, String> headerMap = new HashMap<String, String>();
        
        if (json == null) {
            return null;
        }
        
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            try {
                String key = keys.next();
                // A value that getString rejects is skipped, so one bad entry drops only its own
                // key and the rest of the map is still built.
                headerMap.put(key, json.getString(key));
            } catch(JSONException e) {
                continue;
            }
        }
        
        return headerMap;
    }
    
    public static Map<String, String> from(String json) {
        Map<String, String> headerMap = null;
        try {
            // Unparsable text is swallowed and leaves the result null.
            headerMap = from(new JSONObject(json));
        } catch (JSONException e) {
        }
        return headerMap;
    }
    
    public static JSONObject toJSONObject(Map<String, String> headers) {
        if (headers != null) {
            return new JSONObject(headers);
        }
        return null;
    }

    public static String toJSONString(Map<String, String> headers) {
        if (headers != null) {
            return toJSONObject(headers).toString();
        }
        return null;    
    }


}
