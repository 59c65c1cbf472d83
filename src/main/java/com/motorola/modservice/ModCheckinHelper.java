/*
 * Builds records of mod events and hands them to two sinks. Attach, detach, forced detach and
 * firmware updates become CheckinEvent objects published through the ContentResolver. Attach,
 * flash, retry, watchdog, recovery and comm-reset failures become text or JSON DropBoxManager
 * entries. The attach and detach paths read the mod's row from ModContract.CONTENT_URI_MOD, fill
 * the shared fields, then sum today's attach or detach counts over all rows to pick a "trig" value
 * and to stop publishing once that daily total passes 100. logAttach reads and clears
 * ModDbManager's cached id, which logForcedDetach uses to report a detach for the cached row. The
 * watchdogTriggered field carries state between successive attach calls through checkWatchdog.
 */
package com.motorola.modservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.DropBoxManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.mod.ModContract;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModProtocol;
import com.motorola.mod.Utils;
import com.motorola.modservice.CheckinEvent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * ModCheckinHelper performs proxies methods to the Checkin service which
 * reports mods related events
 */
public class ModCheckinHelper {
    private static final String TAG = "ModCheckinHelper";

    /**
     * Read once at class load from ModManagerService.adbInsecure; it gates every verbose Log call
     * in this class.
     */
    private static final boolean debug = ModManagerService.adbInsecure;
    private static final boolean isUserBuild = "user".equals(Build.TYPE);

    private Context context;
    /**
     * Set when checkWatchdog writes a MOD_WATCHDOG entry and cleared when a later check finds the
     * reset bit unset, so repeated attaches reporting the same reason produce a single entry.
     */
    private boolean watchdogTriggered;

    public ModCheckinHelper(Context ctx) {
        context = ctx;
        watchdogTriggered = false;
    }

    /**
     * Substitutes the literal text "null" so event fields never receive a Java null; a device with
     * no vendor string reports mvna as "null".
     */
    private String stringOrNull(String str) {
        if (str == null) {
            return "null";
        } else {
            return str;
        }
    }

    /**
     * Substitutes ModManagerService.invalidHexValue for a null firmware string, for the pre, post
     * and FirmwareVersion fields of update records.
     */
    private String stringOrDefault(String str) {
        if (str == null) {
            return ModManagerService.invalidHexValue;
        } else {
            return str;
        }
    }

    /**
     * Native Metrics logging methods
     */
    void logAttach(ModDevice dev) {
        // Publishes an ATTACH event for dev from the timestamps and certification flag in its
        // database row, then checks the mod for a watchdog reset. afterTid becomes the sum of
        // today's attach counts over all mods and stays 0 when that query returns nothing.
        int afterTid = 0; // Initialize the variable
        if (debug) Log.i(TAG, "log mod attached: " + dev);
        boolean itIsCertMod = false;
        ContentResolver resolver = context.getContentResolver();
        // Looks the row up by product id, vendor id and unique id; only the first matching row is
        // read below.
        Cursor c = resolver.query(ModContract.CONTENT_URI_MOD,
                new String[]{"_id", "is_certified",
                        "last_attach_time"}, "pid=? AND vid=? AND uid=?",
                new String[]{Integer.toString(dev.getProductId()),
                        Integer.toString(dev.getVendorId()), dev.getUniqueId().toString()}, null);
        // With no row nothing is published, and checkWatchdog is skipped too because the method
        // returns before it.
        if (c == null || c.getCount() == 0) {
            if (debug) Log.e(TAG, "Unable to locate the record "+ dev);
            if (c != null ) {
                c.close();
            }
            return;
        }

        c.moveToNext();
        itIsCertMod = c.getInt(c.getColumnIndex("is_certified")) == 1;
        int cachedTid = c.getInt(c.getColumnIndex("_id"));
        long lastAttachTime = c.getLong(c.getColumnIndex("last_attach_time"));
        c.close();

        // A zero last_attach_time would date the event at the epoch, so the current time is used
        // instead; it also drives startToday below.
        if (lastAttachTime == 0) {
            lastAttachTime = System.currentTimeMillis();
            if (debug)Log.i(TAG, "last attach time shouldn't be 0");
        }

        CheckinEvent event = new CheckinEvent("MOT_MODS",
                "ATTACH", "1.0", lastAttachTime);
        event.setValue("record_time", lastAttachTime);
        event.setValue("mvid", dev.getVendorId());
        event.setValue("mpid", dev.getProductId());
        event.setValue("mvna", stringOrNull(dev.getVendorString()));
        event.setValue("mpna", stringOrNull(dev.getProductString()));
        event.setValue("mcst", itIsCertMod);
        event.setValue("mgbc", protocolsSummary(dev));
        List<ModProtocol. Protocol>devProtocols = dev.getDeclaredProtocols();
        // mtyp is 1 when the device declares at least one protocol and 0 for a null or empty list;
        // mgbc carries the same list as a string.
        event.setValue("mtyp",(devProtocols == null || devProtocols.size() == 0) ? 0 : 1);
        event.setValue("msw", stringOrNull(dev.getFirmwareVersion()));
        event.setValue("msn", dev.getUniqueId().toString());

        String trig = "att";
        // Start of the attach day as computed by ModDbManager; rows whose last_attach_time is
        // after it count toward today's total.
        long startToday = ModDbManager.getStartOfDay(lastAttachTime);

        // Get the sum of num_attach_today for the rows attached today.
        Cursor cAfter = resolver.query(ModContract.CONTENT_URI_MOD, new String[]{
                "SUM(num_attach_today) AS atotal"},
                "last_attach_time>?",
                new String[]{Long.toString(startToday)}, null);

        if (cAfter != null) {
            if (cAfter.moveToNext()) {
                afterTid = cAfter.getInt(cAfter.getColumnIndex("atotal"));
            }
            cAfter.close();
        }
        // Daily cap: when today's attach sum exceeds 100, no ATTACH event is published. At exactly
        // 100 the trigger becomes "latt". Below 100, a cached id that is not -1 and differs from
        // this row's _id gives "fatt", otherwise "att". Example: sum 42, cached id 7, row id 9
        // gives "fatt".
        if (afterTid <= 100) {
            if (afterTid == 100) {
                trig = "latt";
            } else {
                ModDbManager cachedId = ModDbManager.getInstance();
                int tid = cachedId.getCachedId();
                if (tid != -1 && tid != cachedTid) {
                    trig = "fatt";
                }
                // The cached id is cleared on every attach below 100, whether or not it produced
                // "fatt".
                cachedId.clearCachedId(context);
            }

            event.setValue("trig", trig);
            // A publish failure is only logged, and the watchdog check below still runs.
            try {
                event.publish(resolver);
            } catch (Exception e) {
                Log.e(TAG, "Unable to log mod attach event", e);
            }
        }
        // Runs even when the daily cap suppressed the event.
        checkWatchdog(dev);
    }

    void logDetach(ModDevice dev, int trigType) {
        if (debug) Log.i(TAG, "log mod detached: " + dev);
        // Publishes a DETACH event for dev that includes the time it spent attached. trigType 1
        // gives "eod", 2 gives "fdet", and any other value gives "det".
        int beforeTid = 0; // Initialize the variable.
        boolean itIsCertMod = false;
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(ModContract.CONTENT_URI_MOD,
                new String[]{"is_certified", "num_attach",
                        "last_attach_time", "last_detach_time"},
                "pid=? AND vid=? AND uid=?",
                new String[]{Integer.toString(dev.getProductId()),
                        Integer.toString(dev.getVendorId()), dev.getUniqueId().toString()}, null);
        if (c == null || c.getCount() == 0) {
            if (debug) Log.e(TAG, "Unable to locate the record "+ dev);
            if (c != null ) {
                c.close();
            }
            return;
        }

        c.moveToNext();
        itIsCertMod = c.getInt(c.getColumnIndex("is_certified")) == 1;
        long lastAttachTime = c.getLong(c.getColumnIndex("last_attach_time"));
        long lastDetachTime = c.getLong(c.getColumnIndex("last_detach_time"));
        c.close();
        // A stored detach time that is not after the attach time is replaced by now, so dur is
        // measured up to the present. For trigType 1 this replacement is not logged. Example:
        // attach 1000, stored detach 900, now 5000 gives dur 4000.
        if (lastDetachTime <= lastAttachTime) {
            lastDetachTime = System.currentTimeMillis();
            if (trigType != 1) {
                if (debug) Log.i(TAG, "last detach time shouldn't be less than attach time");
            }
        }
        long dur = lastDetachTime - lastAttachTime;
        CheckinEvent event = new CheckinEvent("MOT_MODS",
                "DETACH", "1.0", lastDetachTime);
        event.setValue("record_time", lastDetachTime);
        event.setValue("mvid", dev.getVendorId());
        event.setValue("mpid", dev.getProductId());
        event.setValue("dur", dur);
        event.setValue("mvna", stringOrNull(dev.getVendorString()));
        event.setValue("mpna", stringOrNull(dev.getProductString()));
        event.setValue("mcst", itIsCertMod);
        event.setValue("mgbc", protocolsSummary(dev));
        List<ModProtocol. Protocol>devProtocols = dev.getDeclaredProtocols();
        event.setValue("mtyp",(devProtocols == null || devProtocols.size() == 0) ? 0 : 1);
        event.setValue("msw", stringOrNull(dev.getFirmwareVersion()));
        event.setValue("msn", dev.getUniqueId().toString());

        // Today starts at the detach time's day start; the sum counts rows whose last detach falls
        // after it.
        long startToday = ModDbManager.getStartOfDay(lastDetachTime);
        resolver = context.getContentResolver();

        // Get the sum of num_detach_today for the rows detached today.
        Cursor cBefore = resolver.query(ModContract.CONTENT_URI_MOD, new String[]{
                "SUM(num_detach_today) AS atotal"},
                "last_detach_time>?", new String[]{Long.toString(startToday)},
                null);

        if (cBefore != null) {
            if (cBefore.moveToNext()) {
                beforeTid = cBefore.getInt(cBefore.getColumnIndex("atotal"));
            }
            cBefore.close();
        }

        // Same cap as attach: above 100 nothing is published, and at exactly 100 the trigger is
        // "ldet", a check made before trigType is looked at.
        if (beforeTid <= 100) {
            String trig = "det";
            if (beforeTid == 100) {
                trig = "ldet";
            } else if (trigType == 1) {
                trig = "eod";
            } else if (trigType == 2) {
                trig = "fdet";
            }

            event.setValue("trig", trig);
            try {
                event.publish(resolver);
            } catch (Exception e) {
                Log.e(TAG, "Unable to log mod attach event", e);
            }
        }
    }

    void logForcedDetach() {
        // Emits a DETACH event for the row id cached in ModDbManager, taking every field from that
        // database row because no ModDevice is passed in; -1 means there is no cached id and
        // nothing is logged.
        ModDbManager cachedId = ModDbManager.getInstance();
        int id = cachedId.getCachedId();

        if (id == -1) {
            return;
        }

        if (debug) Log.i(TAG, "Log a \"fdet\" event");

        boolean itIsCertMod = false;
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(ModContract.CONTENT_URI_MOD, new String[]{
                        "vid", "pid", "uid",
                        "vendor", "product",
                        "is_certified", "last_attach_time",
                        "fw_version"}, "_id=?", new String[]{Integer.toString(id)}, null);
        if (c == null || c.getCount() == 0) {
            if (debug) Log.e(TAG, "Unable to locate the record id "+ id);
            if (c != null ) {
                c.close();
            }
            return;
        }

        c.moveToNext();
        itIsCertMod = c.getInt(c.getColumnIndex("is_certified")) == 1;
        long lastAttachTime = c.getLong(c.getColumnIndex("last_attach_time"));
        long now = System.currentTimeMillis();
        // Duration runs from the stored attach time to now.
        long dur = now - lastAttachTime;
        int vid = c.getInt(c.getColumnIndex("vid"));
        int pid = c.getInt(c.getColumnIndex("pid"));
        String uid = c.getString(c.getColumnIndex("uid"));
        String vendor = c.getString(c.getColumnIndex("vendor"));
        String product = c.getString(c.getColumnIndex("product"));
        String fwVersion = c.getString(c.getColumnIndex("fw_version"));
        c.close();

        CheckinEvent event = new CheckinEvent("MOT_MODS",
                "DETACH", "1.0", now);
        event.setValue("record_time", now);
        event.setValue("mvid", vid);
        event.setValue("mpid", pid);
        event.setValue("dur", dur);
        event.setValue("mvna", stringOrNull(vendor));
        event.setValue("mpna", stringOrNull(product));
        event.setValue("mcst", itIsCertMod);
        // pids receives the protocol ids read from the protocols table; only the formatted string
        // is used here.
        ArrayList<Integer> pids = new ArrayList<Integer>();
        String protocols = protocolsForMod(id, pids);
        event.setValue("mgbc", protocols);
        // mtyp comes from the protocols string: an empty string gives 0, anything else 1.
        event.setValue("mtyp",(TextUtils.isEmpty(protocols)) ? 0 : 1);
        event.setValue("msw", stringOrNull(fwVersion));
        event.setValue("msn", stringOrNull(uid));

        long startToday = ModDbManager.getStartOfDay(now);
        String trig;
        resolver = context.getContentResolver();
        Cursor cBefore = resolver.query(ModContract.CONTENT_URI_MOD, new String[]{
                "SUM(num_detach_today) AS atotal"},
                "last_detach_time>?", new String[]{Long.toString(startToday)},
                null);

        int beforeTid = 0;
        if (cBefore != null) {
            if (cBefore.moveToNext()) {
                beforeTid = cBefore.getInt(cBefore.getColumnIndex("atotal"));
            }
            cBefore.close();
        }

        // Here the event is published even above the daily total. Over 100 it is tagged "ldet" and
        // the row is left untouched; at 100 or below it is "fdet".
        if (beforeTid > 100) {
            trig = "ldet";
        } else {
            trig = "fdet";

            // Update detach time
            ContentValues cv = new ContentValues();
            cv.put("last_detach_time", now);
            resolver.update(ModContract.CONTENT_URI_MOD, cv, "_ID=?",
                    new String[]{Integer.toString(id)});
        }

        event.setValue("trig", trig);

        try {
            event.publish(resolver);
        } catch (Exception e) {
            Log.e(TAG, "Unable to log mod attach event", e);
        }
    }

    private String protocolsSummary(ModDevice dev) {
        // Joins each declared protocol with colons, as two uppercase hex digits followed by the
        // fixed version "1.0". Values 0x01 and 0x1F give "01:1.0:1F:1.0"; a null or empty list
        // gives an empty string.
        String protostr = "";
            boolean isFirstProtocol = true;
        List<ModProtocol. Protocol>protocols = dev.getDeclaredProtocols();
        if (protocols != null) {
            for (ModProtocol.Protocol p : protocols) {
                if (isFirstProtocol) {
                    // Skipping the anchored ":"
                    protostr = String.format("%02X:%s", p.getValue(), "1.0");
                    isFirstProtocol = false;
                } else {
                    protostr = String.format("%s:%02X:%s", protostr, p.getValue(), "1.0");
                }
            }
        }

        return protostr;
    }

    private String protocolsForMod(int id, List<Integer> protos) {
        // Uses the same format as protocolsSummary, but reads the protocols table rows whose mod
        // column equals id. Each protocol id is also appended to protos, so the caller must pass a
        // non-null list. A null cursor yields an empty string and leaves protos unchanged.
        String protos_ver = "";
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(ModContract.CONTENT_URI_PROTOCOLS, new String[]{
                        "protocol"}, "mod=?",
                new String[]{Integer.toString(id)}, null);

        if (c != null) {
            boolean isFirstProtocol = true;
            while (c.moveToNext()) {
                int proc_id = c.getInt(c.getColumnIndex("protocol"));
                protos.add(proc_id);
                if (isFirstProtocol) {
                    // Skipping the anchored ":"
                    protos_ver = String.format("%02X:%s", proc_id, "1.0");
                    isFirstProtocol = false;
                } else {
                    protos_ver = String.format("%s:%02X:%s", protos_ver, proc_id, "1.0");
                }
            }
            c.close();
        }

        return protos_ver;
    }

    void onFirmwareEvent(int vendorId, int productId, UUID msn, int eventCode, String eventText) {
    }

    void logFirmwareUpdate(int vendorId, int productId, int updateType, int eventCode,
            String msn, String preFw, String postFw) {
        if (debug) Log.i(TAG,"firmware update:" + vendorId +"," + productId + "," + updateType
                + "," + eventCode + ",," + msn + "," + preFw + "," + postFw);

        // Publishes an UPDATE_EVENT record. Unlike attach and detach it has no daily cap and no
        // trig field, and null firmware strings become the invalid hex default.
        long now = System.currentTimeMillis();
        String event_tag = "UPDATE_EVENT";
        CheckinEvent event = new CheckinEvent("MOT_MODS",
                event_tag, "1.0", now);
        event.setValue("record_time", now);
        event.setValue("mvid", vendorId);
        event.setValue("mpid", productId);
        event.setValue("utype", updateType);
        event.setValue("status", eventCode);
        event.setValue("pre", stringOrDefault(preFw));
        event.setValue("post", stringOrDefault(postFw));
        event.setValue("msn", msn);
        ContentResolver resolver = context.getContentResolver();
        try {
            event.publish(resolver);
        } catch (Exception e) {
            Log.e(TAG, "Unable to log mod attach event", e);
        }
    }

    private void checkWatchdog(ModDevice dev){

        // Only devices that declare the VENDOR protocol are examined; for those, the power-up
        // reason is read from the mod0 sysfs node.
        boolean isVendorProt = false;
        if (debug) {
            Log.i(TAG, "log mod watchdog check: " + dev);
        }
        List<ModProtocol. Protocol> mod_protocols = dev.getDeclaredProtocols();

        if (mod_protocols != null) {
            for (Iterator<ModProtocol.Protocol> iter = mod_protocols.iterator();
                        iter.hasNext(); ) {
                    ModProtocol.Protocol p = iter.next();
                    if (p == ModProtocol.Protocol.VENDOR) {
                        isVendorProt = true;
                        break;
                    }
            }
        }

        if (isVendorProt) {
            String pwrUpReasonPath = "/sys/class/vendor/mod" + 0 + "/" + "pwr_up_reason";
            String dmesgPath       = "/sys/class/vendor/mod" + 0 + "/" + "dmesg";
            String lastDmesgPath   = "/sys/class/vendor/mod" + 0 + "/" + "last_dmesg";
            String pwrUpReasonStr  = "";
            long   modPowerUpReason     = 0;

            try {
                // A null read returns early and leaves watchdogTriggered as it was. Text that
                // Long.decode cannot parse (it accepts decimal, 0x hex or leading-0 octal) is
                // caught, leaving modPowerUpReason at 0, which then clears the flag.
                pwrUpReasonStr = Utils.readFile(pwrUpReasonPath);

                if (pwrUpReasonStr == null) {
                    if (debug) {
                        Log.i(TAG, "pwrUpReason is null.....");
                    }
                    return;
                }
                modPowerUpReason = Long.decode(pwrUpReasonStr);
            } catch (NumberFormatException nfe) {
                if (debug) {
                    Log.e(TAG, "/sys/class/vendor/mod" + 0 + "/" + " is not ready", nfe);
                }
            }

            if (debug) {
                Log.i(TAG, "modPowerUpReason = 0x" + Long.toHexString(modPowerUpReason));
            }

            // Bit 29 of the power up reason flags a watchdog reset on the mod
            if (((modPowerUpReason >> 29) & 1) > 0) {
                // Only the first check that sees the bit set reads dmesg and last_dmesg and writes
                // MOD_WATCHDOG; later attaches stay silent until a check sees the bit clear.
                if (!watchdogTriggered) {
                    if (debug) {
                        Log.i(TAG, "Watchdog happened on MOD.");
                    }
                    watchdogTriggered = true;
                    String dmesgStr = Utils.readFile(dmesgPath);
                    String lastDmesgStr = Utils.readFile(lastDmesgPath);
                    logWatchdog(dev.getVendorId(), dev.getProductId(), dev.getUniqueId().toString(),
                                dev.getFirmwareVersion(), pwrUpReasonStr, dmesgStr, lastDmesgStr);
                }
            } else {
                watchdogTriggered = false;
            }
        }
    }

    /**
     *  Dropbox Helper Methods
     */
    void logAttachFailure(int vendorId, int productId, String msn, String fwVersion, int eventCode, String eventText) {
        // Writes a plain-text MOD_ATTACH_FAILURE entry of "key: value" lines; the pwr, dmesg and
        // ldemg fields are appended with the empty strings declared here.
        long now = System.currentTimeMillis();
        String pwrUpReason = "";
        String dmesg = "";
        String lastDmesgPath = "";
        // 1024 is only the builder's starting capacity; longer records grow it.
        StringBuilder fmtRecord = new StringBuilder(1024);
        fmtRecord.append("record_time: " + now + "\n");
        fmtRecord.append("mvid: " + vendorId + "\n");
        fmtRecord.append("mpid: " + productId + "\n");
        fmtRecord.append("msn: " + msn + "\n");
        fmtRecord.append("FirmwareVersion: " + fwVersion + "\n");
        fmtRecord.append("ecode: " + eventCode + "\n");
        fmtRecord.append("etext: " + eventText + "\n\n");
        fmtRecord.append("pwr: " + pwrUpReason + "\n\n");
        fmtRecord.append("dmesg: " + dmesg + "\n\n");
        fmtRecord.append("ldemg: " + lastDmesgPath + "\n\n");
        addDropboxEntry(new DropboxEntry("MOD_ATTACH_FAILURE",
                fmtRecord.toString()));
    }

    void logFlashFailure(int vendorId, int productId, String msn, int updateType, int failureCode, String failureText, String fw, String post) {
        // Records a failed flash as MOD_FLASH_FAILURE; fw and post go through stringOrDefault, so
        // a null version prints the invalid hex default rather than "null".
        long now = System.currentTimeMillis();
        StringBuilder fmtRecord = new StringBuilder(1024);
        fmtRecord.append("record_time: " + now + "\n");
        fmtRecord.append("mvid: " + vendorId + "\n");
        fmtRecord.append("mpid: " + productId + "\n");
        fmtRecord.append("msn: " + msn + "\n");
        fmtRecord.append("utype: " + updateType + "\n");
        fmtRecord.append("ecode: " + failureCode + "\n");
        fmtRecord.append("etext: " + failureText + "\n");
        fmtRecord.append("FirmwareVersion: " + stringOrDefault(fw) + "\n");
        fmtRecord.append("post: " + stringOrDefault(post) + "\n\n");
        addDropboxEntry(new DropboxEntry("MOD_FLASH_FAILURE", fmtRecord.toString()));
    }

    void logWatchdog(int    vendorId,
                     int    productId,
                     String msn,
                     String fwVersion,
                     String pwrUpReason,
                     String dmesg,
                     String lastDmesgPath) {
        // Formats the values captured by checkWatchdog into a MOD_WATCHDOG text entry; null
        // arguments print as "null" through string concatenation.
        long now = System.currentTimeMillis();
        StringBuilder fmtRecord = new StringBuilder(1024);
        fmtRecord.append("record_time: " + now + "\n");
        fmtRecord.append("mvid: " + vendorId + "\n");
        fmtRecord.append("mpid: " + productId + "\n");
        fmtRecord.append("msn: " + msn + "\n");
        fmtRecord.append("FirmwareVersion: " + fwVersion + "\n");
        fmtRecord.append("pwr: " + pwrUpReason + "\n");
        fmtRecord.append("dmesg: " + dmesg + "\n");
        fmtRecord.append("ldemg: " + lastDmesgPath + "\n\n");
        addDropboxEntry(new DropboxEntry("MOD_WATCHDOG", fmtRecord.toString()));
    }

    /**
     * Holds one dropbox record, either as preformatted text or as JSON attributes. Each
     * constructor sets only one of the two, and addDropboxEntry uses attributes only when text is
     * null.
     */
    class DropboxEntry {
        String tag;
        String text;
        org.json.JSONObject attributes;

        DropboxEntry(String tag, String text) {
            this.tag = tag;
            this.text = text;
        }

        DropboxEntry(String tag, org.json.JSONObject attributes) {
            this.tag = tag;
            this.attributes = attributes;
        }
    }

    /**
     * Add a DropBoxManager event
     */
    private void addDropboxEntry(DropboxEntry newEntry) {
        // If the DropBox service is unavailable, the entry is dropped without logging. JSON
        // entries are wrapped as {"eventAttributes": ...} and serialized with an indent of 6; if
        // encoding throws, text stays null and is passed to addText as it is.
        String tag = newEntry.tag;
        String text = newEntry.text;
        org.json.JSONObject attributes = newEntry.attributes;
        DropBoxManager db =
                (DropBoxManager)context.getSystemService(Context.DROPBOX_SERVICE);
        if (db != null) {
            if (text == null) {
                org.json.JSONObject json = new org.json.JSONObject();
                try {
                    json.put("eventAttributes",  attributes);
                    text = json.toString(6);
                } catch (org.json.JSONException ex) {
                    Log.e(TAG, "Unable to Encode Dropbox Values", ex);
                }
            }
            db.addText(tag, text);
        }
    }

    void logRetryAttachFailure(int cnt, int vId, int pId, String msnInt, String fwVersion) {
        // The mod's current and previous kernel logs are read from the mod0 sysfs nodes and
        // embedded as read.
        String dmesgPath       = "/sys/class/vendor/mod" + 0 + "/" + "dmesg";
        String lastDmesgPath   = "/sys/class/vendor/mod" + 0 + "/" + "last_dmesg";
        String modDmesg        = Utils.readFile(dmesgPath);
        String modLastDmesg    = Utils.readFile(lastDmesgPath);
        long   now = System.currentTimeMillis();

        BigInteger msnVal = BigInteger.ZERO;
        // The serial is parsed as hex only with a "0x" prefix; a null or unprefixed value leaves
        // msnVal at BigInteger.ZERO. Example: "0x0102" gives 258.
        if (msnInt != null && msnInt.startsWith("0x")) {
            msnVal = new BigInteger(msnInt.substring(2), 16);
        }
        // shiftRight(64).longValue() supplies bits 64 to 127 as the high half and longValue() the
        // low 64 bits, so "0x0102" becomes high 0, low 258; any bits beyond 128 are discarded.
        UUID msn = new UUID(msnVal.shiftRight(64).longValue(),
            msnVal.longValue());

        StringBuilder fmtRecord = new StringBuilder(1024);
        fmtRecord.append("record_time: " + now + "\n");
        fmtRecord.append("mretry: " + cnt + "\n");
        fmtRecord.append("mvid: " + vId + "\n");
        fmtRecord.append("mpid: " + pId + "\n");
        fmtRecord.append("msn: " + msn.toString() + "\n");
        fmtRecord.append("FirmwareVersion: " + fwVersion + "\n");
        fmtRecord.append("dmesg: " + modDmesg + "\n");
        fmtRecord.append("ldemg: " + modLastDmesg + "\n\n");
        addDropboxEntry(new DropboxEntry("MOD_ATTACH_FAILURE", fmtRecord.toString()));
    }

    void logRecoveryFailure () {
        // Writes a JSON MOD_RECOVERY_FAILURE entry holding only the record time.
        long   now = System.currentTimeMillis();
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("record_time", new Long(now));
        } catch (org.json.JSONException jsonEx) {
            Log.e(TAG, "Unable to put Dropbox Values", jsonEx);
        }
        addDropboxEntry(new DropboxEntry("MOD_RECOVERY_FAILURE", json));
    }

    void logCommReset (int cnt, int intfType, int vid, int pid, String msnInt, String fwVersion) {
        // Builds a JSON MOD_COMM_RESET entry with every value stored as a string; the serial is
        // turned into a UUID the same way as in logRetryAttachFailure.
        long   now = System.currentTimeMillis();
        org.json.JSONObject json = new org.json.JSONObject();

        BigInteger msnVal = BigInteger.ZERO;
        if (msnInt != null && msnInt.startsWith("0x")) {
            msnVal = new BigInteger(msnInt.substring(2), 16);
        }

        UUID msn = new UUID(msnVal.shiftRight(64).longValue(),
            msnVal.longValue());

        try {
            json.put("record_time", String.valueOf(now));
            json.put("mretry", new Integer(cnt).toString());
            json.put("intf", new Integer(intfType).toString());
            json.put("mvid", new Integer(vid).toString());
            json.put("mpid", new Integer(pid).toString());
            json.put("msn", new String(msn.toString()));
            json.put("FirmwareVersion", new String(fwVersion));
        } catch (org.json.JSONException jsonEx) {
            Log.e(TAG, "Unable to put Dropbox Values", jsonEx);
        }

        addDropboxEntry(new DropboxEntry("MOD_COMM_RESET", json));
    }
}
