/*
 * Forces the kernel to replay add uevents for every writable sysfs uevent node under the
 * configured roots, so devices present before the service started are reported as if newly
 * attached. start walks the gb_syspath directories into a list of pending paths and pokes them one
 * at a time from the supplied Handler, retrying every 500 ms. filterUevent, fed by the caller's
 * uevent stream, checks matching paths off the list. finish then hands the events gathered along
 * the way back through the reply Message. loadSecondaryPaths, advance and stop work on the same
 * pending list, which becomes null once a run is over.
 */
package com.motorola.modservice;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import com.motorola.fmwkwrapper.UEventObserverWrapper.UEventWrapper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes sure that we have all devices known to us, present from the beginning.
 */
public class ColdBootLoader {
    private static final String TAG = "ModColdBootLoader";
    /**
     * Logging is gated on ModManagerService.adbInsecure, read once when the class initializes.
     */
    private static final boolean debug = ModManagerService.adbInsecure;
    /**
     * Every uevent passed to filterUevent during a run; created in start and handed out and
     * dropped in finish.
     */
    private List<UEventWrapper> collectedEvents;
    /**
     * Absolute directory paths still waiting for their add event, head first; null means no run is
     * active, which makes poll and filterUevent do nothing with it.
     */
    private List<String> pendingPaths;
    /**
     * Number of poll calls spent on the current head path; reset whenever the head changes.
     */
    private int pollCount;
    private String[] syspaths;
    /**
     * One Runnable instance is kept so that removeCallbacks in filterUevent can cancel exactly the
     * retry that poll posted.
     */
    private Runnable pollTask;
    /**
     * The caller's reply, sent once by finish and then cleared.
     */
    private Message replyMessage;

    /**
     * Writing add into a sysfs uevent file makes the kernel emit an add uevent for that device
     * again. Directories without a uevent file are skipped, and open or write errors are only
     * logged, and only in debug mode.
     */
    private static void writeAddEvent(final File deviceDir) {
        byte[] buffer;
        FileDescriptor f;
        File uevent;

        uevent = new File(deviceDir, "uevent");
        if (!uevent.exists()) {
            return;
        }
        try {
            buffer = "add\n".getBytes();
            f = Os.open(uevent.getAbsolutePath(), OsConstants.O_WRONLY, OsConstants.O_TRUNC);
            if (f != null) {
                Os.write(f, buffer, 0, buffer.length);
                Os.close(f);
                if (ColdBootLoader.debug) {
                    Log.i(ColdBootLoader.TAG, "Done with writing add to " + uevent);
                }
            } else {
                if (ColdBootLoader.debug) {
                    Log.e(ColdBootLoader.TAG, "Unable to open " + uevent);
                }
            }
        } catch (ErrnoException | InterruptedIOException e) {
            if (ColdBootLoader.debug) {
                Log.e(ColdBootLoader.TAG, "Error with " + uevent.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Depth-first walk that lists a directory before its descendants, keeping only directories
     * whose uevent file exists and is writable. For example, a root /sys/a holding a writable
     * uevent with a child b holding one yields [/sys/a, /sys/a/b]. A directory with no uevent
     * still has its children searched.
     */
    private static List<String> findUeventDirs(final File parentDir) {
        final List<String> devices;
        File f;
        StructStat stats;
        File subDirs[];

        devices = new ArrayList<>();
        f = new File(parentDir, "uevent");
        if (f.exists() && f.canWrite()) {
            devices.add(parentDir.getAbsolutePath());
        }

        subDirs = parentDir.listFiles();
        // listFiles returns null when the directory can't be read, which ends this branch with
        // what was found so far.
        if (subDirs == null) {
            return devices;
        } else {
            for (File subDir : subDirs) {
                if (subDir.isDirectory()) {
                    try {
                        // isDirectory follows links, so lstat is needed to recognise one; skipping
                        // links keeps the walk from looping or re-entering sysfs trees through
                        // them.
                        stats = Os.lstat(subDir.getAbsolutePath());
                        if (OsConstants.S_ISLNK(stats.st_mode)) {
                            if (ColdBootLoader.debug) {
                                Log.i(ColdBootLoader.TAG, "Symlink (skipping): " + subDir);
                            }
                            continue;
                        }
                    } catch (ErrnoException e) {
                        if (ColdBootLoader.debug) {
                            Log.e(ColdBootLoader.TAG, "Error with " + subDir.getAbsolutePath(),
                                    e);
                        }
                        continue;
                    }
                    devices.addAll(ColdBootLoader.findUeventDirs(subDir));
                }
            }
        }
        return devices;
    }

    /**
     * Concatenates the walks of each configured root in array order; entries that are not
     * directories are ignored.
     */
    private static List<String> collectUeventDirs(final String[] dirs) {
        final List<String> devices;
        File f;

        devices = new ArrayList<>();
        for (int i = 0; i < dirs.length; i++) {
            f = new File(dirs[i]);
            if (f.isDirectory()) {
                devices.addAll(ColdBootLoader.findUeventDirs(f));
            }
        }
        return devices;
    }

    /**
     * Pokes the head path and schedules itself again after 500 ms. The check reads the count
     * before incrementing, so a path is poked 21 times (counts 0 through 20) and dropped on the
     * 22nd call, about ten seconds after its first poke. The next path is then poked at once, and
     * with nothing left the run finishes.
     */
    private void poll(final Handler h) {
        File f;

        if (pendingPaths == null) {
            return;
        }
        if ((pollCount++) > 20) {
            pollCount = 0;
            if (ColdBootLoader.debug) {
                Log.e(ColdBootLoader.TAG, "Poked " + pendingPaths.get(0)
                        + " but received nothing");
            }
            pendingPaths.remove(0);
        }
        if (pendingPaths.size() > 0) {
            f = new File(pendingPaths.get(0));
            ColdBootLoader.writeAddEvent(f);
            h.postDelayed(pollTask, 500);
        } else {
            finish();
        }
    }

    /**
     * Initiates finding and reading all the MOD devices present on boot.
     */
    void start(final Context context, final Handler h, final Message callback) {
        Resources res;
        List<String> paths;

        res = context.getResources();
        syspaths = res.getStringArray(R.array.gb_syspath);
        // With no configured roots it returns before storing the callback, so no reply is sent.
        if ((syspaths == null) || (syspaths.length <= 0)) {
            return;
        }
        paths = collectUeventDirs(syspaths);
        // Nothing to poke, so the reply goes out at once.
        if ((paths == null) || (paths.size() == 0)) {
            this.replyMessage = callback;
            finish();
            return;
        }
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                poll(h);
            }
        };
        // State is set before the first poll, because poll returns straight away while
        // pendingPaths is null.
        this.pendingPaths = paths;
        this.pollCount = 0;
        this.replyMessage = callback;
        this.collectedEvents = new ArrayList<>();
        poll(h);
    }

    /**
     * Records an incoming uevent and checks its device path off the pending paths. The uevent
     * is returned only when it belongs to the first syspath; otherwise null is returned.
     */
    UEventWrapper filterUevent(final UEventWrapper uevent, final Handler h) {
        String path;
        if (collectedEvents != null) {
            collectedEvents.add(uevent);
        }
        if (pendingPaths != null) {
            // DEVPATH is relative to /sys, so /devices/x becomes /sys/devices/x to match the
            // absolute paths from the walk; an event for a path that is not pending is only
            // recorded.
            path = "/sys" + uevent.get("DEVPATH");
            if (pendingPaths.remove(path)) {
                // The awaited event arrived, so the queued retry is cancelled and the counter
                // restarted for the next head.
                h.removeCallbacks(pollTask);
                pollCount = 0;
                // An event under the first root ends handling here without poking the next path or
                // finishing; the events gathered so far are discarded, and moving on is left to
                // the caller, for example through advance.
                if ((syspaths != null) && (syspaths.length > 0)
                        && path.startsWith(syspaths[0])) {
                    collectedEvents.clear();
                    return uevent;
                }
                // Otherwise move straight on to the next pending path.
                poll(h);
            }
            if ((pendingPaths != null) && (pendingPaths.size() == 0)) {
                finish();
            }
        } else Log.e(TAG, "No Pending Paths, so ignoring the UEvent");
        return null;
    }

    /**
     * Pokes the next pending path and finishes once no paths are left.
     */
    void advance(final Handler h) {
        // Pokes the current head, or finishes the run if nothing is pending.
        poll(h);
        if ((pendingPaths != null) && (pendingPaths.size() == 0)) {
            finish();
        }
    }

    /**
     * Ends the run: the reply goes to the front of its target Handler's queue with the collected
     * events as obj. Because replyMessage is then cleared, later calls only null the pending list.
     */
    private void finish() {
        this.pendingPaths = null;
        if (this.replyMessage != null) {
            this.replyMessage.obj = this.collectedEvents;
            this.replyMessage.getTarget().sendMessageAtFrontOfQueue(this.replyMessage);
            this.replyMessage = null;
            this.collectedEvents = null;
        }
    }

    /**
     * Replaces the pending list with the uevent directories under the gb_syspath2 roots, without
     * poking them or resetting the count; they are worked through by later poll steps such as
     * advance. Empty or missing roots leave the list unchanged.
     */
    void loadSecondaryPaths(final Context context) {
        Resources res;
        String[] gadgetpaths;
        List<String> paths;

        res = context.getResources();
        gadgetpaths = res.getStringArray(R.array.gb_syspath2);
        if ((gadgetpaths != null) && (gadgetpaths.length > 0)) {
            paths = collectUeventDirs(gadgetpaths);
            if ((paths != null) && (paths.size() != 0)) {
                this.pendingPaths = paths;
            }
        }
    }

    /**
     * Pokes every path still pending at once, without waiting for any event, then ends the run
     * without sending the reply Message.
     */
    void stop() {
        File f;
        synchronized (this) {
            if (pendingPaths != null) {
                for (String devicePath : pendingPaths) {
                    f = new File(devicePath);
                    writeAddEvent(f);
                }
                pendingPaths.clear();
                pendingPaths = null;
            }
        }
    }

}
