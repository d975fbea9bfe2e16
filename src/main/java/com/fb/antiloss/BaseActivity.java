/*
 * Gives every screen one way to set up its title bar; initTitleBar looks the bar up by id, so the
 * screen's layout holding top_title_bar must be set before it is called.
 */
package com.fb.antiloss;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.fb.antiloss.view.TopTitleBar;

/**
 * Base of every screen.
 */
public class BaseActivity extends FragmentActivity {

    /** The screen's TopTitleBar with this title and a left button that closes the screen. */
    protected void initTitleBar(int titleResId) {
        TopTitleBar titleBar = findViewById(R.id.top_title_bar);
        titleBar.initTitle(titleResId);
        titleBar.initLeftBtn(View.VISIBLE, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
