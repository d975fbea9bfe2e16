/*
 * Shows the settings screen: a do-not-disturb switch, the app password status, the version name,
 * and rows that open the password, map, double-click and voice-history screens. onCreateView
 * inflates the layout and fetches the SettingSp store before calling initView, which needs both.
 * initView binds the views and fills them from stored values. The switch listener saves each new
 * state and, when the switch turns on, shows a confirmation dialog whose negative choice turns it
 * back off. onResume runs after this and refreshes the password text and colour from the stored
 * password state.
 */
package com.fb.antiloss.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fb.antiloss.R;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.util.PMUtil;
import com.fb.antiloss.view.TopTitleBar;
import com.fb.antiloss.view.WiperSwitch;

public class SettingFragment extends Fragment {
	private WiperSwitch mSwitch;
	private View mPasswordView,mRootView,mMapSwitchView,mDoubleClickSetting;
	private View mVersionView,mVoiceHistory;
    private TextView mPasswordStatusTv,mVersionTv;
	private TopTitleBar mTopTitleBar;

	private SettingSp mSettingSp;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = 	inflater.inflate(R.layout.fragment_setting, container, false);
		mSettingSp = SettingSp.getInstance(getActivity());
		initView();
		return mRootView;
	}
	
	private void initView(){
		initTopTitleBar();
		mSwitch = mRootView.findViewById(R.id.switch_btn);
		mPasswordView = mRootView.findViewById(R.id.layout2);
		mPasswordStatusTv = mRootView.findViewById(R.id.pw_status_tv);
		mMapSwitchView = mRootView.findViewById(R.id.layout3);
		mDoubleClickSetting = mRootView.findViewById(R.id.layout4);
		mVoiceHistory = mRootView.findViewById(R.id.layout5);
		mVersionView = mRootView.findViewById(R.id.layout6);
		mVersionTv = mRootView.findViewById(R.id.version_tv);
		
		// Restores the saved flag before any listener is attached, so nothing is saved or shown
		// here.
		mSwitch.setChecked(mSettingSp.getNotDisturb());
		String password = mSettingSp.getPassword();
		// TextUtils.isEmpty is true for both null and an empty string, so a missing password also
		// counts as off.
		if(TextUtils.isEmpty(password)){
			mPasswordStatusTv.setText(getResources().getString(R.string.finish_close));
		}else{
			mPasswordStatusTv.setText(getResources().getString(R.string.finish_open));
		}
		mVersionTv.setText(PMUtil.getVersionName(getActivity()));
		
		mSwitch.setOnChangedListener(new WiperSwitch.OnChangedListener() {
			@Override
			public void OnChanged(WiperSwitch wiperSwitch, boolean checkState) {
				// The dialog opens without waiting, so the flag below is saved as true before the
				// user answers.
				if(checkState){
					showTipDialog();
				}
				mSettingSp.setNotDisturb(checkState);
			}
		});
		
		// The password screen may change the stored state, and onResume runs again on return to
		// refresh the status text.
		mPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AppPwdActivity.class));
			}
		});
		mMapSwitchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MapSelectActivity.class));
			}
		});
		
		mDoubleClickSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DoubleClickSettingActivity.class));
            }
        });
		
		mVoiceHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), RecordViewActivity.class));
            }
        });
		
		
		mVersionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	private void showTipDialog(){
		AlertDialog ad = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.not_disturb_dialog_title)
		.setMessage(R.string.not_disturb_dialog_message)
		.setPositiveButton(R.string.switch_on_DND, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			
		})
		.setNegativeButton(R.string.switch_off_DND, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// setChecked only moves and redraws the switch; it does not fire the
				// OnChangedListener, so the stored flag is switched off here too.
				mSwitch.setChecked(false);
				mSettingSp.setNotDisturb(false);
			}
		})
		.create();
		// The dialog is not cancelable, so the user must pick a button, and the positive button
		// leaves the already-saved true flag in place.
		ad.setCancelable(false);
		ad.show();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// State 0 means no password and shows grey "off" text; any other value shows green "on"
		// text.
		int passwordState = mSettingSp.getPasswordState();
		if(passwordState == 0){
			mPasswordStatusTv.setText(getResources().getString(R.string.finish_close));
			mPasswordStatusTv.setTextColor(getResources().getColor(R.color.title_grey));
		}else{
			mPasswordStatusTv.setText(getResources().getString(R.string.finish_open));
			mPasswordStatusTv.setTextColor(getResources().getColor(R.color.green));
			mVersionTv.setTextColor(getResources().getColor(R.color.title_grey));
		}
		mVersionTv.setText(PMUtil.getVersionName(getActivity()));
	}

	private void initTopTitleBar() {
		mTopTitleBar = mRootView.findViewById(R.id.top_title_bar);
		mTopTitleBar.initTitle(R.string.system_setting);
		// GONE hides the left button and frees its space, and no click handler is passed.
		mTopTitleBar.initLeftBtn(View.GONE, null, null);
	}
	
}
