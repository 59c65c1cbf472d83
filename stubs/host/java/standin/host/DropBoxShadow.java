/*
 * One static counter, shared by all instances under a class lock, orders timestamps; reset()
 * zeroes it.
 */
package standin.host;

import android.os.DropBoxManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDropBoxManager;
import org.robolectric.shadows.ShadowSystem;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the phone's dropbox service: like Robolectric's, but entries added within the same
 * millisecond each get the next free timestamp, as the real service does, instead of failing.
 */
@Implements(DropBoxManager.class)
public class DropBoxShadow extends ShadowDropBoxManager {
    private static long last;

    @Implementation
    @Override
    protected void addText(String tag, String data) {
        long time;
        synchronized (DropBoxShadow.class) {
            time = Math.max(ShadowSystem.currentTimeMillis(), last + 1);
            last = time;
        }
        addData(tag, time, data.getBytes(StandardCharsets.UTF_8));
    }

    @Resetter
    public static void reset() {
        ShadowDropBoxManager.reset();
        last = 0;
    }
}
