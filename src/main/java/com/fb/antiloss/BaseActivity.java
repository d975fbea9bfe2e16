package com.fb.antiloss;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen.
 */
public class BaseActivity extends FragmentActivity {
}
