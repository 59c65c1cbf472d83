/*
 * Reads the list of mod protocols this system supports from an XML file in the system root's
 * etc/permissions directory. The shared instance parses the file once, in its constructor, and
 * appends one ModProtocol.Protocol per recognised modprotocol name in file order. getProtocols
 * hands out that list. A missing file leaves it empty, and a parse error leaves only the entries
 * read before the failure.
 */
package com.motorola.modservice;

import android.os.Environment;
import android.util.Log;

import com.motorola.mod.ModProtocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProtocolConfig {
    final static String TAG = "ModConfig";
    /**
     * Built lazily by getInstance and then reused, so the file is read once per process unless
     * this field is replaced.
     */
    static ProtocolConfig instance;

    /* ModProtocol xml config file name */
    static String configFileName = "com.motorola.mod.protocols.xml";

    /* List of mod protocols from the xml */
    final ArrayList<ModProtocol.Protocol> protocols = new ArrayList<ModProtocol.Protocol>();

    /**
     * Creation happens under the class lock, so concurrent first calls build one instance and
     * parse the file once.
     */
    public static ProtocolConfig getInstance() {
        synchronized (ProtocolConfig.class) {
            if (null == instance)
                instance = new ProtocolConfig();
        }

        return instance;
    }

    /**
     * Used to fill in the mod protocols
     */
    public ArrayList<ModProtocol.Protocol> getProtocols() {
        // Returns the list itself rather than a copy, so a change made by one caller is seen by
        // every other caller.
        return protocols;
    }

    ProtocolConfig() {
        // Environment.getRootDirectory() is the system partition root, giving for example
        // /system/etc/permissions/com.motorola.mod.protocols.xml.
        load(new File(Environment.getRootDirectory() +
                "/etc/permissions/" + configFileName));
    }

    void load(File f) {
        Log.d(TAG, " f = " + f.getPath());
        // A missing file is only logged, leaving protocols empty.
        if (!f.exists()) {
            Log.e(TAG, "No such file : " + f.getPath());
            return;
        }

        parseFile(f);
    }

    /**
     * Expects a permissions root whose modprotocol children are empty elements with a name
     * attribute. For example, <permissions><modprotocol name="GPIO"/><modprotocol
     * name="FOO"/></permissions> yields [GPIO]. Names match exactly and case-sensitively, unknown
     * names are skipped silently, and a name listed twice is added twice.
     */
    void parseFile(File f) {
        String name;
        XmlPullParser parser;
        FileReader permReader = null;
        try {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                parser = factory.newPullParser();

                permReader = new FileReader(f);
                parser.setInput(permReader);

                // Moves to the root element; require then throws XmlPullParserException unless it
                // is permissions, and the catch below turns that into a log with nothing added.
                parser.nextTag();
                Log.d(TAG, "TAG  = " + parser.getName());
                parser.require(XmlPullParser.START_TAG, null, "permissions");
                // Non-start events between children are skipped; the loop ends at the first
                // END_TAG that next returns, which in a file of the expected shape is the closing
                // permissions tag.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    name = parser.getName();
                    Log.d(TAG, "name = " + name);
                    // Start tags other than modprotocol add nothing.
                    if ("modprotocol".equals(name)) {
                        String protocol = parser.getAttributeValue(null, "name");
                        if (protocol == null) {
                            Log.w(TAG, "<modprotocol> without name in " + f
                                    + " at " + parser.getPositionDescription());
                        } else {
                            Log.i(TAG, "Got modprotocol " + protocol);
                            // Each name maps to the enum constant with the same spelling.
                            if (protocol.equals("CONTROL"))
                                protocols.add(ModProtocol.Protocol.CONTROL);
                            else if (protocol.equals("AP"))
                                protocols.add(ModProtocol.Protocol.AP);
                            else if (protocol.equals("GPIO"))
                                protocols.add(ModProtocol.Protocol.GPIO);
                            else if (protocol.equals("I2C"))
                                protocols.add(ModProtocol.Protocol.I2C);
                            else if (protocol.equals("UART"))
                                protocols.add(ModProtocol.Protocol.UART);
                            else if (protocol.equals("HID"))
                                protocols.add(ModProtocol.Protocol.HID);
                            else if (protocol.equals("USB"))
                                protocols.add(ModProtocol.Protocol.USB);
                            else if (protocol.equals("SDIO"))
                                protocols.add(ModProtocol.Protocol.SDIO);
                            else if (protocol.equals("BATTERY"))
                                protocols.add(ModProtocol.Protocol.BATTERY);
                            else if (protocol.equals("PWM"))
                                protocols.add(ModProtocol.Protocol.PWM);
                            else if (protocol.equals("I2S_MGMT"))
                                protocols.add(ModProtocol.Protocol.I2S_MGMT);
                            else if (protocol.equals("SPI"))
                                protocols.add(ModProtocol.Protocol.SPI);
                            else if (protocol.equals("DISPLAY"))
                                protocols.add(ModProtocol.Protocol.DISPLAY);
                            else if (protocol.equals("CAMERA"))
                                protocols.add(ModProtocol.Protocol.CAMERA);
                            else if (protocol.equals("SENSOR"))
                                protocols.add(ModProtocol.Protocol.SENSOR);
                            else if (protocol.equals("LIGHTS"))
                                protocols.add(ModProtocol.Protocol.LIGHTS);
                            else if (protocol.equals("VIBRATOR"))
                                protocols.add(ModProtocol.Protocol.VIBRATOR);
                            else if (protocol.equals("LOOPBACK"))
                                protocols.add(ModProtocol.Protocol.LOOPBACK);
                            else if (protocol.equals("I2S_RECEIVER"))
                                protocols.add(ModProtocol.Protocol.I2S_RECEIVER);
                            else if (protocol.equals("I2S_TRANSMITTER"))
                                protocols.add(ModProtocol.Protocol.I2S_TRANSMITTER);
                            else if (protocol.equals("SVC"))
                                protocols.add(ModProtocol.Protocol.SVC);
                            else if (protocol.equals("CAMERA_DATA"))
                                protocols.add(ModProtocol.Protocol.CAMERA_DATA);
                            else if (protocol.equals("SENSORS_EXT"))
                                protocols.add(ModProtocol.Protocol.SENSORS_EXT);
                            else if (protocol.equals("USB_EXT"))
                                protocols.add(ModProtocol.Protocol.USB_EXT);
                            else if (protocol.equals("CAMERA_EXT"))
                                protocols.add(ModProtocol.Protocol.CAMERA_EXT);
                            else if (protocol.equals("MODS_DISPLAY"))
                                protocols.add(ModProtocol.Protocol.MODS_DISPLAY);
                            else if (protocol.equals("PTP"))
                                protocols.add(ModProtocol.Protocol.PTP);
                            else if (protocol.equals("MODS_AUDIO"))
                                protocols.add(ModProtocol.Protocol.MODS_AUDIO);
                            else if (protocol.equals("RAW"))
                                protocols.add(ModProtocol.Protocol.RAW);
                            else if (protocol.equals("VENDOR"))
                                protocols.add(ModProtocol.Protocol.VENDOR);
                        }
                        // Steps to the element's own end tag, which an empty element like
                        // <modprotocol name="AP"/> reports at once. Any content inside makes
                        // nextTag or require throw, ending the parse with the entries read so far
                        // kept.
                        parser.nextTag();
                        parser.require(XmlPullParser.END_TAG, null, "modprotocol");
                    }
                }
            } catch (XmlPullParserException e) {
                // Each failure is only logged, so the constructor still completes.
                Log.w(TAG, "Got exception parsing protocols.", e);
            } catch (FileNotFoundException e) {
                Log.w(TAG, "Got exception parsing protocols.", e);
            } catch (IOException e) {
                Log.w(TAG, "Got exception parsing protocols.", e);
            }
        } finally {
            // The reader is closed on every path, including after a parse failure.
            if (permReader != null) {
                try {
                    permReader.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

}
