/*
 * Lets the user pick one of eleven ring sounds for a device, for either its anti-loss alarm or its
 * find alarm, and plays the choice as a preview. onCreate reads the device address and ring type
 * from the starting Intent. It then loads the current ring index and volume for that type from
 * SQLiteDataController and fills the list. Each tap saves the new index under the same type, plays
 * it at the loaded volume and redraws the list so the check mark moves. onStop stops any sound
 * still playing.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.util.SoundPoolManager;
import com.fb.antiloss.view.TopTitleBar;

import java.util.ArrayList;
import java.util.List;

public class RingListViewActivity extends BaseActivity
                implements AdapterView.OnItemClickListener {
    private RingListViewAdapter mAdapter = null;
    private ListView mRingListView;
    private String  mDeviceAddress;
    private int     mRingIndex;
    private int     mRingVolumeLevel;
    private int     mRingType;
    private TopTitleBar mTopTitleBar;
    private List<String> listData = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {        
	    super.onCreate(savedInstanceState);
	    mRingType = 0;
	    setContentView(R.layout.ring_layout);
        mDeviceAddress = getIntent().getStringExtra("device_address");
        // Type 0 means the anti-loss ring and any other value selects the find ring, both here and
        // when saving in onItemClick.
        mRingType = getIntent().getIntExtra("ring_type", 0);
        if(mRingType == 0) {
            mRingIndex = SQLiteDataController.getBleDeviceAntilossRing(mDeviceAddress);
            mRingVolumeLevel = SQLiteDataController.getBleDeviceAntilossVolume(mDeviceAddress);
        }else {
            mRingIndex = SQLiteDataController.getBleDeviceFindRing(mDeviceAddress);
            mRingVolumeLevel = SQLiteDataController.getBleDeviceFindVolume(mDeviceAddress);
        }
	    mTopTitleBar = findViewById(R.id.top_title_bar);
        mTopTitleBar.initTitle(getResources().getString(R.string.ling));
	    
        // Row position equals the stored ring index, so index 0 shows as item 1 and index 10 as
        // item 11.
        for (int i=0; i<11; i++) {
            listData.add(new StringBuilder(getResources().getString(R.string.ling_item))
                .append(" ").append(i+1).toString());
        }
        mAdapter = new RingListViewAdapter();
        mRingListView = findViewById(R.id.ring_listView);
        mRingListView.setAdapter(mAdapter);
        mRingListView.setOnItemClickListener(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Stops the preview so a ring started by a tap does not keep sounding after the screen is
        // left.
        SoundPoolManager.getInstance(this).stop();
    }

    /**
     * Builds rows from listData and marks the one row whose position equals mRingIndex.
     */
    class RingListViewAdapter extends BaseAdapter {

		@Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // A recycled row carries its ViewHolder in the tag, so the child views are looked up
            // only once per row view.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(RingListViewActivity.this).inflate(R.layout.ring_list_item, null);
                viewHolder.mTextView = convertView.findViewById(R.id.title_textView);
                viewHolder.mImageView = convertView.findViewById(R.id.imageView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.mTextView.setText(listData.get(position));
            if (mRingIndex == position) {
                viewHolder.mImageView.setImageResource(R.drawable.select_icon);
            }else {
                // Resource 0 clears the image, which is needed because a recycled view may still
                // show the check mark from another row.
                viewHolder.mImageView.setImageResource(0);
            }
            
            return convertView;
        }

        
        class ViewHolder {
            private TextView mTextView;
            private ImageView mImageView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mRingIndex = position;
        if (mRingType == 0) {
            SQLiteDataController.updateBleDeviceAntilossRing(mDeviceAddress, mRingIndex);
        }else {
            SQLiteDataController.updateBleDeviceFindRing(mDeviceAddress, mRingIndex);
        }
        SoundPoolManager.getInstance(this).play(mRingIndex, mRingVolumeLevel, false);
        // Redraws all rows so that getView moves the check mark to the newly chosen position.
        mAdapter.notifyDataSetChanged();
    }
}
