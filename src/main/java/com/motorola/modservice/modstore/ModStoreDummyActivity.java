/*
 * Opens the store through the intent from ModUtils.buildStoreIntent and shows an error toast if no
 * activity can handle it. It then closes itself without showing a screen of its own. The
 * notification built in ModStoreUtils uses it as its tap target.
 */
package com.motorola.modservice.modstore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.ModUtils;

public class ModStoreDummyActivity extends Activity {
    private static final String TAG = ModStoreDummyActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final Intent intent = ModUtils.buildStoreIntent(this);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_toast, Toast.LENGTH_LONG).show();
            Log.e(TAG, "ActivityNotFoundException: ", e);
        }

        // the first time the user opens the store, clean up and remember the click
        if (!ModStoreUtils.hasUserClickedModStore(this)) {
            ModStoreUtils.cleanupAll(this);
            ModStoreUtils.setUserClickedModStore(this);
        }

        // Finishing on every path leaves no empty window behind, and the first-click cleanup above
        // runs whether or not the launch succeeded.
        finish();
    }
}
