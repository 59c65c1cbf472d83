/*
 * A settings row that shows an attached device's name, a battery status text and the device's own
 * battery level. refreshUI stores the device and context and fills whichever row views are already
 * bound. onBindView looks the views up and replays refreshUI with the stored values, so a
 * refreshUI call made before the row is displayed still takes effect when it binds.
 * updateBatteryLevel changes only the level and the status text, using a battery intent given by
 * the caller. In both paths the level is the "mod_level" extra of a battery-changed intent, and a
 * missing or negative value hides both the icon and the percentage.
 */
package com.motorola.modservice.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.mod.ModDevice;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.BatteryMonitorService;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;
import com.motorola.modservice.ui.intro.IntroProducts;

public class ModViewPreference extends Preference {

    private final static String logTag = ModViewPreference.class.getSimpleName();

    private ImageView batteryIcon;

    private TextView batteryLevelText;

    private TextView primaryText;

    private TextView secondaryText;

    private ModDevice device;

    /**
     * Set only by refreshUI; the constructors do not store their context, so this stays null until
     * the first refreshUI call.
     */
    private Context context;

    public ModViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger2.debug(logTag, "ModViewPreference 1");
        setLayoutResource(R.layout.mod_view_preference);
    }

    public ModViewPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Logger2.debug(logTag, "ModViewPreference 2");
        setLayoutResource(R.layout.mod_view_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Logger2.debug(logTag, "onBindView");
        primaryText = (TextView) view.findViewById(R.id.primary_text);
        secondaryText = (TextView) view.findViewById(R.id.secondary_text);
        batteryLevelText = (TextView) view.findViewById(R.id.mod_battery_level);
        batteryIcon = (ImageView) view.findViewById(R.id.mod_battery_icon);
        // Before any refreshUI call both stored values are null, and this call returns without
        // changing the views.
        refreshUI(context, device);
    }

    public void refreshUI(Context ctx, ModDevice dev) {
        Logger2.debug(logTag, "refreshUI device " + dev);
        device = dev;
        context = ctx;
        // Both values are stored before this check, so a null device or context also clears what
        // later binds will use.
        if (device == null || context == null) return;
        Logger2.debug(logTag, "refreshUI");
        if (primaryText != null) {
            // A positive resource id means a known product whose localized name is used; otherwise
            // the device's own product string is shown.
            int nameResId = IntroProducts.getProductNameResId(device.getVendorId(), device.getProductId());
            if (nameResId > 0) {
                primaryText.setText(ctx.getResources().getString(nameResId));
            } else {
                primaryText.setText(device.getProductString());
            }
        }

        if (secondaryText != null) {
            secondaryText.setText(BatteryMonitorService.getBatteryStatusText(ctx));
        }

        if (batteryIcon != null && batteryLevelText != null) {
            // Registering a null receiver only returns the current sticky battery intent and
            // registers nothing.
            Intent batteryInfo = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // -1 stands for a missing extra. Example: mod_level 57 shows formatPercent(57), while
            // an absent extra or -1 hides the icon and text.
            if (batteryInfo == null || batteryInfo.getIntExtra("mod_level", -1) < 0) {
                Logger2.debug(logTag, "No Mod Battery Level Info");
                batteryIcon.setVisibility(View.GONE);
                batteryLevelText.setVisibility(View.GONE);
            } else {
                batteryIcon.setVisibility(View.VISIBLE);
                batteryLevelText.setVisibility(View.VISIBLE);
                batteryLevelText.setText(ModUtils.formatPercent(batteryInfo.getIntExtra("mod_level", -1)));
            }
        }
    }

    /**
     * Uses the context stored by refreshUI for the status text, so refreshUI must have run with a
     * context first.
     */
    public void updateBatteryLevel(Intent batteryInfo) {
        Logger2.debug(logTag, "updateBatteryLevel");
        if (batteryIcon != null && batteryLevelText != null) {
            if (batteryInfo == null || batteryInfo.getIntExtra("mod_level", -1) < 0) {
                Logger2.debug(logTag, "No Mod Battery Level Info");
                batteryIcon.setVisibility(View.GONE);
                batteryLevelText.setVisibility(View.GONE);
            } else {
                batteryIcon.setVisibility(View.VISIBLE);
                batteryLevelText.setVisibility(View.VISIBLE);
                batteryLevelText.setText(ModUtils.formatPercent(batteryInfo.getIntExtra("mod_level", -1)));
            }
        }

        if (secondaryText != null) {
            secondaryText.setText(BatteryMonitorService.getBatteryStatusText(context));
            // notifyChanged is reached only when the row is bound; it asks the host to rebind the
            // row, and that bind replays refreshUI.
            notifyChanged();
        }
    }
}
