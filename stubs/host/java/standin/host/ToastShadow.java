/*
 * Robolectric's makeText builds the toast; the view is added afterwards, only for targetSdkVersion
 * Q or lower.
 */
package standin.host;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone's text toasts: like Robolectric's, but an app targeting Q or lower gets
 * the platform's text view with its toast (Toast's CHANGE_TEXT_TOASTS_IN_THE_SYSTEM is off for
 * it), as on the phone, where Robolectric's toast has none for any target.
 */
@Implements(Toast.class)
public class ToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.Q) {
            toast.setView(ToastPresenter.getTextToastView(context, text));
        }
        return toast;
    }
}
