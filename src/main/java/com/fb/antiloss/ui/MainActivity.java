/*
 * Runs the app's main screen: five radio-button tabs switch between fragments, and the screen
 * binds to BleService and reacts to its broadcasts through BleReceiver. onCreate runs in a fixed
 * order: check BLE support, check the stored usability flag, register the receiver, bind and start
 * the service, configure the Baidu location client, build the tabs, then start two 30-second
 * loops. The loops and the receiver share three address lists (lost devices, freshly timed-scan
 * hits, reconnect candidates), and all of them run on the main thread. A single click on a device
 * or a device-lost event sets isLost and the current device name and address, then starts Baidu or
 * Google location. The location callbacks read those fields to choose between recordLocation and
 * recordLost in SQLiteDataController.
 */
package com.fb.antiloss.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.BleDevice;
import com.fb.antiloss.entity.BleDeviceCountBean;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.util.MyLog;
import com.fb.antiloss.util.PMUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * 软件主界面
 */
public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Request code for the enable-Bluetooth dialog started in onResume; onActivityResult matches
     * on it to finish the activity when the user cancels.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Index of the selected tab (0 device, 1 photo, 2 location, 3 setting, 4 introduce), mirrored
     * into preferences by saveCurrentState; the single-click branch of BleReceiver reads it to
     * detect the photo tab.
     */
    private static   int sState=0 ;
    private BleReceiver mReceiver;
    private BleService mService;
    /**
     * Fragment currently attached in R.id.fragment_content; changeFragment compares against it to
     * skip re-showing and detaches it before showing another, and onSaveInstanceState stores it
     * across recreation.
     */
    private Fragment mLastFragment;
    
	/**
	 * Each tab fragment is created lazily on its first selection and reused afterwards;
	 * mDeviceFragment may also be created first by BleReceiver, and that same instance is shown
	 * later.
	 */
	private DeviceFragment mDeviceFragment;
	private PhotoFragment mPhotoFragment;
	private SettingFragment mSettingFragment;
	private IntroduceFragment mIntroduceFragment;
	private LocationFragment mLocationFragment;
	private MapGoogleFragment mMapGoogleFragment;
    
    private RadioButton mDeviceRb;
    private RadioButton mSettingRb;
    private RadioButton mIntroduceRb;
    private RadioButton mLocationRb;
    private RadioButton mPhotoGraphRb;
    private BluetoothAdapter mBluetoothAdapter;
    private SettingSp mSettingSp;
    private com.baidu.location.LocationClient mLocClient;
	/**
	 * Preferences file holding the tab index under STATE; editor is only assigned in initView, so
	 * saveCurrentState must not run before initView.
	 */
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor editor;
	private static final String SHARED_PREFERENCES_NAME = "state";
	private static final String STATE = "states";
	private PhotoFragment mPhotographFragment;
    /**
     * Device whose position is being recorded; set by BleReceiver before a location request starts
     * and read later by MyLocationListener and GetAddressTask when the result arrives.
     */
    private String mCurrentLocationDeviceName, mCurrentLocationDeviceAddress;
    /**
     * Created lazily by googleLocation on first use and disconnected in onDestroy if still
     * connected.
     */
    LocationClient mGoogleLocationClient;

    /**
     * 记录丢失的地址
     */
    private List<String> lostDeviceAddress = new ArrayList<String>();
    /**
     * 记录刚扫描到的设备地址
     */
    private List<String> newScanDeviceAddress = new ArrayList<String>();
    /**
     * 每三十秒后扫描到的设备找出来，然和与lostDeviceAddress相匹配，找出新扫描到的设备并加到
     * newScanDeviceAddress中
     */
    private List<String> newDevice = new ArrayList<String>();
    private Handler timingHandler = new Handler();
    /**
     * Every 30 seconds asks the service for a timing scan, but only while at least one device is
     * in lostDeviceAddress; hits come back as device_timing_found broadcasts that fill newDevice
     * for connRunnable.
     */
    private Runnable timingRunnable = new Runnable() {

        @Override
        public void run() {
            if (lostDeviceAddress.size() > 0) {
                mService.scanTimingDevice(true);
            }
            // Reposting itself keeps the loop alive until onDestroy removes the callbacks; the
            // first run comes 5 seconds after onCreate.
            timingHandler.postDelayed(this, 30000L);
        }
    };
    private Handler connHandler = new Handler();
    /**
     * Every 30 seconds turns timed-scan hits into reconnect attempts: an address from newDevice
     * that is also in lostDeviceAddress is added once to newScanDeviceAddress, then every
     * candidate gets a connect call.
     */
    private Runnable connRunnable = new Runnable() {

        @Override
        public void run() {
            // 计时扫描到的设备地址，与需要连接的设备地址比较，找出newScanDeviceAddress
            for (int k = 0; k < newDevice.size(); k++) {
                // For each hit, the inner loop stops at the first equal lost address; the nested
                // duplicate check keeps newScanDeviceAddress unique. Example: newDevice [A, C],
                // lost [A, B] gives candidates [A].
                String devAddress = newDevice.get(k);
                for (int i = 0; i < lostDeviceAddress.size(); i++) {
                    if (devAddress.equals(lostDeviceAddress.get(i))) {
                        boolean is_exist = false;
                        for (int j = 0; j < newScanDeviceAddress.size(); j++) {
                            if (devAddress.equals(newScanDeviceAddress.get(j))) {
                                is_exist = true;
                                break;
                            }
                        }
                        if (!is_exist) {
                            newScanDeviceAddress.add(devAddress);
                        }
                        break;
                    }
                }
            }
            // 清空newDevice
            newDevice.clear();
            // newScanDeviceAddress is not cleared here, so a candidate that fails to connect is
            // tried again every 30 seconds until gatt_services_discovered or action_lost_remove
            // removes it.
            if (newScanDeviceAddress.size() > 0) {
                for (int i = 0; i < newScanDeviceAddress.size(); i++) {
                    // Connects are staggered by i * 3000 ms on the main looper instead of
                    // blocking: with three candidates they run at 0, 3000 and 6000 ms.
                    final String address = newScanDeviceAddress.get(i);
                    // 每个设备间隔三秒连接，不阻塞主线程
                    connHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Status 4 is pushed to the device list only when connect returns
                            // true; a false return leaves the status untouched.
                            if (mService.connect(address)) {
                                mDeviceFragment.changeDeviceStatus(address, 4);
                            }
                        }
                    }, i * 3 * 1000L);

                }

            }
            // Reposts itself every 30 seconds; the first tick comes 5 seconds after onCreate.
            connHandler.postDelayed(this, 30000L);
        }
    };
    /**
     * Receives the BleService instance through its binder; a failed initialize closes the screen,
     * and a successful one starts an LE scan whose results arrive as device_found broadcasts.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((BleService.BleServiceBinder) service).getService();
            if (!mService.initialize()) {
                finish();
            } else {
                mService.scanLeDevice(true);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, getService returns null until the service is bound again.
            mService = null;

        }
    };

    public MyLocationListener myListener = new MyLocationListener();
    private Handler handler = new Handler();

    /**
     * Setup stops early when usage is not allowed: the stored flag from parseResponseInfoResult
     * must be 1, otherwise a dialog with the stored server message is shown and its OK button
     * finishes the activity. In that case no receiver, service, content view or loops are set up.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingSp = SettingSp.getInstance(this);

        // Use this check to determine whether BLE is supported on the device.
        // Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
                    .show();
            finish();
        }

        // Initializes a Bluetooth adapter. For API level 18 and above, get a
        // reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            MyLog.e("取出手机能否使用的状态是：  " + mSettingSp.getIsUsable());
            // The flag persists in SettingSp, so a single negative server reply blocks every later
            // launch.
            if (mSettingSp.getIsUsable() != 1) {// 不准使用
                MyLog.e("设备数量超过指定数量---------");
                showHint(mSettingSp.getUnusableMsg());
            } else {
                mReceiver = new BleReceiver();
                // Each action added here has a matching branch in BleReceiver; a new action needs
                // both an entry here and a branch there.
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.fb.ble.action.device_found");
                filter.addAction("com.fb.ble.action.device_scanning");
                filter.addAction("com.fb.ble.action.device_stop_scan");
                filter.addAction("com.fb.ble.action.device_connected");
                filter.addAction("com.fb.ble.action.device_disconnected");
                filter.addAction("com.fb.ble.action.find_waring");
                filter.addAction("com.fb.ble.action.waring_stop");
                filter.addAction("com.fb.ble.action.device_single_click");
                filter.addAction("com.fb.ble.action.device_gatt_services_discovered");
                filter.addAction("com.fb.ble.action.device_lost");
                filter.addAction("com.fb.ble.action.antiloss_waring");
                filter.addAction("com.calm.ble.action_restart_ble");
                filter.addAction("com.calm.ble.action_restart_ble1");
                filter.addAction("com.fb.ble.action.device_timing_found");
                filter.addAction("com.fb.ble.action.action_lost_remove");
                filter.addAction("com.calm.ble.action_dev_add_lost");
                registerReceiver(mReceiver, filter);

                // 打开BLE服务
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, BleService.class);
                intent.setAction("com.fb.ble.action.normal_start");
                // Binding supplies mService through mServiceConnection, and starting the service
                // as well keeps it running independently of this binding.
                bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
                startService(intent);

                // The client delivers fixes every 1000 ms once started, with GPS enabled and full
                // address text requested; MyLocationListener stops it after the first fix that has
                // an address.
                mLocClient = new com.baidu.location.LocationClient(this);
                mLocClient.registerLocationListener(myListener);
                LocationClientOption option = new LocationClientOption();
                option.setOpenGps(true);
                option.setCoorType("bd09ll");
                option.setAddrType("all");
                option.setScanSpan(1000);
                mLocClient.setLocOption(option);
                setContentView(R.layout.activity_main);

                // initView looks up the tab buttons, so it must come after setContentView.
                initView(savedInstanceState);

                // 定时扫描
                timingHandler.postDelayed(timingRunnable, 5000);
                connHandler.postDelayed(connRunnable, 5000);

            }

        }

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mReceiver is only created on the usable path, where the service is also bound, so it
		// marks whether there is a binding to release.
		if (mReceiver != null) {// 不准使用时没有绑定服务
			unbindService(mServiceConnection);
		}
		System.exit(0);
		unregisterReceiver(mReceiver);
		if (mGoogleLocationClient != null && mGoogleLocationClient.isConnected()) {
			mGoogleLocationClient.disconnect();
		}
		timingHandler.removeCallbacks(timingRunnable);
		connHandler.removeCallbacks(connRunnable);
	}

	/**
	 * Asks the user to turn Bluetooth on every time the screen resumes with the adapter off; a
	 * cancelled request is handled in onActivityResult.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled enable-Bluetooth request closes the activity; every other result goes
		// to the superclass.
		if ((requestCode == REQUEST_ENABLE_BT) && (resultCode == RESULT_CANCELED)) {
			finish();
			return;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The attached fragment is saved by reference, so initView can restore mLastFragment after
	 * recreation and changeFragment detaches it instead of stacking a second fragment on top.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 专门用于保存fragment的状态信息
		if (mLastFragment != null) {
			getSupportFragmentManager().putFragment(outState, "mLastFragment",
					mLastFragment);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Persists the tab index synchronously through commit, so the index is already stored when a
	 * recreated activity reads it in initView.
	 */
	public void saveCurrentState(int state) {
		editor.putInt(STATE, state);
		editor.commit();
	}

	private void initView(Bundle savedInstanceState) {

		mSharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_APPEND);
		editor = mSharedPreferences.edit();

		mDeviceRb = findViewById(R.id.main_tab_device);
		mPhotoGraphRb = findViewById(R.id.main_tab_photograph);
		mLocationRb = findViewById(R.id.main_tab_location);
		mSettingRb = findViewById(R.id.main_tab_setting);
		mIntroduceRb = findViewById(R.id.main_tab_introduce);

		mDeviceRb.setOnCheckedChangeListener(this);
		mPhotoGraphRb.setOnCheckedChangeListener(this);
		mLocationRb.setOnCheckedChangeListener(this);
		mSettingRb.setOnCheckedChangeListener(this);
		mIntroduceRb.setOnCheckedChangeListener(this);

		// A fresh start shows the device tab. On recreation the tab index comes from preferences,
		// and checking a button fires onCheckedChanged, which shows the fragment. An index outside
		// 0 to 4 leaves every tab unchecked.
		if (savedInstanceState == null) {
			mDeviceRb.setChecked(true);
		} else {
			mLastFragment = getSupportFragmentManager().getFragment(
					savedInstanceState, "mLastFragment");
			int currentState = mSharedPreferences.getInt(STATE, 0);
			if (currentState == 0) {
				mDeviceRb.setChecked(true);
			} else if (currentState == 1) {
				mPhotoGraphRb.setChecked(true);
			} else if (currentState == 2) {
				mLocationRb.setChecked(true);
			} else if (currentState == 3) {
				mSettingRb.setChecked(true);
			} else if (currentState == 4) {
				mIntroduceRb.setChecked(true);
			}
		}
	}

	/**
	 * The buttons are unchecked by hand in each branch; those calls re-enter this listener with
	 * isChecked false, and the first test ignores them, so only the newly checked button switches
	 * fragments.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			int id = buttonView.getId();
			switch (id) {

			case R.id.main_tab_device: // 设备
				if(mDeviceFragment==null){
					mDeviceFragment = new DeviceFragment();
				}
				changeFragment(MainActivity.this, mDeviceFragment, null, null);
				mPhotoGraphRb.setChecked(false);
				mLocationRb.setChecked(false);
				mSettingRb.setChecked(false);
				mIntroduceRb.setChecked(false);
				sState=0;
				saveCurrentState(sState);

				break;
			case R.id.main_tab_photograph: // 拍照
				if(mPhotoFragment==null){
					mPhotoFragment = new PhotoFragment();
				}
				
				changeFragment(MainActivity.this, mPhotoFragment, null, null);
				sState=1; 
				mDeviceRb.setChecked(false);
				mLocationRb.setChecked(false);
				mSettingRb.setChecked(false);
				mIntroduceRb.setChecked(false);
				saveCurrentState(sState);

				break;
			case R.id.main_tab_location: // 地图
				sState=2;
				saveCurrentState(sState);
				// Map choice 1 uses LocationFragment. Any other value uses the Google fragment,
				// and only when Play services report SUCCESS; otherwise a toast appears, the
				// previous fragment stays visible, and tab index 2 is still saved.
				if (mSettingSp.getMapSelect() == 1) {
					if(mLocationFragment==null){
						mLocationFragment = new LocationFragment();
					}
					changeFragment(MainActivity.this, mLocationFragment, null,
							null);
				} else {
					// google定位是需要安装：GooglePlayServices
					int num = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());  
					System.out.println("num------: "+num);
					if (num == ConnectionResult.SUCCESS) {  
						if(mMapGoogleFragment==null){
							mMapGoogleFragment = new MapGoogleFragment();
						}
						changeFragment(MainActivity.this, mMapGoogleFragment, null,
								null);
					} else {  
						
						Toast.makeText(this, getResources().getString(R.string.not_support_google),
								1000).show();
					}  
					
				}
				mDeviceRb.setChecked(false);
				mPhotoGraphRb.setChecked(false);
				mSettingRb.setChecked(false);
				mIntroduceRb.setChecked(false);
				break;
			case R.id.main_tab_setting: // 设置
				sState=3;
				saveCurrentState(sState);
				
				if(mSettingFragment==null){
					mSettingFragment = new SettingFragment();
				}
				changeFragment(MainActivity.this, mSettingFragment, null, null);
				mDeviceRb.setChecked(false);
				mPhotoGraphRb.setChecked(false);
				mLocationRb.setChecked(false);
				mIntroduceRb.setChecked(false);
				
				break;
			case R.id.main_tab_introduce: // 关于
				sState=4;
				saveCurrentState(sState);
				if(mIntroduceFragment==null){
					mIntroduceFragment = new IntroduceFragment();
				}
				changeFragment(MainActivity.this, mIntroduceFragment, null, null);
				mDeviceRb.setChecked(false);
				mPhotoGraphRb.setChecked(false);
				mLocationRb.setChecked(false);
				mSettingRb.setChecked(false);
			

				break;
			default:
				break;
			}
		}

	}

    /**
     * Returns null until onServiceConnected has run and again after onServiceDisconnected.
     */
    public BleService getService() {
        return mService;
    }

	/**
	 * Detaching rather than removing keeps each tab fragment's instance alive so it can be
	 * re-attached later. A fragment is added with the given tag the first time and attached when
	 * it was detached. commitAllowingStateLoss lets the switch happen even after the state has
	 * been saved. A null addFragment commits nothing, and asking for the fragment already shown
	 * returns before any change.
	 */
	private void changeFragment(FragmentActivity activity,
			Fragment addFragment, String tag, Fragment removeFragment) {
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		if (mLastFragment == addFragment)
			return;

		if (mLastFragment != null && mLastFragment != addFragment) {
			ft.detach(mLastFragment);
		}
		if (removeFragment != null) {
			ft.remove(removeFragment);
		}
		if (addFragment != null) {

			if (!addFragment.isAdded()) {
				ft.add(R.id.fragment_content, addFragment, tag);
			}
			if (addFragment.isDetached()) {
				ft.attach(addFragment);
			}
			mLastFragment = addFragment;
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Back sends the user to the home screen instead of finishing, so the activity, its receiver,
	 * the loops and the service binding stay alive.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// 拦截返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

    /**
     * Used when the server or the stored flag forbids use; its only button finishes the activity.
     */
    private void showHint(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.this);
        builder.setTitle("");
        builder.setMessage(msg);

        builder.setNegativeButton(getString(R.string.about_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.create().show();
    }

    // 请求联网查询是否准许使用
    private void getIsUsable(String packageName, final String address) {
        // Reports a newly connected device to the server: the country "CN" sends lang cn and every
        // other country sends en, along with the package name and the device address. A reply that
        // fails to parse shows the hint dialog, which closes the app on OK. A network failure is
        // only logged, and since nothing is recorded, the next services-discovered event for that
        // device tries again.
        String lang = "cn";
        Locale locale = getResources().getConfiguration().locale;
        String country = locale.getCountry();
        if (country.equals("CN")) {
            lang = "cn";
        } else if (country.equals("US")) {
            lang = "en";
        } else {
            lang = "en";
        }
        MyLog.e("取到的语言是：  " + lang);
        MyLog.d("上传的包名为： " + packageName + "   设备地址： " + address);
        RequestParams params = new RequestParams();
        params.addBodyParameter("lang", lang);// 语言类型
        params.addBodyParameter("package_name", packageName);// 应用包名
        params.addBodyParameter("device_serial", address);// 设备地址

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://cloud.example/api/device/count?", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        MyLog.d("网络请求成功------------------:" + responseInfo.result);
                        try {
                            parseResponseInfoResult(responseInfo.result,
                                    address);
                        } catch (Exception e) {
                            showHint("该应用没有在示例云注册，请联系管理员！");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        MyLog.i("网络请求失败------------------:" + msg);
                    }
                });

    }

    // 解析返回数据
    protected void parseResponseInfoResult(String result, String deviceAddress) {
        // Result 1 records the device in the database, so isBleDeviceIsUsableExist becomes true
        // and it is not reported again, and stores the usable flag. Any usable value other than 1
        // also stores and shows the server's error message. Other result values are only logged
        // and nothing is stored. count is only logged.
        int usable = -1;
        int count = -1;

        Gson gson = new Gson();
        BleDeviceCountBean bleDeviceCountBean = gson.fromJson(result,
                BleDeviceCountBean.class);
        if (bleDeviceCountBean.result == 1) {
            usable = bleDeviceCountBean.data.usable;
            count = bleDeviceCountBean.data.count;
            MyLog.e("usagle=: " + usable + "  count=: " + count);

            // 向数据库插入必要的信息
            SQLiteDataController.addBleDeviceIsUsable(deviceAddress,
                    PMUtil.getPackageName(this));

            // 记录返回的判断是否使用的标志
            mSettingSp.setIsUsable(usable);

            if (mSettingSp.getIsUsable() != 1) {
                // 记录返回的错误信息
                mSettingSp.setUnusableMsg(bleDeviceCountBean.error.msg);
                showHint(bleDeviceCountBean.error.msg);
            }
        } else {
            MyLog.d("输入的设备不存在------------------------:");
        }

    }

    // 通过Google定位服务获取当前位置
    private void googleLocation() {
        // The first call only creates and connects the client, and the position then comes from
        // onConnected. Later calls read the last location right away when connected, or reconnect
        // otherwise. A missing Play services install shows a toast only for a click-driven
        // request, not for a lost event.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            if (mGoogleLocationClient == null) {
                mGoogleLocationClient = new LocationClient(this,
                        mGoogleConnectionCallbacks,
                        mGoogleConnectionFailedListener);
                mGoogleLocationClient.connect();
            } else {
                if (mGoogleLocationClient.isConnected()) {
                    Location location = mGoogleLocationClient.getLastLocation();

                    if(location==null){
                        Toast.makeText(
                                MainActivity.this,
                                getResources().getString(R.string.locate_fail),
                                Toast.LENGTH_SHORT).show();
                    }else{
                        (new GetAddressTask(MainActivity.this)).execute(location);
                    }

                } else {
                    mGoogleLocationClient.connect();
                }
            }
        } else {
            if (!isLost) {
                Toast.makeText(MainActivity.this,
                        getResources().getString(R.string.google_service_invalid),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the action with the address under device_address; this activity is registered for
     * waring_stop itself, so it also reaches its own receiver and calls DeviceFragment.waringStop.
     */
    private void broadcastUpdate(final String action, String deviceAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra("device_address", deviceAddress);
        sendBroadcast(intent);
    }

    /**
     * Turns BleService broadcasts into fragment updates and list changes. A registered receiver
     * runs on the main thread, the same thread as the Handler loops, so the shared lists are never
     * touched concurrently.
     */
    public class BleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Creating the fragment here keeps the calls below from hitting null even if the
            // device tab was never shown; the same instance is reused when that tab is selected.
            if (mDeviceFragment == null) {
                mDeviceFragment = new DeviceFragment();
            }
            String action = intent.getAction();
            if (action.equals("com.fb.ble.action.device_found")) {
                Bundle bundle = intent.getExtras();
                String devName = bundle.getString("device_name", null);
                String devAddress = bundle.getString("device_address",
                        null);
                // Only addresses already stored in the database are added to the device list, with
                // the freshly scanned name; unknown devices are ignored.
                BleDevice bleDevice = SQLiteDataController
                        .getBleDevice(devAddress);
                if (bleDevice != null) {
                    bleDevice.setName(devName);
                    mDeviceFragment.addDevice(bleDevice);
                }
            } else if (action.equals("com.fb.ble.action.device_timing_found")) {
                // 计时扫描到所需要的设备
                String devAddress = intent.getExtras().getString(
                        "device_address", null);
                // Collected here and consumed then cleared by connRunnable at its next tick.
                newDevice.add(devAddress);
            } else if (action.equals("com.fb.ble.action.action_lost_remove")) {
                // 手动讲防丢器从丢失数组中移除
                String devAddress = intent.getExtras().getString(
                        "device_address", null);
                // Rebuilds both lists without the address, dropping every copy of it. Example:
                // lost [A, B], remove A gives [B], and A also leaves the reconnect candidates.
                List<String> temp = new ArrayList<>();
                for (int i = 0; i < lostDeviceAddress.size(); i++) {
                    temp.add(lostDeviceAddress.get(i));
                }

                lostDeviceAddress.clear();
                for (int i = 0; i < temp.size(); i++) {
                    if (!devAddress.equals(temp.get(i))) {
                        lostDeviceAddress.add(temp.get(i));
                    }
                }

                // now reset newScanDeviceAddress
                temp.clear();
                for (int i = 0; i < newScanDeviceAddress.size(); i++) {
                    temp.add(newScanDeviceAddress.get(i));
                }

                newScanDeviceAddress.clear();
                for (int i = 0; i < temp.size(); i++) {
                    if (!devAddress.equals(temp.get(i))) {
                        newScanDeviceAddress.add(temp.get(i));
                    }
                }
            } else if (action.equals("com.calm.ble.action_restart_ble")) {
                // Restarts Bluetooth: close the service, disable the adapter, enable it 2 seconds
                // later, and after another 2 seconds stop the progress display and reconnect all
                // devices, 4 seconds in total.
                Toast.makeText(
                        MainActivity.this,
                        getResources().getString(R.string.restatrbluetooth),
                        Toast.LENGTH_SHORT).show();
                mDeviceFragment.restartBluetooth();
                mService.close();
                mBluetoothAdapter.disable();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mBluetoothAdapter.enable();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mDeviceFragment.stopprogress();
                                mService.connAll();
                            }
                        }, 2 * 1000);
                    }
                }, 2 * 1000);

            } else if (action.equals("com.calm.ble.action_restart_ble1")) {
                // Quieter variant: no toast, no progress handling and no reconnect; the adapter is
                // re-enabled after 3 seconds.
                mService.close();
                mBluetoothAdapter.disable();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mBluetoothAdapter.enable();
                    }
                }, 3 * 1000);
            } else if (action.equals("com.fb.ble.action.device_scanning")) {
                MyLog.i("CALM", "start Ble scan");
                mDeviceFragment.deviceScanning();
            } else if (action.equals("com.fb.ble.action.device_stop_scan")) {
                MyLog.i("CALM", "stop Ble scan");
                mDeviceFragment.deviceStopScan();
            } else if (action.equals("com.fb.ble.action.device_connected")) {
            }

            else if (action.equals("com.calm.ble.action_dev_add_lost")) {
                // 将设备地址添加到丢失监测集合中
                String devAddress = intent.getExtras().getString(
                        "device_address", null);
                // Adding only when absent keeps lostDeviceAddress free of duplicates, which lets
                // connRunnable stop at the first match.
                boolean is_exist = false;
                for (int i = 0; i < lostDeviceAddress.size(); i++) {
                    if (devAddress.equals(lostDeviceAddress.get(i))) {
                        is_exist = true;
                    }
                }
                if (!is_exist) {
                    lostDeviceAddress.add(devAddress);
                }
            } else if (action.equals("com.fb.ble.action.device_disconnected")) {
                String devAddress = intent.getExtras().getString(
                        "device_address", null);
                // Also stored as the current location device, so a later device_lost event, which
                // does not set the address, records the position against this device.
                mCurrentLocationDeviceAddress = devAddress;
                mDeviceFragment.changeDeviceStatus(devAddress,
                        0);

            } else if (action
                    .equals("com.fb.ble.action.device_gatt_services_discovered")) {
                String devAddress = intent.getExtras().getString(
                        "device_address", null);
                // Status 1 marks the device as fully connected. A device with no usability record
                // is reported to the server only while the network is available. It then leaves
                // the lost and candidate lists, so the timed loops stop trying to reconnect it.
                mDeviceFragment.changeDeviceStatus(devAddress,
                        1);

                if (!SQLiteDataController.isBleDeviceIsUsableExist(devAddress)) {
                    MyLog.e("此设备没有上传---------");
                    if (PMUtil.isNetworkAvailable(MainActivity.this)) {
                        MyLog.e("手机网络正常---------");
                        getIsUsable(PMUtil.getPackageName(MainActivity.this),
                                devAddress);
                    }
                }

                // 在这里需要将需要连接的设备地址从集合里移除
                List<String> temp = new ArrayList<>();
                for (int i = 0; i < lostDeviceAddress.size(); i++) {
                    temp.add(lostDeviceAddress.get(i));
                }
                lostDeviceAddress.clear();
                for (int i = 0; i < temp.size(); i++) {
                    if (!devAddress.equals(temp.get(i))) {
                        lostDeviceAddress.add(temp.get(i));
                    }
                }

                // now reset newScanDeviceAddress
                List<String> temp1 = new ArrayList<>();
                for (int i = 0; i < newScanDeviceAddress.size(); i++) {
                    temp1.add(newScanDeviceAddress.get(i));
                }
                newScanDeviceAddress.clear();
                for (int i = 0; i < temp1.size(); i++) {
                    if (!devAddress.equals(temp1.get(i))) {
                        newScanDeviceAddress.add(temp1.get(i));
                    }
                }

            } else if (action.equals("com.fb.ble.action.find_waring")) {
                // 通知设备寻防丢器
                MyLog.i("CALM", "Mainactivity ---ACTION_DEV_FIND  -<-- -----------");
                String devAddress = intent.getExtras().getString(
                        "device_address", null);
                mDeviceFragment.findWaring(devAddress);

            } else if (action.equals("com.fb.ble.action.waring_stop")) {
                String devAddress = intent.getExtras().getString(
                        "device_address", null);
                mDeviceFragment.waringStop(devAddress);
            } else if (action.equals("com.fb.ble.action.device_single_click")) {
                // 单击防丢器按钮：停止报警、拍照或定位

                String devAddress = intent.getExtras().getString(
                        "device_address", null);

                MyLog.i("CALM",
                        "Mainactivity ---ACTION_DEV_SINGLE_CLICK  -<-----------");

                // A click is handled in priority order: if this device is alarming, stop the
                // alarm; otherwise, if the photo tab is current and its fragment is resumed, take
                // a photo; otherwise locate the phone as a normal, not lost, record.
                Boolean isWaring = DeviceFragment.isMapWaring.get(devAddress);
                MyLog.i("CALM", "Mainactivity ---isWaring -------:"+ isWaring);
                // 当手机处于寻防丢器的状态的时候，单击防丢器后停止防丢器寻手机
                if (isWaring != null && isWaring) {
                    broadcastUpdate("com.fb.ble.action.waring_stop",
                            devAddress);
                } else if (sState == 1 && mPhotoGraphRb.isChecked()) { // 当手机处于拍照状态下
                    if (mPhotoFragment.isResumed()) {
                        try {
                            MyLog.i("CALM", "clickedTakePhoto------------");
                            mPhotoFragment.clickedTakePhoto();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    MyLog.d("CALM", "定位:----------------------");
                    mCurrentLocationDeviceName = SQLiteDataController.getBleDeviceName(devAddress);
                    mCurrentLocationDeviceAddress = devAddress;
                    isLost = false;
                    if (mSettingSp.getMapSelect() == 1) {
                        MyLog.d("CALM", "百度定位--");
                        mLocClient.start();
                    } else {
                        MyLog.d("CALM", "google定位--");
                        googleLocation();
                    }
                }

            }

            // 当手机与其他设备丢失时调用该broadcast记录丢失地址并定位
            else if (action.equals("com.fb.ble.action.device_lost")) {
                // Only the name comes from this intent; mCurrentLocationDeviceAddress keeps its
                // last value, normally set by device_disconnected.
                Bundle bundle = intent.getExtras();
                mCurrentLocationDeviceName = bundle.getString(
                        "device_name", null);
                isLost = true;
                if (mSettingSp.getMapSelect() == 1) {
                    mLocClient.start();
                } else {
                    googleLocation();
                }

            } else if (action.equals("com.fb.ble.action.antiloss_waring")) {
                String devAddress = intent.getExtras().getString(
                        "device_address", null);
                mDeviceFragment.antilossWaring(devAddress);
            }
        }

    }

    /**
     * Reverse-geocodes one Location off the main thread and records it on the main thread, using
     * the isLost flag and the current device fields as they are when the result arrives.
     */
    private class GetAddressTask extends AsyncTask<Location, Void, String> {
        Context mContext;
        Location mLocation;

        public GetAddressTask(Context context) {
            mContext = context;
        }

        /**
         * Get a Geocoder instance, get the latitude and longitude look up the
         * address, and return it
         * 
         * @return A string containing the address of the current location, or
         *         a message if no address can be found or an error occurs
         */
        @Override
        protected String doInBackground(Location... params) {
            // Asks for one address in the default locale. An IOException or an invalid coordinate
            // returns an explanatory text instead of throwing.
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

            // Get the current location from the input parameter list
            mLocation = params[0];

            // Create a list to contain the result address
            List<Address> addresses = null;

            try {
                /*
                 * Return 1 address.
                 */
                addresses = geocoder.getFromLocation(
                        mLocation.getLatitude(),
                        mLocation.getLongitude(), 1);
            } catch (IOException e1) {
                e1.printStackTrace();
                return ("IO Exception trying to get address");
            } catch (IllegalArgumentException e2) {
                // Error message to post in the log
                String errorString = "Illegal arguments "
                        + Double.toString(mLocation.getLatitude()) + " , "
                        + Double.toString(mLocation.getLongitude())
                        + " passed to address service";
                e2.printStackTrace();
                return errorString;
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);
                /*
                 * Concatenate all address lines.
                 */
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    String s = address.getAddressLine(i);
                    if (s != null) {
                        sb.append(s);
                    }
                }
                // Return the text
                return sb.toString();
            } else {
                return "No address found";
            }
        }

        /**
         * A method that's called once doInBackground() completes. Records the
         * location or the lost position and shows the result. This method runs
         * on the UI thread.
         */
        @Override
        protected void onPostExecute(String address) {
            // Only empty text counts as a failure. Otherwise a non-lost request records a location
            // and shows a success toast, and a lost request records a lost point silently.
            MyLog.d("CALM", "Google 定位:" + address);
            if (TextUtils.isEmpty(address)) {
                if (!isLost) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.locate_fail),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (!isLost) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.locate_succeed),
                            Toast.LENGTH_SHORT).show();
                    SQLiteDataController.recordLocation(mLocation.getLatitude(), mLocation.getLongitude(),
                            address, mCurrentLocationDeviceName, mCurrentLocationDeviceAddress);
                } else {
                    SQLiteDataController.recordLost(mLocation.getLatitude(), mLocation.getLongitude(),
                            address, mCurrentLocationDeviceName, mCurrentLocationDeviceAddress);
                    SQLiteDataController.getAllLocationRecord();
                }
            }
        }

    }

    /**
     * Handles Baidu fixes: only network-type fixes carry an address, so any other fix is ignored
     * and the client keeps polling every 1000 ms. The first fix with an address stops the client
     * and is recorded only when a device name is set.
     */
    private class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null)
                return;

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            String address = "";
            // 仅网络定位结果带有地址
            if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                address = location.getAddrStr();
            }
            if (address == null || address.equals("")) { // 定位失败
                return;
            }
            mLocClient.stop();
            if (!TextUtils.isEmpty(mCurrentLocationDeviceName)) {
                if (!isLost) {
                    SQLiteDataController.recordLocation(latitude, longitude,
                            address, mCurrentLocationDeviceName,
                            mCurrentLocationDeviceAddress);
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.locate_succeed),
                                    Toast.LENGTH_SHORT).show();
                } else {
                    SQLiteDataController.recordLost(latitude, longitude,
                            address, mCurrentLocationDeviceName,
                            mCurrentLocationDeviceAddress);
                }
            }
        }

        @Override
        public void onReceivePoi(BDLocation location) {
        }

    }

    /**
     * Once connected, the last known location goes to GetAddressTask; if there is none, a failure
     * toast is shown.
     */
    GooglePlayServicesClient.ConnectionCallbacks mGoogleConnectionCallbacks=new GooglePlayServicesClient.ConnectionCallbacks() {

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            if (mGoogleLocationClient != null) {

                if (mGoogleLocationClient.getLastLocation() == null) {

                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.locate_fail),
                            Toast.LENGTH_SHORT).show();
                } else {
                    (new GetAddressTask(MainActivity.this))
                            .execute(mGoogleLocationClient.getLastLocation());

                }
            }
        }
    };

    /**
     * Connection failure is reported only for click-driven requests; a lost event fails silently.
     */
    GooglePlayServicesClient.OnConnectionFailedListener mGoogleConnectionFailedListener=new GooglePlayServicesClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            if (!isLost) {
                Toast.makeText(MainActivity.this,
                        getResources().getString(R.string.google_locate_fail),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * true for device_lost and false for a single click; selects recordLost versus recordLocation
     * and decides whether toasts are shown.
     */
    private boolean isLost = false;

    /**
     * 判断意图是否可用
     */
    private boolean isIntentAvailable(Intent intent) {
        // true when at least one activity can handle the intent, false when the query returns an
        // empty list.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        return list.size() == 0 ? false : true;
    }
}
