/*
 * Shows the password fields that the mode needs and, on confirm, checks the input and stores the
 * result in SettingSp. Mode 0 hides the old-password field, mode 1 hides the new and confirm
 * fields, and mode 2 shows all three. save() runs its checks in order (empty fields, then the old
 * password, then the match) and stops at the first failure with a toast.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.sp.SettingSp;

/**
 * Opens (pwdState 0), closes (1) or changes (2) the app password.
 */
public class PasswordSettingActivity extends BaseActivity {
    /**
     * Read once from the pwdState extra; a missing extra gives 0.
     */
    private int mPwdState;
    private EditText mOldPwd, mNewPwd, mConfirmPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_setting_layout);
        mPwdState = getIntent().getIntExtra("pwdState", 0);
        initTitleBar(mPwdState == 0 ? R.string.open_psw
                : mPwdState == 1 ? R.string.close_psw : R.string.change_psw);
        mOldPwd = findViewById(R.id.old_pwd_et);
        mNewPwd = findViewById(R.id.new_pwd_et);
        mConfirmPwd = findViewById(R.id.confirm_pwd_et);
        mOldPwd.setVisibility(mPwdState == 0 ? View.GONE : View.VISIBLE);
        mNewPwd.setVisibility(mPwdState == 1 ? View.GONE : View.VISIBLE);
        mConfirmPwd.setVisibility(mPwdState == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.pwd_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        SettingSp sp = SettingSp.getInstance(this);
        String oldPwd = mOldPwd.getText().toString();
        String newPwd = mNewPwd.getText().toString();
        // Only the fields shown in this mode must be non-empty: the old one unless opening, the
        // new one unless closing. The confirm field is not checked for emptiness, so an empty
        // confirm fails the match test below instead.
        if ((mPwdState != 0 && TextUtils.isEmpty(oldPwd)) || (mPwdState != 1 && TextUtils.isEmpty(newPwd))) {
            Toast.makeText(this, R.string.pwd_empty, Toast.LENGTH_SHORT).show();
        } else if (mPwdState != 0 && !oldPwd.equals(sp.getPassword())) {
            Toast.makeText(this, R.string.pwd_wrong, Toast.LENGTH_SHORT).show();
        } else if (mPwdState != 1 && !newPwd.equals(mConfirmPwd.getText().toString())) {
            Toast.makeText(this, R.string.pwd_mismatch, Toast.LENGTH_SHORT).show();
        } else {
            // Closing stores an empty password and state 0. Opening or changing stores the new
            // password and state 1. For example, mode 2 with the right old password and "b" typed
            // twice stores "b" with state 1.
            sp.setPassword(mPwdState == 1 ? "" : newPwd);
            sp.setPasswordState(mPwdState == 1 ? 0 : 1);
            finish();
        }
    }
}
