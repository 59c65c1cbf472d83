package standin.device;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Stand-in for the phone's system partition: like Robolectric's Environment, but the system root
 * (Environment.getRootDirectory, /system on the phone) is the device stand-in's, under its root,
 * where it keeps the phone's config files such as the mod protocol list.
 */
@Implements(Environment.class)
public class EnvironmentShadow extends ShadowEnvironment {

    @Implementation
    protected static File getRootDirectory() {
        return new File(Mod.SYSTEM);
    }

    @Resetter
    public static void reset() {
        ShadowEnvironment.reset();
    }
}
