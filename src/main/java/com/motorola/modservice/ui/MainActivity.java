/*
 * Hosts the main screen: a navigation drawer of sample and maintenance actions above a container
 * holding MainPageFragment, which is fed the list of attached mods. The activity binds to the mod
 * manager service from onStart to onStop and keeps the connection state in modService, modManager
 * and bound. refreshModList asks the manager for the list only while bound, and otherwise passes
 * null. Refreshes come from the connection callback, onResume, the refresh drawer item and local
 * "updateUi" broadcasts, which are only received between onResume and onPause. The drawer's last
 * entry toggles a demo-mode preference and rebuilds the drawer so its label follows.
 */
package com.motorola.modservice.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toolbar;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.intro.IntroActivity;
import com.motorola.modservice.ui.settings.ModSettingsActivity;

import java.util.List;

public class MainActivity extends Activity {
    private static String logTag = "MODS-" + MainActivity.class.getSimpleName();

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Drawer labels: one per menuLabelIds entry in the same order, plus a final demo-mode entry;
     * the array is rebuilt on every setupDrawer call.
     */
    private static String[] menuItems;

    /**
     * Order matters: each label's index is the position selectMenuItem switches on, so reordering
     * or inserting labels means changing its cases too.
     */
    private static final int[] menuLabelIds = {
        R.string.sample_1,
        R.string.sample_2,
        R.string.sample_3,
        R.string.sample_4,
        R.string.erase_history,
        R.string.menu_item_refresh,
        R.string.launch_settings,
        R.string.menu_item_exit,
    };

    private ActionBarDrawerToggle drawerToggle;

    private IModManager modService;
    private ModManager modManager;
    /**
     * True only from onServiceConnected until onServiceDisconnected; it gates every use of
     * modManager.
     */
    private boolean bound;

    /**
     * Registered through LocalBroadcastManager, so only in-process broadcasts with the updateUi
     * action reach it.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("updateUi".equals(intent.getAction())) {
                refreshModList();
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.debug(logTag, "connected to service");
            modService = IModManager.Stub.asInterface(service);
            // The list is refreshed here because onResume skips its refresh until the connection
            // exists.
            modManager = new ModManager(MainActivity.this, modService);
            bound = true;
            refreshModList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger2.debug(logTag, "service disconnected");
            // Cleared so later refreshes fall back to a null list, and the page shows no mods
            // instead of calling a dead manager.
            modManager = null;
            modService = null;
            bound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        setupDrawer();
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger2.debug(logTag, "binding to service");
        Intent intent = new Intent("com.motorola.mod.action.BIND_MANAGER");
        // An explicit component directs the bind to the manager's own service; BIND_AUTO_CREATE
        // creates that service if it is not running.
        intent.setComponent(ModManager.MOD_SERVICE_NAME);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger2.debug(logTag, getIntent().toUri(0));
        registerUiReceiver();

        if (bound) {
            refreshModList();
        }

        // Launches carrying the notification action pass their intent on, so the mod it describes
        // can be marked as known.
        if ((getIntent() != null) && "com.motorola.modservice.ui.NOTIFICATION".equals(getIntent().getAction())) {
            Logger2.debug(logTag, getIntent().toUri(0));
            ModUtils.markModeAsKnown(this, getIntent());
        }
    }

    @Override
    public void onPause() {
        unregisterUiReceiver();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Pairs with the bind in onStart, so the connection only exists while the activity is
        // started.
        unbindService(serviceConnection);
        super.onStop();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home button to open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupDrawer() {
        Resources resources = getResources();
        // One slot beyond the labels holds the demo-mode entry; with eight labels that is index 8,
        // matching case 8 in selectMenuItem.
        menuItems = new String[menuLabelIds.length + 1];
        for (int i = 0; i < menuLabelIds.length; i++) {
            menuItems[i] = resources.getString(menuLabelIds[i]);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The label names the action a tap will take, which is the opposite of the stored state.
        if (prefs.getBoolean("demo_mode", false)) {
            menuItems[menuLabelIds.length] = "Exit Demo Mode";
        } else {
            menuItems[menuLabelIds.length] = "Enter Demo Mode";
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        // Recreated on every call, including the rebuild after a demo-mode toggle.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, R.string.accessible_open_drawer, R.string.accessible_close_drawer);

        drawerLayout.setDrawerListener(drawerToggle);

        drawerList = (ListView)findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, menuItems));
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setActionBar(toolbar);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        try {
            // The page is added only when the container is empty, so a rebuild or a restored
            // fragment does not add a second one.
            if (getFragmentManager().findFragmentById(R.id.container) == null) {
                Fragment fragment = (Fragment) MainPageFragment.class.newInstance();
                getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        } catch (Exception e) {
            // the container stays empty if the page cannot be created
        }
    }

    private void registerUiReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(updateReceiver, new IntentFilter("updateUi"));
    }

    private void unregisterUiReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(updateReceiver);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
                selectMenuItem(position);
        }
    }

    private void selectMenuItem(int position) {
        // Positions follow menuItems: 0 to 3 launch samples, 4 erases history, 5 refreshes, 6
        // opens settings, 7 exits and 8 toggles demo mode; any other position only closes the
        // drawer.
        switch (position) {
            case 0:
                // Start the intro step for each mod as an example of how to launch the mod flow.
                startIntro(0x128, 0x30002, "Motorola", "Espresso");
                break;
            case 1:
                // Unlike the other samples, this one also passes a package name to the intro.
                startIntroWithPackage(0, 0x2, "Google", "Gmail Mod", "com.google.android.gm");
                break;
            case 2:
                startIntro(0x128, 0x40001, "JBL", "Concert");
                break;
            case 3:
                startIntro(0, 0x4, "Motorola", "GenericTest");
                break;
            case 4:
                ModUtils.resetSetupComplete(getApplicationContext());
                break;
            case 5:
                // Refresh the Mod Manager's list of connected mods
                refreshModList();
                break;
            case 6:
                startActivity(new Intent(this, ModSettingsActivity.class));
                break;
            case 7:
                finish();
                break;
            case 8:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs.getBoolean("demo_mode", false)) {
                    prefs.edit().putBoolean("demo_mode", false).apply();
                } else {
                    prefs.edit().putBoolean("demo_mode", true).apply();
                }
                // Rebuilds the drawer so the last label shows the new state. apply writes to disk
                // asynchronously but updates the in-memory preferences at once, so setupDrawer
                // already reads the new value.
                setupDrawer();
        }

        // Reached for every position, including after finish.
        drawerLayout.closeDrawers();
    }

    /**
     * Same extras as startIntro, plus the package name under "package".
     */
    private void startIntroWithPackage(int vid, int pid, String vendorName, String productName, String pkg) {
        Intent intent = new Intent(this, IntroActivity.class);
        intent.putExtra("vid", vid);
        intent.putExtra("pid", pid);
        intent.putExtra("vendor", vendorName);
        intent.putExtra("product", productName);
        intent.putExtra("package", pkg);
        startActivity(intent);
    }

    private void startIntro(int vid, int pid, String vendorName, String productName) {
        Intent intent = new Intent(this, IntroActivity.class);
        intent.putExtra("vid", vid);
        intent.putExtra("pid", pid);
        intent.putExtra("vendor", vendorName);
        intent.putExtra("product", productName);
        startActivity(intent);
    }

    public void refreshPrimaryFragment(List<ModDevice> connectedList) {
        Logger2.debug(logTag, "refreshPrimaryFragment, connectedList = " + ((connectedList == null) ? "null" : connectedList.toString()));

        // The fragment in the container gets the list only if it implements DeviceListCallback;
        // otherwise the update is dropped. The event argument from here is always 0.
        Fragment primaryFragment = getFragmentManager().findFragmentById(R.id.container);

        if (primaryFragment instanceof DeviceListCallback) {
            DeviceListCallback callback = (DeviceListCallback) primaryFragment;
            callback.onDevicesChanged(connectedList, 0);
        }
    }

    public void refreshModList(){
        // Stays null when not bound or when the call throws; the page treats null like an empty
        // list and shows its detached view.
        List<ModDevice> modList = null;
        if(bound){
            try {
                Logger2.debug(logTag, "getting data from service connection");
                modList = modManager.getModList(false);
            } catch (Exception e) {
                Logger2.error(logTag, "error getting in mod data retrieval");
                e.printStackTrace();
            }
        }
        refreshPrimaryFragment(modList);
    }
}
