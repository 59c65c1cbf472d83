/*
 * Shows the attached mods as a list or, when there are none, a detached view. The host activity
 * calls onDevicesChanged with the device list. buildModInfoList turns each device into a ModInfo
 * of ready-made display strings and stores the result in modInfoList, which the inner
 * ModInfoAdapter reads for its count and rows. Each update replaces both the list and the adapter.
 */
package com.motorola.modservice.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.mod.ModDevice;
import com.motorola.modservice.R;

import java.util.ArrayList;
import java.util.List;

public class MainPageFragment extends Fragment implements DeviceListCallback {
    private static String logTag = "MODS-" + MainPageFragment.class.getSimpleName();

    private AsyncTask task = null;

    /**
     * Shared with ModInfoAdapter. It is null until the first onDevicesChanged call, which sets a
     * non-null list before creating any adapter.
     */
    List<ModInfo> modInfoList = null;
    ModInfoAdapter adapter;

    /**
     * Holds labeled display text rather than raw values, e.g. a productName such as "Name (Product
     * ID: 5)".
     */
    public class ModInfo {
        String productName;
        String vendorName;
        String uid;
        String firmwareVersion;
    }

    public class ModInfoAdapter extends BaseAdapter {
        public ModInfo getModInfo(int position) {
            return modInfoList.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getModInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; they hold only until the next update replaces the list.
            return position;
        }

        @Override
        public int getCount() {
            return modInfoList.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Reuses the recycled row when the list passes one, and inflates a new row otherwise.
            if (rowView == null) {
                LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.mod_list_item, parent, false);
            }
            TextView modName = (TextView) rowView.findViewById(R.id.modName);
            TextView modMaker = (TextView) rowView.findViewById(R.id.modMaker);
            TextView modUid = (TextView) rowView.findViewById(R.id.modUid);
            TextView modVersion = (TextView)rowView.findViewById(R.id.modVersion);
            TextView modBatteryProfile = (TextView)rowView.findViewById(R.id.modBatteryProfile);
            ModInfo modInfo = modInfoList.get(position);
            modName.setText(modInfo.productName);
            modMaker.setText(modInfo.vendorName);
            modUid.setText(modInfo.uid);
            modVersion.setText(modInfo.firmwareVersion);
            // This line is the same for every row, because it is built from the phone's
            // Build.SERIAL and from ModUtils rather than from the mod at this position.
            modBatteryProfile.setText("Serial #: "+Build.SERIAL+" : Battery Profile "+ ModUtils.getBatteryProfile());
            return rowView;
        }

        public ModInfo getModInfoAt(int position) {
           return modInfoList.get(position);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_page, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        if(task != null) {
            task.cancel(false);
            task = null;
        }
        super.onPause();
    }

    @Override
    public void onDevicesChanged(List<ModDevice> connectedList, int event){
        // The list is rebuilt even when the view is gone, so the data stays current; the UI is
        // touched only if getView is non-null.
        modInfoList = buildModInfoList(connectedList);

        Logger2.debug(logTag, "refreshUI, modInfoList = "+modInfoList.toString());

        View page = getView();
        if (page != null) {
            // A fresh adapter is set each time rather than notifying the old one, since
            // modInfoList is now a new list.
            if (modInfoList.size() > 0) {
                ListView list = (ListView) page.findViewById(R.id.modListView);
                adapter = new ModInfoAdapter();
                list.setAdapter(adapter);
                list.setVisibility(View.VISIBLE);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reads through the current adapter field, which is the one just set on
                        // this list.
                        ModInfo m = adapter.getModInfoAt(position);
                        Toast.makeText(getActivity(), m.productName, Toast.LENGTH_LONG).show();
                    }
                });
                page.findViewById(R.id.mod_detached).setVisibility(View.GONE);

            } else {
                // Empty input, including a null list from the activity, hides the list and shows
                // the detached view.
                ListView list = (ListView) page.findViewById(R.id.modListView);
                list.setVisibility(View.GONE);
                page.findViewById(R.id.mod_detached).setVisibility(View.VISIBLE);
            }
        }
    }

    public List<ModInfo> buildModInfoList(List<ModDevice> connectedList) {
        // Never returns null: null or empty input gives an empty list, and null entries are
        // skipped, so the result can be shorter than the input.
        List<ModInfo> toRet = new ArrayList<>();

        if(connectedList != null && !connectedList.isEmpty()) {
            Logger2.debug(logTag, "getDataForListView, connectedList = "+connectedList.toString());
            for(ModDevice device : connectedList) {
                if(device != null) {
                    ModInfo modInfo = new ModInfo();
                    // For example, a product string "Speaker" with id 5 becomes "Speaker (Product
                    // ID: 5)"; the vendor label is built the same way.
                    modInfo.productName = device.getProductString() + " (Product ID: " + device.getProductId() + ")";
                    modInfo.vendorName = device.getVendorString() + " (Vendor ID: " + device.getVendorId() + ")";
                    modInfo.uid = "UID: " + device.getUniqueId().toString();
                    modInfo.firmwareVersion = "Firmware Version: " + device.getFirmwareVersion();
                    Logger2.debug(logTag, "getDataForListView, modName = "+modInfo.productName);
                    Logger2.debug(logTag, "getDataForListView, modMaker = "+ modInfo.vendorName);
                    Logger2.debug(logTag, "getDataForListView, modUUID = "+device.getUniqueId().toString());
                    Logger2.debug(logTag, "getDataForListView, Firmware version = "+ device.getFirmwareVersion());
                    toRet.add(modInfo);
                }
            }
        }
        return toRet;
    }
}
