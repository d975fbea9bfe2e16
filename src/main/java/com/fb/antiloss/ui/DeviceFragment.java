/*
 * Holds the tag list, a scanning flag and a restart flag, which the public methods update; refresh
 * redraws only while the view exists. A tap connects a tag or opens its alarm settings, and a long
 * press forgets it. Alarms play through SoundPoolManager and may switch on the torch. The static
 * isMapWaring map, shared by every instance, marks which tags are ringing, so their rows show a
 * stop button that broadcasts a stop request.
 */
package com.fb.antiloss.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.AntilossApp;
import com.fb.antiloss.R;
import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.BleDevice;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.util.SoundPoolManager;
import com.fb.antiloss.view.TopTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device tab: the found tags with their state. MainActivity calls it on every broadcast, also
 * while its view is gone, so the state lives here and is shown when the view is there.
 */
public class DeviceFragment extends Fragment {
    /** Address to whether the phone rings for that tag now. */
    public static Map<String, Boolean> isMapWaring = new HashMap<String, Boolean>();

    /**
     * Tags in the order they were first listed; the list outlives the view, unlike the adapter.
     */
    private final List<BleDevice> mDevices = new ArrayList<BleDevice>();
    private boolean mScanning;
    /**
     * Stays set while a Bluetooth restart runs, so a view created in the meantime shows the
     * progress dialog again.
     */
    private boolean mRestarting;
    private View mRootView;
    private DeviceAdapter mAdapter;
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_device, container, false);
        TopTitleBar titleBar = mRootView.findViewById(R.id.top_title_bar);
        titleBar.initTitle(R.string.device);
        mRootView.findViewById(R.id.restart_ble_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().sendBroadcast(new Intent("com.calm.ble.action_restart_ble"));
            }
        });
        ListView listView = mRootView.findViewById(R.id.device_listView);
        mAdapter = new DeviceAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A connected tag opens its settings screen; any other state starts a connection,
                // which restarts it for a tag still connecting, and shows connecting only if the
                // attempt started.
                BleDevice device = mDevices.get(position);
                if (device.getState() == 1) {
                    Intent intent = new Intent(getActivity(), AntilostActivity.class);
                    intent.putExtra("device_address", device.getAddress());
                    startActivity(intent);
                } else if (getService().connect(device.getAddress())) {
                    changeDeviceStatus(device.getAddress(), 4);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Drops the tag from the list, silences it, deletes its row, then closes its link
                // on purpose so BleService raises no loss for it.
                String address = mDevices.remove(position).getAddress();
                waringStop(address);
                SQLiteDataController.deleteBleDevice(address);
                getService().disconnect(address);
                Intent intent = new Intent("com.fb.ble.action.action_lost_remove");
                intent.putExtra("device_address", address);
                getActivity().sendBroadcast(intent);
                refresh();
                return true;
            }
        });
        refresh();
        // A restart that began while no view existed gets its dialog now that the activity is
        // attached.
        if (mRestarting) {
            restartBluetooth();
        }
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The root and adapter go with the view; refresh checks mRootView, so calls made after
        // this only change state.
        mRootView = null;
        mAdapter = null;
    }

    /**
     * Works only while attached to MainActivity, which supplies the bound service.
     */
    private BleService getService() {
        return ((MainActivity) getActivity()).getService();
    }

    /**
     * Linear search by address; null when the tag is not listed.
     */
    private BleDevice find(String address) {
        for (BleDevice device : mDevices) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    private void refresh() {
        if (mRootView == null) {
            return;
        }
        mRootView.findViewById(R.id.scanning_tv).setVisibility(mScanning ? View.VISIBLE : View.INVISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A tag reported again keeps its entry and state and only takes the new name.
     */
    public void addDevice(BleDevice device) {
        BleDevice known = find(device.getAddress());
        if (known == null) {
            mDevices.add(device);
        } else {
            known.setName(device.getName());
        }
        refresh();
    }

    /** 0 disconnected, 1 connected, 4 connecting. */
    public void changeDeviceStatus(String address, int state) {
        // A status for an unlisted tag loads the tag from the database and adds it; a tag no
        // longer stored is ignored, so a late status cannot bring back a removed tag.
        BleDevice device = find(address);
        if (device == null) {
            device = SQLiteDataController.getBleDevice(address);
            if (device == null) {
                return;
            }
            mDevices.add(device);
        }
        device.setState(state);
        refresh();
    }

    public void deviceScanning() {
        mScanning = true;
        refresh();
    }

    public void deviceStopScan() {
        mScanning = false;
        refresh();
    }

    /**
     * The dialog cannot be cancelled and stays until stopprogress; with no activity only the flag
     * is set, and onCreateView shows the dialog later.
     */
    public void restartBluetooth() {
        mRestarting = true;
        if (getActivity() != null && mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.restatrbluetooth), true, false);
        }
    }

    /**
     * Dismisses at most once; clearing the field lets the next restart show a new dialog.
     */
    public void stopprogress() {
        mRestarting = false;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /** The tag asks the phone to ring. */
    public void findWaring(String address) {
        // Plays the tag's stored find ring at its find volume whatever the do-not-disturb setting,
        // unlike antilossWaring.
        SoundPoolManager.getInstance(AntilossApp.getInstance()).play(
                SQLiteDataController.getBleDeviceFindRing(address),
                SQLiteDataController.getBleDeviceFindVolume(address), true);
        isMapWaring.put(address, true);
        refresh();
    }

    /** The tag is lost or too far. */
    public void antilossWaring(String address) {
        Context context = AntilossApp.getInstance();
        // Do-not-disturb silences only the sound; the torch still follows the light flag and the
        // tag is still marked as ringing.
        if (!SettingSp.getInstance(context).getNotDisturb()) {
            SoundPoolManager.getInstance(context).play(
                    SQLiteDataController.getBleDeviceAntilossRing(address),
                    SQLiteDataController.getBleDeviceAntilossVolume(address), true);
        }
        if (SQLiteDataController.getBleDeviceAntilossLight(address)) {
            setTorch(true);
        }
        isMapWaring.put(address, true);
        refresh();
    }

    public void waringStop(String address) {
        // Stops every sound and the torch at once, while only this address leaves isMapWaring.
        SoundPoolManager.getInstance(AntilossApp.getInstance()).stop();
        setTorch(false);
        isMapWaring.remove(address);
        refresh();
    }

    private void setTorch(boolean on) {
        CameraManager cm = (CameraManager) AntilossApp.getInstance().getSystemService(Context.CAMERA_SERVICE);
        try {
            cm.setTorchMode(cm.getCameraIdList()[0], on);
        } catch (Exception e) {
            // No camera or no flash: the alarm rings without light.
        }
    }

    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the name, state, button visibility and listener are all
            // set again for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, parent, false);
            }
            final BleDevice device = mDevices.get(position);
            ((TextView) convertView.findViewById(R.id.device_name)).setText(
                    device.getName() == null ? device.getAddress() : device.getName());
            int state = device.getState() == 1 ? R.string.state_connected
                    : device.getState() == 4 ? R.string.state_connecting : R.string.state_disconnected;
            ((TextView) convertView.findViewById(R.id.device_state)).setText(state);
            View stop = convertView.findViewById(R.id.waring_stop_btn);
            // The stop button shows while the shared map holds the address; its click sends a
            // broadcast instead of calling waringStop directly.
            stop.setVisibility(isMapWaring.containsKey(device.getAddress()) ? View.VISIBLE : View.GONE);
            stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("com.fb.ble.action.waring_stop");
                    intent.putExtra("device_address", device.getAddress());
                    getActivity().sendBroadcast(intent);
                }
            });
            return convertView;
        }
    }
}
