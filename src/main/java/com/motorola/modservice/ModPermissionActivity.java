/*
 * Requests the runtime permissions named in the launching intent's "perms" extra, then broadcasts
 * the outcome to the action named in its "raction" extra. The broadcast carries the original
 * "bundle" extra and a code of 0 when every permission was granted, or 1 otherwise. The activity
 * finishes as soon as the answer is sent.
 */
package com.motorola.modservice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.motorola.modservice.CurrentUserHandle;

public class ModPermissionActivity extends Activity {

    private static final int REQUEST_CODE_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestRequiredPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setVisible(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // An empty result array, which comes from an interrupted request, counts as not
            // granted.
            boolean granted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.e("PermissionActivity", "Failed to acquire permission " + permissions[i]);
                    granted = false;
                }
            }
            Intent intent = getIntent();
            Intent broadcastIntent = new Intent(intent.getStringExtra("raction"));
            broadcastIntent.putExtra("bundle", intent.getBundleExtra("bundle"));
            broadcastIntent.putExtra("code", granted ? 0 : 1);
            // Only dynamically registered receivers that hold the MOD_INTERNAL permission get this
            // answer.
            broadcastIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcastAsUser(broadcastIntent, CurrentUserHandle.getUserHandle(),
                    "com.motorola.mod.permission.MOD_INTERNAL");
            finish();
        }
    }

    private void requestRequiredPermissions() {
        requestPermissions(getIntent().getStringArrayExtra("perms"),
                REQUEST_CODE_PERMISSION);
    }
}
