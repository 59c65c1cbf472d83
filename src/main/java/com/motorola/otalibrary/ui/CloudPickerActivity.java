/*
 * Builds the list from CloudUrl.values() and reads the master cloud from the OtaLibraryService
 * singleton. On a tap it writes the chosen URL back through the same singleton.
 */
package com.motorola.otalibrary.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.motorola.otalibrary.env.OtaLibraryService;
import com.motorola.otalibrary.settings.CloudUrl;

/**
 * Lists the cloud environments, "KEY (host)", the current one checked; a tap makes the chosen one
 * the master cloud of the OTA library and closes the list.
 */
public class CloudPickerActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CloudUrl[] clouds = CloudUrl.values();
        String[] items = new String[clouds.length];
        String current = OtaLibraryService.getInstance().getMasterCloud();
        for (int i = 0; i < clouds.length; i++) {
            items[i] = clouds[i].key() + " (" + clouds[i].value() + ")";
        }
        setListAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, items));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Matching is by URL value; when no cloud matches the current one, nothing is checked.
        for (int i = 0; i < clouds.length; i++) {
            if (clouds[i].value().equals(current)) {
                getListView().setItemChecked(i, true);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes CloudUrl.values() directly, which works because the items were
        // built from that same array in the same order.
        OtaLibraryService.getInstance().setMasterCloud(CloudUrl.values()[position].value());
        finish();
    }
}
