/*
 * Inflates the about tab, sets its bar's title and shows the version label followed by the
 * installed version name.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fb.antiloss.R;
import com.fb.antiloss.util.PMUtil;
import com.fb.antiloss.view.TopTitleBar;

/**
 * The about tab.
 */
public class IntroduceFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_introduce, container, false);
        // The bar is looked up in this fragment's own layout. The version text joins the label, a
        // space and PMUtil's version name, which is empty when the package lookup fails.
        TopTitleBar titleBar = root.findViewById(R.id.top_title_bar);
        titleBar.initTitle(R.string.about);
        ((TextView) root.findViewById(R.id.about_version_tv)).setText(
                getString(R.string.version) + " " + PMUtil.getVersionName(getActivity()));
        return root;
    }
}
