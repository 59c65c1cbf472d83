/*
 * Hands uevent messages to observers on the sending thread, with no observer thread.
 */
package standin.device;

import android.os.UEventObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the kernel's uevent socket behind the hidden android.os.UEventObserver: keeps each
 * observer with its match strings and hands it every raw "KEY=VALUE\0..." message that contains
 * one of them (the real observer thread would spin forever under Robolectric).
 */
@Implements(value = UEventObserver.class, isInAndroidSdk = false)
public class UEventObserverShadow {
    private static final List<Map.Entry<UEventObserver, String>> observers =
            new CopyOnWriteArrayList<>();

    @RealObject private UEventObserver self;

    /**
     * An empty match is accepted and hits every message; the real call refuses it.
     */
    @Implementation
    protected void startObserving(String match) {
        observers.add(new SimpleEntry<>(self, match));
    }

    @Implementation
    protected void stopObserving() {
        observers.removeIf(e -> e.getKey() == self);
    }

    /** Delivers one kernel message to every observer with a match in it, once per observer. */
    public static void send(String raw) {
        List<UEventObserver> hit = new ArrayList<>();
        for (Map.Entry<UEventObserver, String> e : observers) {
            if (raw.contains(e.getValue()) && !hit.contains(e.getKey())) {
                hit.add(e.getKey());
            }
        }
        for (UEventObserver o : hit) {
            o.onUEvent(new UEventObserver.UEvent(raw));
        }
    }

    @Resetter
    public static void reset() {
        observers.clear();
    }
}
