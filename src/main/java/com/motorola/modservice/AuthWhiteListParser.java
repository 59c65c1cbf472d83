/*
 * Loads a whitelist of certified mods from XML into a content provider table, guarded by a version
 * number kept in shared preferences. parseWhiteList picks the input (the given string, or a
 * bundled asset when the string is null) and reads the stored version. It hands the stream to
 * parseStream, which builds a pull parser and walks the document in parseDocument. A
 * whitelist_version element newer than the stored one clears the table, and later mod elements
 * carrying both pid and vid become rows. A positive returned version is written back to
 * preferences, so a list that is older or equal is rejected on a later call.
 */
package com.motorola.modservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import com.motorola.mod.ModContract;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthWhiteListParser {

    private static final boolean DEBUG = ModManagerService.adbInsecure;
    private static final String LOG_TAG = "AuthWhiteListParser";

    /**
     * Assigned on every parseWhiteList call and reused there to store the accepted version.
     */
    SharedPreferences preferences = null;

    public void parseWhiteList(Context context, String xml) {

        if (DEBUG) Log.d(LOG_TAG, "WhiteListParser parse Enter");
        // -1 stands for no stored version, and parseDocument treats any negative value as leave to
        // accept mod entries without a version element.
        double current_version = -1;
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String white_list_version_str = preferences.getString("white_list_version", null);
        if (white_list_version_str != null) {
            // The stored value comes from Double.toString after a successful parse, so it parses
            // back to the same number.
            current_version = Double.parseDouble(white_list_version_str);
        }
        InputStream in = null;
        if (xml == null) {
            try {
                if (DEBUG) Log.d(LOG_TAG, "WhiteListParser Reading xml");
                in = context.getAssets().open("certified_mod.xml"); //default
            } catch (IOException e) {
                Log.e(LOG_TAG, "Cannot open default whitelist xml");
                e.printStackTrace();
            }
        } else {
            in = new ByteArrayInputStream(xml.getBytes(AuthWhiteListParser.getUtf8Charset()));
        }

        if (in != null) {
            try {
                if (DEBUG) Log.d(LOG_TAG, "WhiteListParser Parsing xml");
                // parseStream closes the stream whether it returns or throws.
                double new_version = parseStream(in, current_version, context.getContentResolver());
                // If there is no stored version and the document has no whitelist_version, mods
                // are inserted but the initial -1 comes back, so no version is stored.
                if (new_version > 0) {
                    if (DEBUG) Log.d(LOG_TAG, "WhiteListParser Success in Parsing");
                    //successful parse
                    if (preferences != null ) {
                        if (DEBUG) Log.d(LOG_TAG, "Succesfully parsed version:" + new_version + " storing");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("white_list_version", Double.toString(new_version));
                        editor.apply();
                    }
                } else {
                    if (DEBUG) Log.d(LOG_TAG, "WhiteListParser No Success in Parsing");
                }
            } catch (XmlPullParserException e) {
                Log.e(LOG_TAG, "xml parsing error:" + e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "xml IO error" + e);
            }
        }

    }

    double parseStream(InputStream in, double current_version, ContentResolver resolver)
            throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, element names are compared as plain strings such as "mod".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            return parseDocument(parser, current_version, resolver);
        } finally{
            in.close();
        }
    }

    /**
     * Returns UTF-8 when the platform supports it, otherwise the default charset; the catch also
     * falls back to the default.
     */
    public static Charset getUtf8Charset(){
        Charset charset = Charset.defaultCharset();
        try {
             if (Charset.isSupported("UTF-8")){
                charset = Charset.forName("UTF-8");
             }
         }catch(Exception e) {
            Log.e(LOG_TAG, "UTF-8 Charset not available, using default " +
                    Charset.defaultCharset().name());
         }
         return charset;
    }

    private double parseDocument(XmlPullParser parser, double current_version, ContentResolver resolver)
            throws XmlPullParserException, IOException {
        // Mod elements are accepted only after a newer version element has been seen, or when
        // nothing was stored to compare against.
        boolean checked_version = false;
        double new_version = current_version;

        if (new_version < 0) {
            //no stored version, so mods are accepted without a version tag
            checked_version = true;
        }
        int event_type = parser.getEventType();
        while (event_type != XmlPullParser.END_DOCUMENT) {
            // Text, end tags and other non-start events are stepped over without inspection.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                event_type = parser.next();
                continue;
            }
            String name = parser.getName();
            // Example: stored 2.0 and document 2.5 gives 2.5 > 2.0, so the table is cleared, the
            // following mods are inserted and 2.5 is returned. A document at 2.0 returns -1 before
            // any delete.
            if (name.equals("whitelist_version")) {
                // A missing version attribute passes null to parseDouble, which throws
                // NullPointerException.
                new_version = Double.parseDouble(parser.getAttributeValue(null, "version"));
                if (DEBUG) Log.d(LOG_TAG, "current Version:" + current_version + " newVersion:" +  new_version);
                if (!(new_version > current_version)) {
                    //not newer than the known version, give up
                    Log.i(LOG_TAG, "whitelist version:" + new_version +
                            " is not newer than " + current_version + " Exit Parse");
                    return -1;
                }
                current_version = new_version;
                checked_version = true;
                // Rows are deleted only after the version passes, so a rejected list leaves the
                // current table as it was. A second version element in the same document must
                // exceed the first.
                resolver.delete(ModContract.CONTENT_URI_CERT_MOD, null, null);
            } else if (name.equals("certified_mod")) {
                //do nothing
            } else if (name.equals("mod")) {
                if (checked_version) {
                    insertModEntry(parser, resolver);
                } else {
                    Log.e(LOG_TAG, "Version check requried but not found before survey, ignoring");
                    // Consumes the whole mod element, so the parser resumes after its end tag.
                    skipElement(parser);
                }
            } else {
                skipElement(parser);
            }
            // Moves past the current start tag, or past the end tag where skipElement left the
            // parser.
            event_type = parser.next();
        }
        return new_version;
    }

    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a START_TAG. Depth reaches 0 at the matching END_TAG, where the parser
        // is left; for <a><b/></a> it goes 1, 2, 1, 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    Log.e(LOG_TAG, "Unexpected end of document");
                    // IllegalStateException is unchecked, so it passes through parseWhiteList,
                    // which catches only XmlPullParserException and IOException.
                    throw new IllegalStateException();
            }
        }
    }

    private void insertModEntry(XmlPullParser parser, ContentResolver resolver)
            throws XmlPullParserException, IOException {
        // Both attributes are read from the current mod start tag, and an entry lacking either is
        // dropped without a log message.
        String pid_holder = parser.getAttributeValue(null, "pid");
        String vid_holder = parser.getAttributeValue(null, "vid");
        if (pid_holder != null && vid_holder != null) {
            ContentValues values = new ContentValues();
            values.put("vid", vid_holder);
            values.put("pid", pid_holder);
            resolver.insert(ModContract.CONTENT_URI_CERT_MOD, values);
        }
    }
}
