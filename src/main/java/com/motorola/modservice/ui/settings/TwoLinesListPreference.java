/*
 * A list preference whose dialog shows each entry with a subtitle and a radio button. Choosing a
 * value also sets the "efficiency_mode" boolean in the default shared preferences: true for "1",
 * false for anything else. onPrepareDialogBuilder snapshots the entries, values, subtitles and
 * current value and installs a custom adapter. Tapping a row, either as a list item or on one of
 * its child views, records clickedIndex and closes the dialog. onDialogClosed then applies the
 * matching value if the change listener accepts it, and showModeDialog reopens the dialog, first
 * dismissing one that is showing.
 */
package com.motorola.modservice.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;

public class TwoLinesListPreference extends ListPreference {

    private static final String logTag = "MODS-" + TwoLinesListPreference.class.getSimpleName();

    private CharSequence[] entries;

    private CharSequence[] entryValues;

    private CharSequence[] subtitles;

    private String currentValue;

    /**
     * Index of the current value in entryValues, used to check one radio button; -1 leaves all
     * unchecked.
     */
    private int selectedIndex;

    /**
     * -1 means no row was tapped during the current opening of the dialog.
     */
    private int clickedIndex = -1;

    private Context context;

    public TwoLinesListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Subtitles come from index 0 of the styleable and are read again through getSubtitles in
        // onPrepareDialogBuilder.
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ui_settings_TwoLinesListPreference);
        subtitles = array.getTextArray(0);
        array.recycle();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        entries = getEntries();
        entryValues = getEntryValues();
        subtitles = getSubtitles();
        currentValue = getValue();

        selectedIndex = indexOfCurrentValue();

        // All three arrays must be present before the adapter is built; a missing one stops the
        // dialog from being created.
        if (entries == null || entryValues == null || subtitles == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array, entriesSubtitles array and an entryValues array.");
        }

        builder.setAdapter(new ArrayAdapter<CharSequence>(getContext(),
                R.layout.two_lines_list_preference_row, entries) {

            // One holder field is shared by all rows and reassigned on each getView call; it is
            // used only within that call.
            RowHolder holder;

            RowClickListener rowClickListener = new RowClickListener();

            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                // Recycled rows reuse the holder stored in their tag, so the child views and
                // listeners are set up only once per row view.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.two_lines_list_preference_row, null);
                    holder = new RowHolder();
                    holder.titleText = (TextView) convertView
                            .findViewById(R.id.two_lines_list_view_row_text);
                    holder.subtitleText = (TextView) convertView
                            .findViewById(R.id.two_lines_list_view_row_subtext);
                    holder.radioButton = (RadioButton) convertView
                            .findViewById(R.id.two_lines_list_view_row_radiobtn);
                    convertView.setTag(holder);
                    // Each child view gets the row position in its tag in getView, which is how
                    // RowClickListener knows which row was tapped.
                    holder.titleText.setOnClickListener(rowClickListener);
                    holder.subtitleText.setOnClickListener(rowClickListener);
                    holder.radioButton.setOnClickListener(rowClickListener);
                } else {
                    holder = (RowHolder) convertView.getTag();
                }
                holder.titleText.setText(entries[position]);
                holder.titleText.setTag(position);
                holder.subtitleText.setText(subtitles[position]);
                holder.subtitleText.setTag(position);
                holder.radioButton.setChecked(selectedIndex == position);
                holder.radioButton.setTag(position);
                return convertView;
            }

            class RowHolder {
                TextView titleText;

                TextView subtitleText;

                RadioButton radioButton;
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clickedIndex = which;
                // Reports the positive button to the base class so the close counts as a positive
                // result; dismissing then leads to onDialogClosed.
                TwoLinesListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();

            }
        });

        // No confirm button is shown; a tap alone selects the value.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void setValue(String value) {
        Logger2.debug(logTag, "setValue value is " + value);
        // Null is ignored, leaving both the stored preference and the flag unchanged.
        if (value != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (value.equals("1")) {
                Logger2.debug(logTag, "setValue setting Efficiency Mode");
                sp.edit().putBoolean("efficiency_mode", true).apply();
            } else {
                Logger2.debug(logTag, "setValue setting Top off Mode");
                sp.edit().putBoolean("efficiency_mode", false).apply();
            }
            super.setValue(value);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // The value is applied whenever a row was clicked, whatever positiveResult says.
        // clickedIndex is reset afterwards, so it only holds a row clicked in this opening.
        if (clickedIndex >= 0 && entryValues != null) {
            // Example: values {"1","2"} and a tap on row 1 give "2"; if the listener accepts it,
            // setValue stores it and sets efficiency_mode to false.
            String value = entryValues[clickedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
        clickedIndex = -1;
    }

    private class RowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The Integer tag was set in getView for this row.
            clickedIndex = (Integer) v.getTag();
            dismissDialog();
        }
    }

    protected void dismissDialog() {
        getDialog().dismiss();
    }

    @Override
    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int indexOfCurrentValue() {
        return findIndexOfValue(currentValue);
    }

    public CharSequence[] getSubtitles() {
        return subtitles;
    }

    public void showModeDialog() {
        // getDialog is non-null only while a dialog exists; dismissing it first means showDialog
        // builds a fresh one with a new snapshot.
        if (getDialog() != null) {
            Logger2.debug(logTag, "Dialog showing, dismiss");
            getDialog().dismiss();
        }
        Logger2.debug(logTag, "show Battery Mode dialog");
        showDialog(null);
    }
}
