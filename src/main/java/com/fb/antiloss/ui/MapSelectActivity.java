/*
 * Marks the stored map choice with a check icon and stores the tapped choice before closing.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.sp.SettingSp;

/**
 * Chooses the map: Baidu (1) or Google (2).
 */
public class MapSelectActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_select_layout);
        initTitleBar(R.string.map_select);
        // Any stored value other than 1 puts the check on the second view, so an unset or
        // unexpected value shows that one as selected.
        int map = SettingSp.getInstance(this).getMapSelect();
        TextView baidu = findViewById(R.id.map_baidu_tv);
        TextView google = findViewById(R.id.map_google_tv);
        (map == 1 ? baidu : google).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.select_icon, 0);
        baidu.setOnClickListener(this);
        google.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click that is not on the first view stores 2. The screen closes at once, with no
        // confirm step.
        SettingSp.getInstance(this).setMapSelect(v.getId() == R.id.map_baidu_tv ? 1 : 2);
        finish();
    }
}
