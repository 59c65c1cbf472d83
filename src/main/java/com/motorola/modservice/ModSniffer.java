/*
 * Watches kernel uevents for the greybus path and for registered filters, and hands them to a
 * ModHotplugManager on a handler thread. The observer callback drops an event equal to the one
 * just before it and posts the rest to ModSnifferHandler. While the startup scan runs, the handler
 * passes events through the primary ColdBootLoader, and after FINISH_GBTREE_SCAN clears that
 * scanner it dispatches them directly. dispatchUEvent sends greybus interface and bundle events to
 * the listener and any other event to the first matching filter; startSniffing must run first to
 * begin observing and scanning.
 */
package com.motorola.modservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;

import com.motorola.fmwkwrapper.UEventObserverWrapper;
import com.motorola.fmwkwrapper.UEventObserverWrapper.UEventWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModSniffer {
    private final UEventObserverWrapper uEventObserver = new UEventObserverWrapper() {
        // Only the immediately preceding event is remembered, so an event repeated after a
        // different one is passed on.
        private String lastEvent;
        @Override
        public void onUEvent(UEventObserverWrapper.UEventWrapper event) {
            String eventStr = event.toString();
            if (TextUtils.equals(eventStr, lastEvent)) {
                return; // skip duplicate events
            }
            lastEvent = eventStr;
            if (DEBUG) Log.i("ModSniffer", "uevent=" + eventStr);

            Message msg = handler.obtainMessage(ModSnifferHandler.UEVENT, 0, 0, event);
            // Posting moves dispatch off the observer thread onto the handler's looper, after a 5
            // ms delay.
            handler.sendMessageDelayed(msg, 5);
        }
    };
    /**
     * One shared filter per name, guarded by the listener's lock.
     */
    private ArrayList<UEventRefCounter> filters;
    /**
     * Paths already passed to startObserving, so each is observed once until stopSniffing clears
     * the set.
     */
    private ArraySet<String> observedPaths;

    private ModHotplugManager listener;
    private Context context;

    private ModSnifferHandler handler;

    private ColdBootLoader primaryScanner;
    private ColdBootLoader secondaryScanner;

    private int lastSeqNum = -1;

    private static final boolean DEBUG = ModManagerService.adbInsecure;

    public ModSniffer(ModHotplugManager listener, Context context, Looper looper) {
        this.listener = listener;
        this.context = context;
        filters = new ArrayList<>();
        observedPaths = new ArraySet<>();
        handler = new ModSnifferHandler(looper);

        primaryScanner = new ColdBootLoader();
        secondaryScanner = new ColdBootLoader();
    }

    /*
     * Entry point where we start accepting events but don't act on
     * them until cold boot is finally over.
     */
    void startSniffing() {
        // The greybus path is observed as a DEVPATH= match before the scan starts, so events
        // arriving during the scan still reach the handler.
        String gbPath = context.getResources().getString(R.string.gb_upath);
        observedPaths.add(gbPath);
		uEventObserver.startObserving("DEVPATH="+gbPath);

        handler.sendEmptyMessage(ModSnifferHandler.START_GBTREE_SCAN);
    }

    void stopSniffing() {
        uEventObserver.stopObserving();
        observedPaths.clear();
    }

    /**
     * When a filter with the same name is already registered, that one is returned with its count
     * raised instead of f; callers must keep the returned object, since unregisterFilter acts on
     * the one passed to it.
     */
    UEventRefCounter registerFilter(UEventRefCounter f) {
        String uEventPath = f.getName();
        UEventRefCounter filter;
        synchronized(listener) {
            Iterator<UEventRefCounter> items = filters.iterator();
            while (items.hasNext()) {
                filter = items.next();
                if (TextUtils.equals(filter.getName(), uEventPath)) {
                    filter.adjustRefCount(1);
                    return filter;
                }
            }

            f.adjustRefCount(1);
            filters.add(f);
        }

        // Observation starts outside the lock; a name seen before, even after its filter was
        // removed, is not observed a second time.
        if (!observedPaths.contains(uEventPath)) {
            observedPaths.add(uEventPath);
            uEventObserver.startObserving(uEventPath);
        }

        return f;
    }

    void unregisterFilter(UEventRefCounter filter) {
        synchronized(listener) {
            filter.adjustRefCount(-1);
            // Dropping the last reference removes the filter from dispatch but leaves its path
            // observed.
            if (filter.getRefCount() == 0) {
                filters.remove(filter);
            }
        }
    }

    /*
     * Dispatches uevent to well-known listeners or to the matching
     * registered filter.
     */
	private void dispatchUEvent(UEventWrapper event) {
		// SEQNUM is parsed with Integer.decode; lastSeqNum is updated only for greybus events.
		String subsystem = event.get("SUBSYSTEM");
		int seqnum = Integer.decode(event.get("SEQNUM"));

        switch (subsystem) {
        case "greybus":
            String devtype = event.get("DEVTYPE");
            String action = event.get("ACTION");

            switch (devtype) {
                case "greybus_interface":
                    if ("add".equals(action)) {
                        listener.onModuleAddEvent(event, handler);
                    } else if ("remove".equals(action)) {
                        listener.postModuleRemove(event, handler);
                    }
                    break;
                case "greybus_bundle":
                    if ("add".equals(action)) {
                        listener.onInterfaceAddEvent(event, handler);
                    } else if ("remove".equals(action)) {
                        listener.postInterfaceRemove(event, handler);
                    }
                    break;
                default:
            }
            lastSeqNum = seqnum;
            break;
        default:
            UEventRefCounter filter = null;
            int keyEnd, valStart;

            // A filter name of the form KEY=VALUE matches when the event's KEY equals VALUE, and a
            // bare KEY= matches any non-empty value; for example EXT_USB= matches an event
            // carrying EXT_USB=DISABLED. Names without '=' never match, and only the first match
            // gets the event.
            synchronized(listener) { // locked guarding of the filters array
                Iterator<UEventRefCounter> items = filters.iterator();
                while (items.hasNext()) {
                    filter = items.next();
                    String uEventPath = filter.getName();
                    valStart = 0;
                    if ((keyEnd = uEventPath.indexOf('=')) < 0) { // not a key/val filter
                        filter = null;
                        continue;
                    }
                    String valS = event.get(uEventPath.substring(valStart, keyEnd));
                    if (TextUtils.equals(uEventPath.substring(keyEnd + 1), valS) ||
                        (uEventPath.length() == keyEnd + 1 && !TextUtils.isEmpty(valS))) {
                        break;
                    }
                    filter = null;
                }
            }

            // Delivery happens after the lock is released.
            if (filter != null) {
                filter.onUevent(event, handler);
            }
        }
    }

    void requestScan() {
        handler.obtainMessage(ModSnifferHandler.REQUEST_SCAN_NEXT).sendToTarget();
    }

    private class ModSnifferHandler extends Handler {
        public static final int UEVENT = 0;
        public static final int START_GBTREE_SCAN = 1;
        public static final int FINISH_GBTREE_SCAN = 2;
        public static final int REQUEST_SCAN_NEXT = 3;

        public ModSnifferHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            UEventWrapper e;
            switch(msg.what) {
            case UEVENT:
                e = (UEventWrapper) msg.obj;
                // While the cold boot scan is running, the event goes to filterUevent and is
                // dispatched only when that call returns non-null.
                if (primaryScanner == null) {
                    dispatchUEvent(e);
                } else if (primaryScanner.filterUevent(e, handler) != null) {
                    dispatchUEvent(e);
                }
                break;
            case START_GBTREE_SCAN:
                Message done = obtainMessage(FINISH_GBTREE_SCAN);
                // done is handed to the scanner; FINISH_GBTREE_SCAN reads its obj as the list of
                // buffered events, or null.
                primaryScanner.start(context, this, done);
                secondaryScanner.loadSecondaryPaths(context);
                break;
            case FINISH_GBTREE_SCAN:
                // Clearing the scanner first lets every later UEVENT dispatch directly. The
                // buffered events are replayed in order before postReady.
                primaryScanner = null;
                List<UEventWrapper> bufferedEvents = (List<UEventWrapper>) msg.obj;
                if (bufferedEvents != null) {
                    Iterator<UEventWrapper> events = bufferedEvents.iterator();
                    while(events.hasNext()) {
                        e = events.next();
                        dispatchUEvent(e);
                    }
                }
                // postReady gets the same list, possibly null, only after the replay.
                listener.postReady(bufferedEvents);
                secondaryScanner.stop();
                break;
            case REQUEST_SCAN_NEXT:
                // Requests that arrive after the scan has finished are ignored.
                if (primaryScanner != null) {
                    primaryScanner.advance(handler);
                }
                break;
            default:
            }
        }
    }
}
