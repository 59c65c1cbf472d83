/*
 * Base class that hides UEventObserver behind a wrapper type. Subclasses implement
 * onUEvent(UEventWrapper). The private observer wraps each kernel event in a new UEventWrapper and
 * forwards it. startObserving and stopObserving are final and delegate directly, so the match
 * string goes straight to the framework.
 */
package com.motorola.fmwkwrapper;

import android.os.UEventObserver;

public abstract class UEventObserverWrapper {
    UEventWrapper uevent;
    public static class UEventWrapper {
        UEventObserver.UEvent event;
        public UEventWrapper(UEventObserver.UEvent event) {
            this.event = event;
        }
        public String get(String key) {
            return event.get(key);
        }

        public String get(String key, String defaultValue) {
            return event.get(key, defaultValue);
        }

        public String toString() {
            return event.toString();
        }

    }

    private final UEventObserver mObserver = new UEventObserver() {

        @Override
        public void onUEvent(UEventObserver.UEvent event) {
            // A new wrapper is created for every event, so wrappers are not shared across
            // callbacks.
            UEventObserverWrapper.this.onUEvent(new UEventWrapper(event));
        }

    };

    public final void startObserving(String match) {
        mObserver.startObserving(match);
    }

    public final void stopObserving() {
        mObserver.stopObserving();
    }

    public abstract void onUEvent(UEventWrapper event);
}
