/*
 * Feeds a spinner with device-name strings. The constructor's dark-mode flag picks one of two row
 * layouts for both the closed view and the dropdown. Each call inflates a fresh row and sets its
 * text from the list. A position outside the list is logged and returns a blank View instead of
 * throwing.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;

import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    private Context context;
    private List<String> deviceNames;
    private boolean isDarkMode;

    public CustomSpinnerAdapter(Context context, List<String> deviceNames, boolean isDarkMode) {
        // The superclass gets the same layout and list, so ArrayAdapter's count follows the same
        // names the overrides read.
        super(context, isDarkMode ? R.layout.spinner_list_items_dark : R.layout.spinner_list_items, deviceNames);
        this.context = context;
        this.deviceNames = deviceNames;
        this.isDarkMode = isDarkMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("CustomSpinnerAdapter", "getView - Position: " + position + ", Device Names Size: " + deviceNames.size());

        // Bounds are checked against the stored list, so a position past its end yields an empty
        // View rather than an exception.
        if (position >= 0 && position < deviceNames.size()) {
            // convertView is not reused; every call inflates a new row.
            View view = LayoutInflater.from(context).inflate(
                    isDarkMode ? R.layout.spinner_list_items_dark : R.layout.spinner_list_items,
                    parent,
                    false
            );

            TextView textView = view.findViewById(R.id.textView);
            textView.setText(deviceNames.get(position));
            return view;
        } else {
            Log.e("CustomSpinnerAdapter", "Index out of bounds in getView()");
            return new View(context);
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Log.d("CustomSpinnerAdapter", "getDropDownView - Position: " + position + ", Device Names Size: " + deviceNames.size());

        // The dropdown follows the same rules, so both views look the same in either theme.
        if (position >= 0 && position < deviceNames.size()) {
            View view = LayoutInflater.from(context).inflate(
                    isDarkMode ? R.layout.spinner_list_items_dark : R.layout.spinner_list_items,
                    parent,
                    false
            );

            TextView textView = view.findViewById(R.id.textView);
            textView.setText(deviceNames.get(position));
            return view;
        } else {
            Log.e("CustomSpinnerAdapter", "Index out of bounds in getDropDownView()");
            return new View(context);
        }
    }
}
