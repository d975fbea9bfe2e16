/*
 * Shows and edits anti-loss settings for the device whose address arrives in the launching intent.
 * The antilost switch, light switch and volume are read from the database when the screen is
 * built. They are written back together in onPause, so edits persist only once the screen pauses.
 * The alarm distance is kept apart, in shared settings, as 10, 15 or 20, and is shown by
 * highlighting one of three cells. Each tap on a cell saves the distance at once and sends a
 * broadcast. A ring row opens the ring list for the same device.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.view.TopTitleBar;
import com.fb.antiloss.view.WiperSwitch;

public class AntilostActivity extends BaseActivity {
    private TopTitleBar mTopTitleBar;

    private WiperSwitch mAntilostStatus, mLightStatus;
    private SeekBar mVolumeSeekBar;
    private View mSelectRingView;

    /**
     * Taken from the "device_address" extra, which is null if the launcher left it out, and passed
     * unchanged to every database call.
     */
    private String mDeviceAddress;

    /**
     * Three distance cells; setDisBack keeps the yellow background on at most one of them.
     */
    private TextView dis_near, dis_centre, dis_far;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antilost_layout);
        mDeviceAddress = getIntent().getStringExtra("device_address");
        initView();
    }

    private void initView() {
        initTopTitleBar();
        mAntilostStatus = findViewById(R.id.select_antilost_state);
        mLightStatus = findViewById(R.id.open_ligth_state);
        mVolumeSeekBar = findViewById(R.id.adjust_volume_seekBar);
        mSelectRingView = findViewById(R.id.select_ring);

        // These stored values become the starting state of the controls, and onPause writes the
        // controls back under the same address.
        boolean antilostOn = SQLiteDataController.getBleDeviceAntilost(mDeviceAddress);
        boolean isAntilossLightOn = SQLiteDataController.getBleDeviceAntilossLight(mDeviceAddress);
        int volume = SQLiteDataController.getBleDeviceAntilossVolume(mDeviceAddress);

        mAntilostStatus.setChecked(antilostOn);
        mLightStatus.setChecked(isAntilossLightOn);
        mVolumeSeekBar.setProgress(volume);

        mSelectRingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AntilostActivity.this,
                        RingListViewActivity.class);
                // Ring type 0 and this device's address are passed to the ring list screen.
                intent.putExtra("ring_type", 0);
                intent.putExtra("device_address", mDeviceAddress);
                startActivity(intent);
            }
        });

        dis_near = findViewById(R.id.dis_near);
        dis_centre = findViewById(R.id.dis_centre);
        dis_far = findViewById(R.id.dis_far);

        // The stored distance picks a cell: 10 highlights near, 15 highlights centre, and any
        // other value, 20 included, highlights far.
        int dis = SettingSp.getInstance(this).getAlarmDis();
        if (dis == 10)
            setDisBack(1);
        else if (dis == 15)
            setDisBack(2);
        else
            setDisBack(3);

        dis_near.setOnClickListener(clickListener);
        dis_centre.setOnClickListener(clickListener);
        dis_far.setOnClickListener(clickListener);
    }

    /**
     * Index 1 means near, 2 centre and 3 far; the chosen cell turns yellow and the other two are
     * reset. Any other index changes nothing.
     */
    private void setDisBack(int index) {
        switch (index) {
            case 1:
                dis_near.setBackgroundResource(R.drawable.cell_back_yellow);
                dis_centre.setBackgroundResource(R.drawable.cell_back);
                dis_far.setBackgroundResource(R.drawable.cell_back);
                break;
            case 2:
                dis_near.setBackgroundResource(R.drawable.cell_back);
                dis_centre.setBackgroundResource(R.drawable.cell_back_yellow);
                dis_far.setBackgroundResource(R.drawable.cell_back);
                break;
            case 3:
                dis_near.setBackgroundResource(R.drawable.cell_back);
                dis_centre.setBackgroundResource(R.drawable.cell_back);
                dis_far.setBackgroundResource(R.drawable.cell_back_yellow);
                break;
        }
    }

    /**
     * A tap on near stores 10, on centre 15 and on far 20. In each case the highlight is updated,
     * the value is saved, and only then is the broadcast sent.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dis_near:
                    setDisBack(1);
                    SettingSp.getInstance(AntilostActivity.this).setAlarmDis(10);
                    sendDisChangeBroad();
                    break;
                case R.id.dis_centre:
                    setDisBack(2);
                    SettingSp.getInstance(AntilostActivity.this).setAlarmDis(15);
                    sendDisChangeBroad();
                    break;
                case R.id.dis_far:
                    setDisBack(3);
                    SettingSp.getInstance(AntilostActivity.this).setAlarmDis(20);
                    sendDisChangeBroad();
                    break;
            }
        }
    };

    /**
     * The intent carries no extras, so a receiver must read the new distance from the shared
     * settings.
     */
    private void sendDisChangeBroad() {
        Intent intent = new Intent("con.calm.ble.action_alarm_dis_change");
        sendBroadcast(intent);
    }

    private void initTopTitleBar() {
        mTopTitleBar = findViewById(R.id.top_title_bar);
        mTopTitleBar.initTitle(getResources().getString(R.string.antilost));
    }

    /**
     * Saves both switch states and the seek bar progress in one database call each time the screen
     * pauses. Leaving by back or by home both keep the edits.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SQLiteDataController.updateBleDeviceAntilossLightAndVolume(
                mDeviceAddress, mAntilostStatus.isChecked(),
                mLightStatus.isChecked(), mVolumeSeekBar.getProgress());
    }
}
