/*
 * Activity subclass that defines only a log tag and inherits everything else.
 */
package com.motorola.modservice.ui;

import android.app.Activity;

public class ShowBatteryHistoryActivity extends Activity {

    private static String TAG = "MODS-" + ShowBatteryHistoryActivity.class.getSimpleName();
}
