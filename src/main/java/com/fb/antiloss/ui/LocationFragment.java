/*
 * Shows every stored location record as one text row. It is either a tab of MainActivity or the
 * whole content of the record history screen. The view is built once in onCreateView, but the rows
 * are rebuilt from the database in every onResume, so records added while the screen was hidden
 * appear when it returns. Outside MainActivity the title bar's left button is shown, and it
 * finishes the host activity.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fb.antiloss.R;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.LocationRecord;
import com.fb.antiloss.view.TopTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorded positions, newest first. No map SDK is at hand, so this list stands for the map's
 * markers on the location tab, and is the record history too.
 */
public class LocationFragment extends Fragment {
    /**
     * Kept from onCreateView so that onResume, which always runs after it, can refill the list.
     */
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_layout, container, false);
        TopTitleBar titleBar = root.findViewById(R.id.top_title_bar);
        titleBar.initTitle(R.string.location_record);
        // Inside the record history it is the screen's own bar, with a way back.
        titleBar.initLeftBtn(getActivity() instanceof MainActivity ? View.GONE : View.VISIBLE, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
        mListView = root.findViewById(R.id.listView);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        List<String> rows = new ArrayList<String>();
        // Each row has three lines. The first is the name, the address in brackets and the lost or
        // click label. The second is the street address. The third is the latitude and longitude
        // followed by the time.
        for (LocationRecord r : SQLiteDataController.getAllLocationRecord()) {
            rows.add(r.deviceName + " (" + r.deviceAddress + ") "
                    + getString(r.lost ? R.string.record_lost : R.string.record_click) + "\n"
                    + r.address + "\n" + r.latitude + ", " + r.longitude + "  "
                    + DateFormat.format("yyyy-MM-dd HH:mm:ss", r.time));
        }
        // A new adapter replaces the previous rows outright, so nothing is appended twice across
        // resumes.
        mListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, rows));
    }
}
