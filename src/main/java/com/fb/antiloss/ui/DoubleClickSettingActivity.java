/*
 * Lists every stored tag by name, or by address when it has no name, and opens the ring list for
 * the tapped one. The tag list is read once at creation and kept final, so the click listener maps
 * a row position straight back to its device. The ring screen receives two extras: ring_type 1 and
 * the tag's address.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks, for each stored tag, the ring the phone plays when that tag is double-clicked.
 */
public class DoubleClickSettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout);
        initTitleBar(R.string.double_click_setting);
        final List<BleDevice> devices = SQLiteDataController.getAllBleDevice();
        List<String> names = new ArrayList<String>();
        for (BleDevice device : devices) {
            // Each name is added at the same index as its device, and the click handler depends on
            // that to find the tag.
            names.add(device.getName() == null ? device.getAddress() : device.getName());
        }
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DoubleClickSettingActivity.this, RingListViewActivity.class);
                intent.putExtra("ring_type", 1);
                // The position indexes the same list the adapter was built from, because that list
                // is never reloaded while the screen lives.
                intent.putExtra("device_address", devices.get(position).getAddress());
                startActivity(intent);
            }
        });
    }
}
