/*
 * Builds a horizontal bar in code: a left button that starts hidden, and a title that takes the
 * remaining width. Screens set the title through initTitle, and set the button's visibility, text
 * and action through initLeftBtn. Until initLeftBtn is called, the button takes no space.
 */
package com.fb.antiloss.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fb.antiloss.R;

/**
 * The title bar on top of each screen: a left button and the title.
 */
public class TopTitleBar extends LinearLayout {
    private final Button mLeftBtn;
    private final TextView mTitle;

    public TopTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.title_back);
        mLeftBtn = new Button(context);
        // GONE rather than INVISIBLE, so the title gets the full width when no button is shown.
        mLeftBtn.setVisibility(View.GONE);
        addView(mLeftBtn);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(20);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setPadding(0, 24, 0, 24);
        // A width of 0 with weight 1 lets the title fill whatever the button leaves, and CENTER
        // gravity centres the text within that space.
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void initTitle(String title) {
        mTitle.setText(title);
    }

    public void initTitle(int resId) {
        mTitle.setText(resId);
    }

    /** visibility is View.VISIBLE or View.GONE; a null text shows "Back". */
    public void initLeftBtn(int visibility, String text, View.OnClickListener listener) {
        mLeftBtn.setVisibility(visibility);
        mLeftBtn.setText(text == null ? getContext().getString(R.string.back) : text);
        mLeftBtn.setOnClickListener(listener);
    }
}
