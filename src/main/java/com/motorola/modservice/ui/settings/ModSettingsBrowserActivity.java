/*
 * Opens the mod store intent when launched with a VIEW action, and shows a short toast instead
 * when no activity can handle it. It finishes right away in every case, so it never shows a screen
 * of its own.
 */
package com.motorola.modservice.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;

public class ModSettingsBrowserActivity
  extends Activity
{
  private static final String logTag = "MODS-" + ModSettingsBrowserActivity.class.getSimpleName();
  
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    Logger2.debug(logTag, "onCreate");
    if ((getIntent() != null) && ("android.intent.action.VIEW".equals(getIntent().getAction())))
    {
      Intent storeIntent = ModUtils.buildStoreIntent(this);
      // Checking resolveActivity first avoids the exception startActivity would throw when nothing
      // can handle the intent.
      if (storeIntent.resolveActivity(getPackageManager()) != null) {
        startActivity(storeIntent);
      } else {
        Logger2.error(logTag, "Cannot open browser");
        Context context = getApplicationContext();
        CharSequence text = getResources().getString(R.string.notify_no_browser);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
      }
    }
    finish();
  }
}
