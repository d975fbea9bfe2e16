/*
 * Lets the user turn the app password on or off and change it; both actions open
 * PasswordSettingActivity. The stored password state is read again in onResume, so coming back
 * from that screen refreshes the open/close label and whether the change item works. The
 * open/close item forwards the current state, while the change item always sends 2.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.util.MyLog;
import com.fb.antiloss.view.TopTitleBar;

/**
 * @content app密碼
 */
public class AppPwdActivity extends BaseActivity {
    private SettingSp mSettingSp;

    private TopTitleBar mTopTitleBar;
    private TextView openPwd;
    private TextView changePwd;

    private int pwdState = 0;//pwdState为1就是已开启密码，为0就是未开启

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_pwd_layout);
        initTopTitleBar();
        initView();
    }

    public void initView() {
        mSettingSp = SettingSp.getInstance(this);
        openPwd = findViewById(R.id.open_pwd_tv);
        changePwd = findViewById(R.id.change_pwd_tv);
        openPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppPwdActivity.this,
                        PasswordSettingActivity.class);
                // Sends the value read in the last onResume, telling the settings screen whether
                // the password is now on (1) or off (0).
                intent.putExtra("pwdState", pwdState);
                startActivity(intent);
            }
        });

        changePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppPwdActivity.this, PasswordSettingActivity.class);
                // 2 is a third mode beside the 0 and 1 that pwdState holds, used here for changing
                // the password.
                intent.putExtra("pwdState", 2);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A state other than 0 or 1 leaves the label, colour and clickability as they were.
        pwdState = mSettingSp.getPasswordState();
        MyLog.i("CALM", "getPasswordState---------==:" + pwdState);
        if (pwdState == 1) {
            openPwd.setText(getResources().getString(R.string.close_psw));
            changePwd.setTextColor(Color.BLACK);
            changePwd.setClickable(true);
        } else if (pwdState == 0) {
            openPwd.setText(getResources().getString(R.string.open_psw));
            changePwd.setTextColor(Color.GRAY);
            // This runs after initView has attached the click listener, which makes a view
            // clickable, so this call is what disables the change item.
            changePwd.setClickable(false);
        }
    }

    private void initTopTitleBar() {
        mTopTitleBar = findViewById(R.id.top_title_bar);
        mTopTitleBar.initTitle(getResources().getString(R.string.app_psw));
        mTopTitleBar.initLeftBtn(View.VISIBLE, null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
