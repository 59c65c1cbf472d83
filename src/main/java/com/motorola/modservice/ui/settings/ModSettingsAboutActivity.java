/*
 * Hosts the about screen and dispatches settings actions for the first attached mod. Between
 * onStart and onStop it binds to the mod manager service and listens for a detach broadcast. Once
 * connected, handleIntent reads the mod list and either opens an intro, opens a market details
 * page, resets the mod, or hands the list to the about fragment to render. The activity finishes
 * when the list is empty or unavailable, when a mod detaches, and after each one-shot action.
 * Long-pressing the firmware or unique id row copies its summary to the clipboard.
 */
package com.motorola.modservice.ui.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;
import com.motorola.modservice.ui.intro.IntroActivity;

import java.util.List;

public class ModSettingsAboutActivity extends PreferenceActivity {
    private final static String logTag = "MODS-" + ModSettingsAboutActivity.class.getSimpleName();
    /**
     * True only between onServiceConnected and onServiceDisconnected; handleIntent queries the
     * service only while it is set.
     */
    private boolean bound;
    private IModManager modService;
    /**
     * Created on connection around modService and cleared on disconnect.
     */
    private ModManager modManager;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger2.debug(logTag, "connected to service");
            modService = IModManager.Stub.asInterface(binder);
            modManager = new ModManager(ModSettingsAboutActivity.this, modService);
            bound = true;
            // The first connection triggers the initial render. Passing null makes handleIntent
            // take the action from the launch intent.
            handleIntent(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger2.debug(logTag, "service disconnected");
            // This runs before the fields are cleared, so handleIntent still sees bound as true
            // and queries the old manager. If that throws or returns no mods, the activity
            // finishes.
            if(!isFinishing()){
                handleIntent(null);
            }
            modManager = null;
            modService = null;
            bound = false;
        }
    };

    /**
     * Registered in startServiceBinding with the MOD_INTERNAL permission, so only broadcasters
     * holding it reach this receiver. Any MOD_DETACH closes the screen.
     */
    private BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.motorola.mod.action.MOD_DETACH".equals(action)) {
                Logger2.debug(logTag, "detached, finish myself");
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Logger2.debug(logTag, "onCreate");

        if (getIntent() == null) {
            Logger2.error(logTag, "Null Intent");
            finish();
            return;
        }

        String intentAction = getIntent().getAction();

        // Only SHOW_MOD_INFO gets the settings_main layout and the about title. The other actions
        // keep PreferenceActivity's default list and are handled and finished in handleIntent.
        if ("com.motorola.modservice.settings.SHOW_MOD_INFO".equals(intentAction)) {
            setContentView(R.layout.settings_main);
        }

        ActionBar ab = getActionBar();
        if (ab != null){
            if ("com.motorola.modservice.settings.SHOW_MOD_INFO".equals(intentAction)) {
                ab.setTitle(R.string.settings_about);
            }
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // allow long press to copy the text to clipboard
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean shownToast = false;
                Object item = ((ListAdapter) parent.getAdapter()).getItem(position);

                String key = ((Preference) item).getKey();
                // Only the fw_version and uid rows are copied. Returning true consumes the long
                // press for those rows only and lets other rows fall through.
                if(key.equals("fw_version") || key.equals("uid")) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", ((Preference) item).getSummary());
                    clipboard.setPrimaryClip(clip);
                    Toast toast = Toast.makeText(
                            ModSettingsAboutActivity.this, R.string.text_copied, Toast.LENGTH_SHORT);
                    toast.show();
                    shownToast = true;
                }

                return shownToast;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger2.debug(logTag, "onNewIntent");
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onStart(){
        Logger2.debug(logTag, "onStart");
        super.onStart();
        startServiceBinding();
    }

    @Override
    public void onStop(){
        Logger2.debug(logTag, "onStop");
        // Undoes both registrations made in startServiceBinding. onStart repeats them, so each
        // start is paired with exactly one stop.
        unbindService(serviceConnection);
        unregisterReceiver(detachReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Logger2.debug(logTag, "onDestroy");
    }

    private void startServiceBinding(){
        // The explicit component targets the mod service directly, and BIND_AUTO_CREATE starts it
        // if it is not running.
        Intent intent = new Intent("com.motorola.mod.action.BIND_MANAGER");
        intent.setComponent(ModManager.MOD_SERVICE_NAME);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter f = new IntentFilter();
        f.addAction("com.motorola.mod.action.MOD_DETACH");
        registerReceiver(this.detachReceiver, f, "com.motorola.mod.permission.MOD_INTERNAL", null);
    }

    /**
     * intent is null when called from the service connection; the action then comes from
     * getIntent().
     */
    private void handleIntent(Intent intent) {
        List<ModDevice> mods = null;
        if (bound) {
            try {
                Logger2.debug(logTag, "getting data from service connection");
                // An exception here leaves mods null, which is handled the same way as having no
                // mods.
                mods = modManager.getModList(true);
            } catch (Exception e) {
                Logger2.error(logTag, "error getting in mod data retrieval " +e.getMessage());
            }
        }

        if (mods == null || mods.isEmpty()) {
            Logger2.debug(logTag, "list is null or empty, finish myself");
            finish();
            return;
        }

        // An explicit intent overrides the launch action. With a null intent, the launch action is
        // used.
        String intentAction = getIntent().getAction();
        if (intent != null) {
            intentAction = intent.getAction();
        }

        // Prefers the companion package's own intro screen. If that package is not installed or
        // launchIntent fails, it falls back to the local IntroActivity.
        if ("com.motorola.modservice.settings.SHOW_INTRO".equals(intentAction)) {
            ModDevice device = mods.get(0);
            if (ModUtils.isPackageInstalled(
                    getApplicationContext(), ModUtils.getModPackage(device))) {
                Intent i = new Intent("com.motorola.modservice.settings.SHOW_INTRO");
                i.setPackage(device.getPackage());
                if (ModUtils.launchIntent(this, i)) {
                    finish();
                    return;
                }
            }

            // launch our local intro activity
            Intent i = new Intent(this, IntroActivity.class);
            // The extras carry the device's ids, strings, unique id and companion package so the
            // local intro can describe the mod without the service.
            i.putExtra("vid", device.getVendorId());
            i.putExtra("pid", device.getProductId());
            i.putExtra("vendor", device.getVendorString());
            i.putExtra("product", device.getProductString());
            i.putExtra("uid", new ParcelUuid(device.getUniqueId()));
            i.putExtra("package", ModUtils.getModPackage(device));
            startActivity(i);
            finish();
        } else if ("com.motorola.modservice.settings.PLAYSTORE".equals(intentAction)) {
            ModDevice device = mods.get(0);
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Opens the market details page for the companion package and then closes.
            i.setData(Uri.parse("market://details?id=" + ModUtils.getModPackage(device)));
            startActivity(i);
            finish();
        } else if ("com.motorola.modservice.settings.RESET".equals(intentAction)) {
            ModDevice device = mods.get(0);
            try {
                // The toast is shown before the reset call, and the activity finishes whether or
                // not reset throws.
                Toast.makeText(this, R.string.restarting_moto_mod, Toast.LENGTH_LONG).show();
                Logger2.debug(logTag, "Resetting Moto Mod");
                modManager.reset(device);
            } catch (Exception e) {
                Logger2.error(logTag, "error resetting Moto Mod "+e.getMessage());
            }
            finish();
        } else {
            // With any other action, the about list is rendered. A fragment in list_preference
            // receives the mods with position 0 only if it is a ModAboutPreferenceFragment.
            Fragment frag = getFragmentManager().findFragmentById(R.id.list_preference);
            if (frag instanceof ModAboutPreferenceFragment) {
                ((ModAboutPreferenceFragment)frag).onDevicesChanged(mods, 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                Logger2.debug(logTag, "up pressed, finish myself");
                finish();
                break;
        }
        // Returns true for every item, so no menu selection reaches default handling.
        return true;
    }
}
