/*
 * Passes every other string to ShadowAudioManager unchanged.
 */
package standin.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for the phone's audio parameters: like Robolectric's, but a key/value string without
 * a trailing ';' ("a=0;b=0") is taken as the phone's audio system takes it, instead of refused.
 */
@Implements(AudioManager.class)
public class AudioManagerShadow extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
