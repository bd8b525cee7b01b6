/*
 * Runs the main monitoring screen. It starts either the Wi‑Fi or the Bluetooth service, receives
 * sensor frames from that service by broadcast, decodes them on a background thread and shows
 * humidity, temperature, posture and battery on tab fragments, raising alarm dialogs when needed.
 * The path is: CapDataReceiver stores each frame in mData and sets hasBtData; CapInfoHandle polls
 * every 50 ms, copies the frame into mHandleData, decodes it and posts numbered Messages to
 * mHandler on the main thread, which updates fragments and calls showDialog. The alarm settings
 * live in static fields that sendAdverData packs into an 11-byte broadcast for the service. Those
 * fields and the alarm flags are plain fields shared by the main thread and the worker threads,
 * while errorScan re-checks the alarm flags every 5 s while a dialog is open.
 */
package com.belrivia.capachomsafe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.belrivia.data.DeviceManager;
import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.R;
import com.belrivia.fragment.HelpFragment;
import com.belrivia.fragment.SettingFragment;
import com.belrivia.fragment.SleepTestFragment;
import com.belrivia.fragment.UrineCheckFragment;
import com.belrivia.server.FileUploadUtil;
import com.belrivia.service.BluetoothService;
import com.belrivia.service.DaemoJobService;
import com.belrivia.service.DaemonService;
import com.belrivia.service.WifiService;
import com.wh.tools.CheckUtils;
import com.wh.util.AppUtils;
import com.wh.util.FileUtils;
import com.wh.util.LogUtils;
import com.wh.util.PathUtils;
import com.wh.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收广播:
 * android.intent.action.hsCapData 缓冲区数据广播
 * android.intent.action.hsControlCmdFromShow 控制信息广播
 *
 * 发送广播:
 * android.intent.action.hsControlCmd 控制信息广播
 * android.intent.action.hsWifiAdverData / android.intent.action.hsBluetoothAdverData 广播信息广播
 *
 */
public class ShowInfoActivity extends Activity implements OnClickListener
{
	private static final String TAG = "ShowInfoActivity";

	// 各子功能值的定义
	public static final byte ON = 1;
	/**
	 * The alarm switches below hold these values: mHandler treats both ON (1) and DELAY (2) as
	 * enabled, and the snooze button in showDialog sets a switch to DELAY.
	 */
	public static final byte OFF = 0;
	public static final byte DELAY = 2;
	/**
	 * Selects the table that humidityPercent and humidityAmount use, loaded from DeviceManager in
	 * initView and sent as byte 0 of the adver data; values outside 0–4 give a percentage of 0 and
	 * leave tempV unchanged.
	 */
	public static byte CCfactor = 2;

	/**
	 * These are static so the decoding thread and the main thread read the same values; initView
	 * loads them, and sendAdverData packs them for the service.
	 */
	public static byte sw_humidity; // 湿度报警使能
	/**
	 * Level 1–4 picks the humidity alarm threshold in mHandler (25, 50, 75 or 100 percent); a
	 * stored 0 is replaced by 2 in initView.
	 */
	public static byte val_humidity; // 湿度阈值
	public static byte sw_kick_quilt; // 踢被使能
	/**
	 * The quilt alarm fires when the decoded temperature is below this value.
	 */
	public static byte val_temperature; // 温度阈值
	public static byte sw_wake_up; // 醒来提醒
	/**
	 * Number of large angle changes that counts as waking: in Version 2 it is compared with
	 * sleepNumber per minute window, and in Version 3 it sizes the mRollSystemTime window.
	 */
	public static byte val_rolling_time = 3; // 翻转次数
	public static byte sw_face_down_sleep; // 趴睡提醒
	public static byte sw_fall_down; // 跌落提醒
	/**
	 * Seek bar position; a stored 0 is replaced by 5 in initView.
	 */
	public static byte val_volume = 5; // 声音大小

	// 子线程消息
    final static int CMD_STOP_SERVICE = 1;
    final static int CMD_SEND_DATA = 2;
    final static int CMD_SYSTEM_EXIT = 3;
    final static int CMD_SHOW_TOAST = 4;
	/**
	 * CMD_GET_NAME_ADDR (7) and CMD_GET_WIFI_DEVSN (9) are also posted to mHandler by the decoding
	 * thread, where 7 lands in the case that zeroes the urine fragment and 9 in the case that
	 * relaunches the app; in CapDataReceiver the same values arrive as control commands from the
	 * service.
	 */
	final static int CMD_GET_NAME_ADDR = 7;
	final static int CMD_STOP_ADVER = 8;
	final static int CMD_GET_WIFI_DEVSN = 9;
	/**
	 * Sent as msgType in both stop broadcasts of stopService.
	 */
	final static int CMD_STOP_THREAD = 16;
	final static int CMD_SOFT_REBOOT = 17;

	/**
	 * In Version 3, a wake-up is reported when val_rolling_time angle changes fall within this
	 * many milliseconds.
	 */
	final static long ROLL_DURATION = 60 * 1000; // 一次翻身持续的时间，用于计算翻身次数
	/**
	 * Holds uptime stamps of recent angle changes, oldest at index 0. It is created lazily with
	 * length val_rolling_time, and sendAdverData sets it back to null so a changed count takes
	 * effect.
	 */
	long[] mRollSystemTime = null; // 用于计算翻身次数分钟
	private static final long SCAN_PERIOD = 5 * 1000; // 扫描的最长时间

	private Context mContext;
	/**
	 * Chooses which service is started and stopped and which broadcast action carries the adver
	 * data.
	 */
	public boolean isWifiModeCommunication = false;
	/**
	 * Only filled in Wi‑Fi mode; a CMD_GET_WIFI_DEVSN request is answered only when this is
	 * non-empty.
	 */
	public String mSerialNumber = "";
	public String mPhoneIdCode = "";

	private ComponentName jobService;
	/**
	 * Kept so that stopJob can cancel what startJob scheduled.
	 */
	private JobScheduler scheduler;

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	/**
	 * mData is replaced by each accepted broadcast, while the decoding thread copies it into
	 * mHandleData and decodes that copy. Both are sized by StaticValues.Version in onCreate.
	 */
	private byte[] mData, mHandleData;
	/**
	 * Three axis values from the latest frame, compared against x, y and z for wake-up detection.
	 */
	private byte[] angleData = new byte[] {0,0,0};

	/**
	 * Reference angles for wake-up detection; x equal to 0 means no reference has been taken yet.
	 */
	private int x = 0,y = 0,z = 0;

	/**
	 * True while no alarm dialog is open; showDialog opens a new one only when it is true, so only
	 * one alarm shows at a time.
	 */
	public Boolean isDialog = true;
	/**
	 * The armed flags are set false by the snooze button and back to true by rearmAlarmLater;
	 * showDialog does nothing while its flag is false.
	 */
	public Boolean isHumidityAlarmArmed = true;
	public Boolean isQuiltAlarmArmed = true;
	public Boolean isWakeUpAlarmArmed = true;
	/**
	 * Passed as the enable argument for the wake-up dialog, so that dialog appears only after a
	 * detection path has set this true.
	 */
	public Boolean isWakeUpDetected = false;
	public Boolean isFaceDownAlarmArmed = true;
	public Boolean isFallAlarmArmed = true;
	/**
	 * Incremented by updateNewValue.
	 */
	public int PeeTimes = 0;
	/**
	 * Last result of humidityAmount. It is kept between calls, so an unmatched CCfactor reports
	 * the previous value again.
	 */
	public int tempV;
	/**
	 * Reference capacitance for counting PeeTimes. It starts at 550 and only moves down, when a
	 * reading drops more than 50 below it.
	 */
	public int cNumber = 550;
	public int volumtype = 0;

	/**
	 * Version 2 count of angle changes in the current startSleep window; reset to 0 at the end of
	 * every window.
	 */
	public int sleepNumber = 0;

	/**
	 * Starts at -1 so the first reading passes the 2-second gap check in updateNewValue.
	 */
	protected long preDataTime = -1;

	/**
	 * Monitor that the startSleep thread waits on; the decoding thread notifies it to end a window
	 * early.
	 */
	private Object obj = new Object();
	private String mDeviceName = "";
	private String mDeviceAddress = "";

	public DeviceManager dm;
	CapDataReceiver capDataReceiver;
	public CapacitorApp app;
	/**
	 * When true, back returns to the settings tab instead of opening the exit dialog.
	 */
	private boolean HelpFragmentIsTop = false;

	/**
	 * Current alarm conditions written by mHandler and the decoding thread; errorScan reads them
	 * to decide whether an open dialog still applies.
	 */
	private static boolean hasTempratureAlarm = false;
	private static boolean hasWakeUpAlarm = false;
	private static boolean hasHumidityAlarm = false;
	private static boolean hasPostureAlarm = false;

	private RelativeLayout rel_urine, rel_sleep, rel_setting, rel_volume, rel_back, rel_volume_btn;
	private ImageView iv_urine, iv_sleep, iv_setting;
	private TextView tv_urine, tv_sleep, tv_setting;
	private FragmentManager fragmentManager;
	public UrineCheckFragment mUrineCheckFragment;
	private SleepTestFragment mSleepTestFragment;
	private SettingFragment mSettingFragment;
	private HelpFragment mHelpFragment;
	private MediaPlayer mMediaPlayer;
	private Dialog dialog;
	/**
	 * Created during construction on the main thread, so errorScan runs on the UI thread.
	 */
	private Handler mErrorHandler = new Handler();
	/**
	 * Started once in onCreate and stopped through capHandleThread in onDestroy.
	 */
	private CapInfoHandle capInfoHandle = new CapInfoHandle(); // 解析服务广播来的数据
	/**
	 * Set by CapDataReceiver and cleared by CapInfoHandle before decoding, so each accepted
	 * broadcast is decoded at most once.
	 */
	private boolean hasBtData = false;
	/**
	 * Loop condition for both CapInfoHandle and the startSleep thread; onDestroy clears it.
	 */
	private boolean capHandleThread = true;
	public String versionName = "";
	private SeekBar mSeekbarVolume;
	/**
	 * Watchdog: each decoded frame reposts IntervalTimeMonitor, so message 10 is only sent after
	 * TIMEOUT_PERIOD passes with no frame.
	 */
	private Handler mHandlerTimeOut = new Handler();
	private final long TIMEOUT_PERIOD = 60 * 1000; // 超时判断的时间
	/**
	 * 0 when no alarm dialog is open, otherwise the kind 1–5 passed to showDialog.
	 */
	private static byte curErrorDilag = 0; // 当前的报警信息
	private int displayC = 530;
	/**
	 * Counts consecutive frames whose status byte is not 0, 1 or 3; reset by any good frame.
	 */
	private int errorCount = 0; // 连续收到错误数据的次数

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The application object is read before super.onCreate because the reboot flag decides
		// whether the saved bundle is dropped. Clearing the bundle keeps the framework from
		// restoring old fragments next to the new ones setTabSelection adds.
		app = (CapacitorApp) getApplication();
		if ((savedInstanceState != null) && app.isRebootFlag())
		{ // 去重影代码
            Log.e(TAG,"去除重影");
			app.setRebootFlag(false);
			savedInstanceState = null;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_info);

		Log.d(TAG, "onCreate is called!");

		mContext = this;
		// Mode and phone id are read from the application before any branch that depends on them.
		isWifiModeCommunication = app.isWifiCommunication();
		mPhoneIdCode = app.getPhoneIdCode();

		dm = DeviceManager.getInstance();
		initView();

		versionName = getVersionName();

		// Runtime permission requests only exist from Android M on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			initPermission();
		} else {
			Log.v(TAG, "Build.VERSION.SDK_INT > 6.0");
		}

		// In Bluetooth mode, name and address come from the launching intent. They are stored only
		// when both are non-empty, so a launch without extras leaves the application's stored
		// values untouched.
		if (!isWifiModeCommunication) {
			Intent intent = getIntent();
			mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
			mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
			if (mDeviceName == null) {
				mDeviceName = "";
			}
			if (mDeviceAddress == null) {
				mDeviceAddress = "";
			}
			if (!mDeviceName.equals("") && !mDeviceAddress.equals("")) {
				app.setmDeviceName(mDeviceName);
				app.setmDeviceAddress(mDeviceAddress);
				app.saveConfig();
			}
		}

		// The started service produces the hsCapData broadcasts that this activity consumes.
		if (isWifiModeCommunication) {
			mSerialNumber = app.getmSerialNumber();
			startService(new Intent(ShowInfoActivity.this, WifiService.class));
		} else {
			startService(new Intent(ShowInfoActivity.this, BluetoothService.class));
		}

		capDataReceiver = new CapDataReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.hsCapData");
		intentFilter.addAction("android.intent.action.hsControlCmdFromShow");
		// On API 33 and later, the receiver must be registered with an export flag; older versions
		// restrict senders by permission instead.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(capDataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(capDataReceiver, intentFilter, CapacitorApp.RECEIVER_PERMISSION, null);
		}

		// Buffer size follows the frame format of the protocol version. Any other version leaves
		// both null, and CapDataReceiver then ignores every frame.
		if (StaticValues.Version == 0) {
			mData = new byte[7];
			mHandleData = new byte[7];
		} else if (StaticValues.Version == 1) {
			mData = new byte[8];
			mHandleData = new byte[8];
		} else if (StaticValues.Version == 2) {
			mData = new byte[6+1]; // 1是校验位
			mHandleData = new byte[6+1];
		} else if (StaticValues.Version == 3) {
			mData = new byte[6+1]; // 1是校验位
			mHandleData = new byte[6+1];
		}

		// The urine tab is created before the decoding thread starts, so mUrineCheckFragment is
		// usually set when the first readings arrive.
		setTabSelection(1);
        capInfoHandle.start();
		startSleep();
		app.setmStaticValues(StaticValues.Version);
		// The exit button in onBackPressed stores 1 here instead.
		app.setmAppExitCheck(2);
		app.saveConfig();

        startJob();

		if (isWifiModeCommunication) {
			// wifi 模式提示
			ToastUtils.setMsgColor(Color.RED);
			ToastUtils.showShort("当前Wifi模式");
		} else {
			// 蓝牙模式提示
			ToastUtils.setMsgColor(Color.RED);
			ToastUtils.showShort("当前蓝牙模式");
		}

        // Pushes the settings just loaded by initView to the service.
        sendAdverData();
		uploadLog();
		// First arming of the no-data watchdog.
		mHandlerTimeOut.postDelayed(IntervalTimeMonitor, TIMEOUT_PERIOD);
	}

	private void initView()
    {
		// initView must run after dm is set in onCreate, because it reads saved settings through
		// dm.
		fragmentManager = getFragmentManager();
		mSeekbarVolume = (SeekBar) findViewById(R.id.seekbar_volume);
		rel_volume = (RelativeLayout) findViewById(R.id.rel_volume);
		rel_volume_btn = (RelativeLayout) findViewById(R.id.rel_volume_btn);
		rel_urine = (RelativeLayout) findViewById(R.id.show_info_rel_urine);
		rel_sleep = (RelativeLayout) findViewById(R.id.show_info_rel_sleep);
		rel_setting = (RelativeLayout) findViewById(R.id.show_info_rel_setting);
		iv_urine = (ImageView) findViewById(R.id.show_info_iv_urine);
		iv_sleep = (ImageView) findViewById(R.id.show_info_iv_sleep);
		iv_setting = (ImageView) findViewById(R.id.show_info_iv_setting);
		tv_setting = (TextView) findViewById(R.id.show_info_tv_setting);
		tv_sleep = (TextView) findViewById(R.id.show_info_tv_sleep);
		tv_urine = (TextView) findViewById(R.id.show_info_tv_urine);
		rel_urine.setOnClickListener(this);
		rel_sleep.setOnClickListener(this);
		rel_setting.setOnClickListener(this);
		rel_volume_btn.setOnClickListener(this);

		// 读取保存的设置
		dm.init(mContext);
		sw_humidity = (byte) dm.getsw_humidity();
		sw_kick_quilt = (byte) dm.getsw_kick_quilt();
		sw_wake_up = (byte) dm.getsw_wake_up();
		sw_fall_down = (byte) dm.getsw_fall_down();
		sw_face_down_sleep = (byte) dm.getsw_face_down_sleep();
		val_humidity = (byte) dm.getval_humidity();
		Log.d(TAG, "val_humidity = " + val_humidity);
		if (val_humidity == 0) {
			val_humidity = 2;
		}
		val_volume = (byte) dm.getval_volume();
		if (val_volume == 0) {
			val_volume = 5;
		}
		val_temperature = (byte) dm.getval_temperature();
		val_rolling_time = (byte) dm.getval_rolling_time();

		// The listener is attached after the saved volume is applied, so restoring the position
		// does not resend settings.
		mSeekbarVolume.setProgress(val_volume);
		mSeekbarVolume.setOnSeekBarChangeListener(mSeekBarListener);

		// CCfactor comes from the stored code number, cast to a byte.
		CCfactor = (byte)dm.getCodeNumber();

		rel_back = (RelativeLayout) findViewById(R.id.rlay_back);
		// The back bar stays hidden until the help tab (index 4) is shown.
		rel_back.setVisibility(View.GONE);
		rel_back.setOnClickListener(this);
    }

    private void uploadLog() {
    	// Runs on its own thread because it does network I/O. It uploads every file found
    	// recursively under the belrivia folder of external storage, tagged with the phone id.
    	new Thread() {
			@Override
			public void run() {
				String strDirPath = PathUtils.getExtStoragePath() + "/belrivia";
                List<File> files = FileUtils.listFilesInDir(strDirPath, true);

				String response = null;
				FileUploadUtil fileUploadUtil = new FileUploadUtil();
				String url = CapacitorApp.SERVER_BASE + "/DeviceServer/interface_capacitor/uploadMultiFile.html";
				response = fileUploadUtil.uploadFile(url, files, mPhoneIdCode);

				// A null or empty reply leaves the files in place for the next launch.
				if (response != null && !response.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						String type = jsonObject.getString("type");
						String data = jsonObject.getString("data");
						// getString throws JSONException when a key is missing, so a reply without
						// describe is treated like a parse failure and nothing is deleted.
						jsonObject.getString("describe");
						// The folder is only cleared when the server reports type errorCount with
						// data 0.
						if (type.equals("errorCount") && data.equals("0")) {
							// 所有logcat log都已上传成功，删除目录
                            FileUtils.deleteAllInDir(strDirPath);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						LogUtils.e(TAG, "May be JSONException.");
					}
				}
			}
		}.start();
	}

	private void startJob() {
        jobService = new ComponentName(this, DaemoJobService.class);
        scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Job id 1 with a 30 000 ms value, which buildJobInfo uses as backoff and, below Android
        // N, as the period.
        JobInfo jobInfo = buildJobInfo(1, jobService, 30 * 1000);
        // The cast yields null when the service is unavailable; in that case no job is scheduled
        // and stopJob has nothing to cancel.
        if (scheduler != null) {
            scheduler.schedule(jobInfo);
        }
    }

    public JobInfo buildJobInfo(int id,ComponentName name ,long triggerValue){
        JobInfo jobInfo = null;
        // From Android N on, the period is fixed at 15 minutes and triggerValue only sets the
        // linear backoff (policy 0); below N it is also the period. Persisting the job across
        // reboots requires the RECEIVE_BOOT_COMPLETED permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("jobService", "buildJobInfo: minimum");
            jobInfo = new JobInfo.Builder(id,name).setBackoffCriteria(triggerValue,0)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000) // 最小15分钟
                    .setPersisted(true).build();
        }else {
            Log.d("jobService", "buildJobInfo: periodic");
            jobInfo = new JobInfo.Builder(id,name).setBackoffCriteria(triggerValue,0)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(triggerValue)
                    .setPersisted(true).build();
        }
        return jobInfo;
    }

    private void stopJob() {
        if (scheduler != null) {
            Log.d(TAG, "stopJob is called !");
            // cancelAll removes every job scheduled by this app, not only id 1.
            scheduler.cancelAll();
        }
    }

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void initPermission() {
		String permissions[] = {
				Manifest.permission.ACCESS_COARSE_LOCATION,
		        Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CHANGE_WIFI_STATE,
				Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.WAKE_LOCK,
				Manifest.permission.DISABLE_KEYGUARD,
				Manifest.permission.RECEIVE_BOOT_COMPLETED,
				Manifest.permission.REQUEST_INSTALL_PACKAGES
		};
		//检查是否有对应的权限
		List<String> mPermissionList = new ArrayList<>();
		// Only permissions not yet granted are collected.
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(permission);
			}
		}
		//申请权限
		String[] mPermissions = new String[mPermissionList.size()];
		// No dialog is shown when everything is already granted; request code 123 is matched in
		// onRequestPermissionsResult, which only logs.
		if (!mPermissionList.isEmpty()) {
			ActivityCompat.requestPermissions(this, mPermissionList.toArray(mPermissions), 123);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 123) {
			Log.d(TAG, "onRequestPermissionsResult is fit !");
		}
	}

	/**
	 * Little-endian, low byte first, keeping only the lower 16 bits; for example 258 gives {0x02,
	 * 0x01} and 2 gives {0x02, 0x00}.
	 */
	public byte[] intToBytes(int i) {
        byte[] buf = new byte[2];
        buf[1] = (byte) ((i >> 8) & 0xff);
        buf[0] = (byte) (i & 0xff);
        return buf;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only logs; the extras of a new intent are not read, so device name and address keep the
        // values from onCreate.
        Log.d(TAG, "onNewIntent is called .");
    }

    public void sendAdverData() {
		// Tells the service to stop its current advertisement before the new settings are sent.
		stopAdverData();
		// Layout: [0] CCfactor, [1] sw_humidity, [2..3] val_humidity little-endian, [4]
		// sw_kick_quilt, [5] val_temperature, [6] sw_wake_up, [7] val_rolling_time, [8]
		// sw_face_down_sleep, [9] sw_fall_down, [10] val_volume.
		byte[] advData = new byte[11];
		advData[0] = CCfactor;
		advData[1] = sw_humidity;
		byte[] vhumidity_buf = intToBytes(val_humidity);
		System.arraycopy(vhumidity_buf, 0, advData, 2, vhumidity_buf.length);
		advData[4] = sw_kick_quilt;
		advData[5] = val_temperature;
		advData[6] = sw_wake_up;
		advData[7] = val_rolling_time;
		advData[8] = sw_face_down_sleep;
		advData[9] = sw_fall_down;
		advData[10] = val_volume;

		if (isWifiModeCommunication) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.hsWifiAdverData");
			intent.putExtra("AdverData", advData);
			sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.hsBluetoothAdverData");
			intent.putExtra("AdverData", advData);
			sendBroadcast(intent);
		}

		// The Version 3 window is sized from val_rolling_time, so it is dropped here and rebuilt
		// with the new size on the next angle change.
		if (StaticValues.Version == 3) {
            mRollSystemTime = null;
        }
	}

	private void stopAdverData() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.hsControlCmd");
		intent.putExtra("msgType", CMD_STOP_ADVER);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts CMD_STOP_THREAD on both the control action and the daemon stop action, then stops
	 * the mode's service and DaemonService and cancels the scheduled job.
	 */
	public void stopService() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.hsControlCmd");
		intent.putExtra("msgType", CMD_STOP_THREAD);
		sendBroadcast(intent);

        Intent intent1 = new Intent();
        intent1.setAction("android.intent.action.hsStopDaemon");
        intent1.putExtra("msgType", CMD_STOP_THREAD);
        sendBroadcast(intent1);

		if (isWifiModeCommunication) {
			mContext.stopService(new Intent(mContext,WifiService.class));
			mContext.stopService(new Intent(mContext,DaemonService.class));
		} else {
			mContext.stopService(new Intent(mContext,BluetoothService.class));
			mContext.stopService(new Intent(mContext,DaemonService.class));
		}
		stopJob();
    }

	public void playSound() {
		// The player is created lazily, and again after stopSound or a failure has set it to null.
		if (mMediaPlayer == null) {
			mMediaPlayer = MediaPlayer.create(this, R.raw.song2);
		}
		if (mMediaPlayer.isPlaying()) {
			stopSound();
		}

		try {
			mMediaPlayer.start();
			// On completion, playback restarts and looping is switched on, so the alarm sound
			// repeats until stopSound.
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mMediaPlayer != null) {
						mMediaPlayer.start();
						mMediaPlayer.setLooping(true);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// After any exception the player is dropped, so the next playSound call starts from a
			// new one.
			mMediaPlayer = null;
		}
	}

	public void stopSound() {
		if (null != mMediaPlayer) {
			// The player is released and set to null, so it cannot be reused; playSound makes a
			// new one.
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onClick(View v) {
		// The three tabs select fragments 1–3 and hide the back bar; the volume button toggles the
		// seek bar panel, using volumtype 0 or 1 as the state.
		switch (v.getId()){
		case R.id.show_info_rel_urine:
			setTabSelection(1);
			rel_back.setVisibility(View.GONE);
			break;

		case R.id.show_info_rel_sleep:
			setTabSelection(2);
			rel_back.setVisibility(View.GONE);
			break;

		case R.id.show_info_rel_setting:
			setTabSelection(3);
			rel_back.setVisibility(View.GONE);
			break;

		case R.id.rel_volume_btn:
			if (volumtype == 0) {
				rel_volume.setVisibility(View.VISIBLE);
				volumtype = 1;
			} else{
				rel_volume.setVisibility(View.GONE);
				volumtype = 0;
			}
			break;

		case R.id.rlay_back:
			rel_back.setVisibility(View.GONE);
			setTabSelection(3);
			break;

		default:
			break;
		}
	}

	public void setTabSelection(int index)
	{
		// All tab icons and labels are reset first, and every existing fragment is hidden, so
		// exactly the chosen one is visible after commit.
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (index){
		case 1:
			iv_urine.setImageResource(R.mipmap.tab_btn_tem_selected3x);
			tv_urine.setTextColor(getResources().getColor(R.color.yellow));
			// Each fragment is created and added once, then only shown or hidden, so it keeps its
			// state across tab switches.
			if (mUrineCheckFragment == null) {
				mUrineCheckFragment = new UrineCheckFragment();
				transaction.add(R.id.content, mUrineCheckFragment);
			} else {
				transaction.show(mUrineCheckFragment);
			}
			HelpFragmentIsTop = false;
			break;

		case 2:
			iv_sleep.setImageResource(R.mipmap.tab_btn_sleep_selected3x);
			tv_sleep.setTextColor(getResources().getColor(R.color.yellow));
			if (mSleepTestFragment == null) {
				mSleepTestFragment = new SleepTestFragment();
				transaction.add(R.id.content, mSleepTestFragment);
			} else {
				transaction.show(mSleepTestFragment);
			}
			HelpFragmentIsTop = false;
			break;

		case 3:
			iv_setting.setImageResource(R.mipmap.tab_btn_setup_selected3x);
			tv_setting.setTextColor(getResources().getColor(R.color.yellow));
			if (mSettingFragment == null) {
				mSettingFragment = new SettingFragment();
				transaction.add(R.id.content, mSettingFragment);
			} else {
				transaction.show(mSettingFragment);
			}
			HelpFragmentIsTop = false;
			break;

		// The help page has no tab icon of its own; it shows the back bar, and onBackPressed or
		// the bar returns to the settings tab.
		case 4:
			if (mHelpFragment == null) {
				mHelpFragment = new HelpFragment();
				transaction.add(R.id.content, mHelpFragment);
			} else {
				transaction.show(mHelpFragment);
			}
			rel_back.setVisibility(View.VISIBLE);
			HelpFragmentIsTop = true;
			break;

		// An index outside 1–4 commits a transaction that only hides fragments.
		default:
			break;
		}
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction)
	{
		if (mUrineCheckFragment != null) {
			transaction.hide(mUrineCheckFragment);
		}
		if (mSleepTestFragment != null) {
			transaction.hide(mSleepTestFragment);
		}
		if (mSettingFragment != null) {
			transaction.hide(mSettingFragment);
		}
		if (mHelpFragment != null) {
			transaction.hide(mHelpFragment);
		}
	}

	private void clearSelection()
	{
		iv_urine.setImageResource(R.mipmap.tab_btn_tem_default3x);
		iv_sleep.setImageResource(R.mipmap.tab_btn_sleep_default3x);
		iv_setting.setImageResource(R.mipmap.tab_btn_setup_default3x);
		tv_urine.setTextColor(getResources().getColor(R.color.white));
		tv_sleep.setTextColor(getResources().getColor(R.color.white));
		tv_setting.setTextColor(getResources().getColor(R.color.white));
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			// Raw capacitance (arg1) and the derived value (arg2), shown only in engineering mode.
			case 88:
				if (mUrineCheckFragment != null && CapacitorApp.EngineeringModel) {
					mUrineCheckFragment.setDataValue(msg.arg2);
					mUrineCheckFragment.setVoltage(msg.arg1);
				}
				break;

			case 1:
				// The flag is cleared on each reading and set again only while the threshold is
				// met; for example, with val_humidity 2, a percentage of 50 alarms and 40 does
				// not.
				hasHumidityAlarm = false;
				switch (val_humidity)
				{
				case 1:
					if (msg.arg1 >= 25 && (sw_humidity == 1 || sw_humidity == 2)) {
						hasHumidityAlarm = true;
						showDialog(isHumidityAlarmArmed, 1);
					}
					break;
				case 2:
					if (msg.arg1 >= 50 && (sw_humidity == 1 || sw_humidity == 2)) {
						hasHumidityAlarm = true;
						showDialog(isHumidityAlarmArmed, 1);
					}
					break;
				case 3:
					if (msg.arg1 >= 75 && (sw_humidity == 1 || sw_humidity == 2)) {
						hasHumidityAlarm = true;
						showDialog(isHumidityAlarmArmed, 1);
					}
					break;
				case 4:
					if (msg.arg1 >= 100 && (sw_humidity == 1 || sw_humidity == 2)) {
						hasHumidityAlarm = true;
						showDialog(isHumidityAlarmArmed, 1);
					}
					break;
				// A val_humidity outside 1–4 never alarms.
				default: hasHumidityAlarm = false; break;
				}

				if (mUrineCheckFragment != null) {
					mUrineCheckFragment.setHumidity(msg.arg1);
				}
				break;

			case 5:
				if (mUrineCheckFragment != null) {
					mUrineCheckFragment.setNumber(msg.arg1);
				}
				break;

			case 2:
				double battery = (Double) msg.obj;
				// For example, a Version 2 battery byte of 100 gives 300, and (300 − 210) / 1.1 =
				// 81.8, which truncates to 81%. Values above 100 are capped, but there is no lower
				// cap, so inputs below 210 give a negative percentage.
				int power = (int) ((battery - 210) / 1.1); // 计算电量百分比
				if (power > 100) {
					power = 100;
				}

				if (mSettingFragment != null) {
					mSettingFragment.setBattery(power + "%");
				}

				break;

			case 3:
				float temperature = (Float) msg.obj;
				// The quilt alarm flag is cleared whenever the condition fails, including when the
				// switch is off.
				if (temperature < val_temperature && (sw_kick_quilt == 1 || sw_kick_quilt == 2)) {
					hasTempratureAlarm = true;
					showDialog(isQuiltAlarmArmed, 2);
				}
				else {
					hasTempratureAlarm = false;
				}

				if (mUrineCheckFragment != null) {
					mUrineCheckFragment.setTemperature(String.format("%.1f", temperature));
				}
				break;

			case 4:
				// Posture code 1 triggers the face-down alarm and code 5 the fall alarm; every
				// code is still passed to the sleep fragment.
				if (msg.arg1 == 1 && (sw_face_down_sleep == 1 || sw_face_down_sleep == 2)) {
					showDialog(isFaceDownAlarmArmed, 4);
				}

				if (msg.arg1 == 5 && (sw_fall_down == 1 || sw_fall_down == 2)) {
					showDialog(isFallAlarmArmed, 5);
				}

				if (mSleepTestFragment != null) {
					mSleepTestFragment.setPosture(msg.arg1);
				}
				break;

			case 6:
				if (sw_wake_up == 1 || sw_wake_up == 2) {
					// Passing isWakeUpDetected means the dialog only opens after a detection path
					// has set it true.
					showDialog(isWakeUpDetected, 3);
				}
				break;

			case 7:
                // Sent by the decoding thread for frames with status byte 0, blanking the humidity
                // and amount readings.
                if (mUrineCheckFragment != null) {
				    mUrineCheckFragment.setHumidity(0);
                    mUrineCheckFragment.setNumber(0);
                }
                break;

            case 9:
                // 蓝牙模式读取不到正确的数据,立即重启
                ToastUtils.showShort("Bt read error data, app reboot!");
                LogUtils.e(TAG, "Bt read error data, app reboot!");
                // The reboot flag is stored only in Bluetooth mode, so onCreate drops the saved
                // bundle after the relaunch.
                if (!isWifiModeCommunication) {
                    app.setRebootFlag(true);
                    app.saveConfig();
                }
                stopService();
                AppUtils.relaunchApp();
                break;

			case 10:
                // Repeats every TIMEOUT_PERIOD for as long as no frame is decoded.
                ToastUtils.showLong("超过50秒没有接收到传感器的有效数据，设备是否断开？");
                LogUtils.e(TAG, "超过50秒没有接收到传感器的有效数据，设备是否断开？");
                break;

			default:
				break;
			}
		}
	};

	private OnSeekBarChangeListener mSeekBarListener = new OnSeekBarChangeListener() {
		// The last progress value is cached and only applied when the drag ends, so one drag
		// stores and broadcasts the volume once.
		private int progressValue = 0;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			progressValue = progress;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			val_volume = (byte) progressValue;
			dm.setval_volume(val_volume);
			dm.saveDeviceData();
			sendAdverData();
		}
	};

	// 解析传感器数据：湿度、电量、体温与体位
	public class CapInfoHandle extends Thread {
		private static final String TAG = "CapInfoHandle Thread";
		private int voltage = 0; // 电压值
		private int vol_temp = 0; // 电压值,为避免计算导致出错的临时变量
		private double battery = 0; // 电量
		private int sleepValue = 0;
		private int tempratureValue = 0; // 体温

		@Override
		public void run() {
			Log.d(TAG, "run");
			// Polls every 50 ms. mData is replaced by each broadcast, so only the newest frame is
			// decoded, and frames arriving faster than the poll are skipped.
			while (capHandleThread) {
				if (hasBtData) {
					hasBtData = false;

					// 依据版本号做相应换算
					System.arraycopy(mData, 0, mHandleData, 0, Math.min(mData.length, mHandleData.length));
					// Pushes the no-data watchdog back by a full TIMEOUT_PERIOD on each decoded
					// frame.
					mHandlerTimeOut.removeCallbacks(IntervalTimeMonitor);
					mHandlerTimeOut.postDelayed(IntervalTimeMonitor, TIMEOUT_PERIOD);

					// Per-frame results are reset so nothing carries over from the previous frame.
					voltage = 0;
					vol_temp = 0;
					battery = 0;
					sleepValue = 0;
					tempratureValue = 0;
                    // Byte 0 is a status value accepted as 0, 1 or 3; the eleventh bad frame in a
                    // row posts what 9, which mHandler handles by relaunching the app.
                    if (mHandleData[0] != 0 && mHandleData[0] != 1 && mHandleData[0] != 3) {
                        errorCount++;
                        if (errorCount > 10) {
                            errorCount = 0;
                            LogUtils.e(TAG, "Bt read error data, app reboot!");
                            mHandler.sendEmptyMessage(CMD_GET_WIFI_DEVSN);
                        }
                    } else {
                        errorCount = 0; // 收到正确数据，重新计数
                    }
					// Versions 2 and 3 carry capacitance in bytes 1–2 (little-endian) and battery
					// in byte 3 offset by 200; for example, bytes 0x10 and 0x01 give 272. Versions
					// 0 and 1 use bytes 3–4 for capacitance and bytes 1–2 for battery.
					if (StaticValues.Version == 2 || StaticValues.Version == 3) {
						voltage = (((mHandleData[2] &0xFF)<<8) + (mHandleData[1] &0xFF)); //电容值
                        battery = ((mHandleData[3] &0xFF) + 200); // 电量
                    } else {
						voltage = (((mHandleData[4] &0xFF)<<8) + (mHandleData[3] &0xFF)); //电容值
                        // The 10-bit value is scaled to 0–360; for example, 700 gives 700 / 1024 ×
                        // 360 ≈ 246.1.
                        battery = (((mHandleData[2] &0xFF)<<8) + (mHandleData[1] &0xFF)) /1024.0 * 360; // 电量
                    }
					// The raw capacitance is kept separately because status-0 frames overwrite
					// voltage.
					vol_temp = voltage;

			        // A status-0 frame sends no humidity messages; it only posts what 7, which
			        // blanks the urine readings.
			        if (mHandleData[0] == 0) {
						voltage = 530;
						displayC = voltage;
						Message message = new Message();
						message.what = CMD_GET_NAME_ADDR;
						mHandler.sendMessage(message);
					} else {
						int humidity = 0;
						if (StaticValues.Version == 2 || StaticValues.Version == 3){
							// In Versions 2 and 3, byte 5 is the signed posture byte; in Versions
							// 0 and 1, bytes 5–6 form a little-endian value.
							sleepValue = mHandleData[5];
                        } else {
							sleepValue = (((mHandleData[6] &0xFF)<<8) + (mHandleData[5] &0xFF));
                        }

						// A capacitance of 0 is skipped, leaving humidity at 0.
						if (voltage != 0) {
							// Integer math: 300 gives 24000/300 = 80, minus 30 = 50. Above 480 the
							// quotient drops below 50 and the second formula applies, so 500 gives
							// 101760/500 = 203, minus 192 = 11. Results below 0, such as 1000
							// giving 101 − 192, are clamped to 0.
							int a = 24000 / voltage;
							if (a < 50) {
								a = 101760 / voltage - 192;
							} else {
								a = a - 30;
							}
							if (a < 0) {
								a = 0;
							}
							humidity = a; // 电容值
							updateNewValue(humidity, voltage);
						}

						// Still runs when capacitance is 0, which then reports 0 percent and
						// clears the humidity alarm.
						humidityPercent(humidity);

						Message message = new Message();
						message.what=88;
						message.arg1=vol_temp;
						message.arg2=humidity;
						mHandler.sendMessage(message);

						// Uses the raw capacitance, not the derived value above.
						humidityAmount(voltage);
					}

					// 电量百分比
					Message message = new Message();
					message.what = 2;
					message.obj = battery;
					mHandler.sendMessage(message);

					// 体温与体位
					if (StaticValues.Version == 1) {
						if (sleepValue != 0 || mHandleData[7] != 0) {
							if (sleepValue >= 0 && sleepValue <= 100) {
								Message msg = new Message();
								msg.what = 4;
								msg.arg1 = 1;
								mHandler.sendMessage(msg);
							}

							tempratureValue = mHandleData[7];
							float temp = 23 + (tempratureValue / 2.0f);
							Message message1 = new Message();
							message1.what = 3;
							message1.obj = temp;
							mHandler.sendMessage(message1);
						}
					} else if (StaticValues.Version == 2 || StaticValues.Version == 3) {
						// Temperature is byte 4 halved, so 73 gives 36.5. A frame with temperature
						// byte 23 and posture byte 0 skips wake-up, posture and temperature
						// handling entirely.
						tempratureValue = (mHandleData[4] & 0xFF);
						float temp = tempratureValue / 2.0f;
						byte sleep = mHandleData[5];
						if (tempratureValue != 23 || sleep != 0) {
							// 醒来提醒
							if(sw_wake_up == 1 || sw_wake_up == 2){
								// The first frame only records the reference. After that, a change
								// of more than 50 on any axis counts as a movement and moves the
								// reference to the current angles.
								if(x == 0){
									x = angleData[0];
									y = angleData[1];
									z = angleData[2];
								}else{
									if(Math.abs(angleData[0]-x)>50 || Math.abs(angleData[1]-y)>50 || Math.abs(angleData[2]-z)>50){
                                        // Version 2 counts movements; on reaching the threshold it
                                        // notifies obj, so the startSleep thread ends its window
                                        // at once and reports.
                                        if (StaticValues.Version == 2) {
                                            sleepNumber++;
                                            if (sleepNumber >= val_rolling_time) {
                                                Log.d(TAG, "sleepNumber = " + sleepNumber);
                                                synchronized(obj){
                                                    obj.notify();
                                                }
                                            }
                                        } else if (StaticValues.Version == 3) {
                                            // Version 3 shifts the stamps left and appends the
                                            // newest. Index 0 is non-zero only once the window has
                                            // filled; for example, with val_rolling_time 3,
                                            // movements at 10 s, 40 s and 65 s span 55 s, which is
                                            // within ROLL_DURATION.
                                            if (mRollSystemTime == null) {
                                                mRollSystemTime = new long[val_rolling_time];
                                            }
                                            System.arraycopy(mRollSystemTime, 1, mRollSystemTime, 0,
                                                    mRollSystemTime.length-1);
                                            mRollSystemTime[mRollSystemTime.length-1] = SystemClock.uptimeMillis();
                                            if (Math.abs(mRollSystemTime[mRollSystemTime.length-1] -
                                                    mRollSystemTime[0]) <= ROLL_DURATION && mRollSystemTime[0] != 0) {
												if (isWakeUpAlarmArmed) {
													isWakeUpDetected = true;
													Message msg = new Message();
													msg.what = 6;
													mHandler.sendMessage(msg);
													hasWakeUpAlarm = true;
												}
                                            }
                                        }
										x = angleData[0];
										y = angleData[1];
										z = angleData[2];
									}
								}
							}

							// 体位报警
                            if ((sleep & 0x01) == 1) { // 趴睡
                                Message msg = new Message();
                                msg.what = 4;
                                msg.arg1 = 1;
                                mHandler.sendMessage(msg);
                                hasPostureAlarm = true;
                            } else if (((sleep>>1) & 0x01) == 1) {
                                Message msg = new Message();
                                msg.what = 4;
                                msg.arg1 = 2;
                                mHandler.sendMessage(msg);
                                hasPostureAlarm = false;
                            } else if (((sleep>>2) & 0x01) == 1) {
                                Message msg = new Message();
                                msg.what = 4;
                                msg.arg1 = 3;
                                mHandler.sendMessage(msg);
                                hasPostureAlarm = false;
                            } else if (((sleep>>3) & 0x01) == 1) {
                                Message msg = new Message();
                                msg.what = 4;
                                msg.arg1 = 4;
                                mHandler.sendMessage(msg);
                                hasPostureAlarm = false;
                            } else if (((sleep>>4) & 0x01) == 1) { // 跌落
                                Message msg = new Message();
                                msg.what = 4;
                                msg.arg1 = 5;
                                mHandler.sendMessage(msg);
                                hasPostureAlarm = true;
                            } else if (((sleep>>5) & 0x01) == 1) {
                                hasPostureAlarm = true;
                            } else {
                                hasPostureAlarm = false;
                            }

							// The temperature message is sent whenever the skip check above has
							// passed.
							Message message1 = new Message();
							message1.what = 3;
							message1.obj = temp;
							mHandler.sendMessage(message1);
						}
					}
				}

				try {
					// Sets the polling rate and keeps the loop from spinning while no frame is
					// pending.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 两次数据间隔超过2秒且电容值下降超过50时，计一次尿湿
	private void updateNewValue(int value, int cNumber) {
		// At most one check per 2 s. For example, from a reference of 550, readings of 520, then
		// 480, then 470 count once (at 480), and the reference becomes 480.
		long now = System.currentTimeMillis();
		if (now - preDataTime > 2000) {
			preDataTime = now;
			if (this.cNumber - cNumber > 50) {
				this.cNumber = cNumber;
				PeeTimes++;
			}
		}
	}

	// 按CCfactor对应的阈值表把电容值换算为湿度百分比
	private void humidityPercent(int data) {
		// Only CCfactor 0–4 have tables; any other value leaves threshold null and reports 0
		// percent.
		int[] threshold;
		if (CCfactor == 0 || CCfactor == 1) {
			threshold = new int[] {12,24,30,42,66,90,110,130,140,160,200,240};
		} else if (CCfactor == 2) {
			threshold = new int[] {16,32,40,50,70,90,118,146,160,184,232,280};
		} else if (CCfactor == 3) {
			threshold = new int[] {20,40,50,60,80,100,132,164,180,204,252,300};
		} else if (CCfactor == 4) {
			threshold = new int[] {24,48,60,68,88,118,149,196,230,259,339,480};
		} else {
			threshold = null;
		}
		int[] percent = {10,20,25,30,40,50,60,70,75,80,90,100};

		int value = 0;
		if (threshold != null) {
			// Scans from the top so the highest threshold not above data wins; with CCfactor 2 and
			// data 75, threshold 70 at index 4 matches, giving 40 percent. Data below the first
			// threshold gives 0.
			for (int i = threshold.length - 1; i >= 0; i--) {
				if (data >= threshold[i]) {
					value = percent[i];
					break;
				}
			}
		}

		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = value;
		msg.arg2 = data;
		mHandler.sendMessage(msg);
	}

	/**
	 * Piecewise linear interpolation from capacitance to an amount, with each segment's slope
	 * scaled by 1000 for integer math. Only CCfactor 0–4 have tables.
	 */
	private void humidityAmount(int data)  {
		if (CCfactor == 0) {
			int[] humidity = {10,20,25,30,40,50,60,70,75,80,90,100,120};
			int[] capacitance = {498,440,396,332,250,200,171,150,141,126,104,89,65};
			int[] n = new int[humidity.length - 1];
			for (int i = 0; i < n.length; i++) {
				// For CCfactor 0, data 300 falls in the 332–250 segment: n = (40 − 30) × 1000 / 82
				// = 121, so tempV = 30 + 121 × 32 / 1000 = 33.
				n[i] = (humidity[i + 1] - humidity[i]) * 1000 / (capacitance[i] - capacitance[i + 1]);
			}

			// Above the first capacitance the result is 0, and below the last it is the last
			// humidity plus 10, which is 130 here. A value exactly on a boundary matches the lower
			// segment index first.
			if (data > capacitance[0]) {
				tempV = 0;
			} else if (data >= capacitance[capacitance.length - 1]) {
				for (int i = 0; i < n.length; i++) {
					if (data <= capacitance[i] && data >= capacitance[i + 1]) {

						tempV = humidity[i] + n[i] * (capacitance[i] - data) / 1000;
						break;
					}
				}
			} else {
				tempV = humidity[humidity.length - 1] + 10;
			}
		} else if (CCfactor == 1) {
			// Same interpolation with its own table; below 65 the result is 130.
			int[] humidity = {12,24,30,36,48,60,70,80,85,90,100,110,120};
			int[] capacitance = {498,440,396,332,250,200,171,150,141,126,104,89,65};
			int[] n = new int[humidity.length - 1];
			for (int i = 0; i < n.length; i++) {
				n[i] = (humidity[i + 1] - humidity[i]) * 1000 / (capacitance[i] - capacitance[i + 1]);
			}

			if (data > capacitance[0]) {
				tempV = 0;
			} else if (data >= capacitance[capacitance.length - 1]) {
				for (int i = 0; i < n.length; i++) {
					if (data <= capacitance[i] && data >= capacitance[i + 1]) {
						tempV = humidity[i] + n[i] * (capacitance[i] - data) / 1000;
						break;
					}
				}
			} else {
				tempV = humidity[humidity.length - 1] + 10;
			}
		} else if (CCfactor == 2) {
			// Same interpolation; above 488 the result is 0, and below 55 it is 160.
			int[] humidity = {14,28,35,42,56,70,82,94,100,105,120,130,150};
			int[] capacitance = {488,385,340,300,240,200,162,136,126,112,91,77,55};
			int[] n = new int[humidity.length - 1];
			for (int i = 0; i < n.length; i++) {
				n[i] = (humidity[i + 1] - humidity[i]) * 1000 / (capacitance[i] - capacitance[i + 1]);
			}

			if (data > capacitance[0]) {
				tempV = 0;
			} else if (data >= capacitance[capacitance.length - 1]) {
				for (int i = 0; i < n.length; i++) {
					if (data <= capacitance[i] && data >= capacitance[i + 1]) {
						tempV = humidity[i] + n[i] * (capacitance[i] - data) / 1000;
						break;
					}
				}
			} else {
				tempV = humidity[humidity.length - 1] + 10;
			}
		} else if (CCfactor == 3) {
			// Same interpolation; above 480 the result is 0, and below 50 it is 190.
			int[] humidity = {18,36,45,52,66,80,96,112,120,126,138,150,180};
			int[] capacitance = {480,340,300,265,218,184,148,124,114,102,85,72,50};
			int[] n = new int[humidity.length - 1];
			for (int i = 0; i < n.length; i++) {
				n[i] = (humidity[i + 1] - humidity[i]) * 1000 / (capacitance[i] - capacitance[i + 1]);
			}

			if (data > capacitance[0]) {
				tempV = 0;
			} else if (data >= capacitance[capacitance.length - 1]) {
				for (int i = 0; i < n.length; i++) {
					if (data <= capacitance[i] && data >= capacitance[i + 1]) {
						tempV = humidity[i] + n[i] * (capacitance[i] - data) / 1000;
						break;
					}
				}
			} else {
				tempV = humidity[humidity.length - 1] + 10;
			}
		} else if (CCfactor == 4) {
			// Same interpolation; above 440 the result is 0, and below 35 it is 210.
			int[] humidity = {20,40,50,58,74,90,106,122,130,140,160,180,200};
			int[] capacitance = {440,306,265,244,203,162,134,106,92,83,65,47,35};
			int[] n = new int[humidity.length - 1];
			for (int i = 0; i < n.length; i++) {
				n[i] = (humidity[i + 1] - humidity[i]) * 1000 / (capacitance[i] - capacitance[i + 1]);
			}

			if (data > capacitance[0]) {
				tempV = 0;
			} else if (data >= capacitance[capacitance.length - 1]) {
				for (int i = 0; i < n.length; i++) {
					if (data <= capacitance[i] && data >= capacitance[i + 1]) {
						tempV = humidity[i] + n[i] * (capacitance[i] - data) / 1000;
						break;
					}
				}
			} else {
				tempV = humidity[humidity.length - 1] + 10;
			}
		}

		// Sent even when CCfactor matched no table, repeating the previous tempV.
		Message msg = new Message();
		msg.what = 5;
		msg.arg1 = tempV;
		mHandler.sendMessage(msg);
	}

    // 蓝牙数据接收
	private class CapDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.hsCapData")) {
				Log.d(TAG, "Receive btCapData Broadcast,  mData is " + Arrays.toString(mData));

				byte[] data = intent.getByteArrayExtra("data");
				byte[] angle = intent.getByteArrayExtra("angle");
				// A frame is accepted only if it is non-empty, at most one byte longer than the
				// version buffer, and comes with at least three angle bytes; with the 7-byte
				// buffers, data of up to 8 bytes passes.
				if (data == null || angle == null || mHandleData == null
						|| data.length < 1 || data.length - 1 > mHandleData.length
						|| angle.length < 3) {
					Log.w(TAG, "Ignore hsCapData Broadcast with invalid data");
					return;
				}
				// The arrays are replaced, not copied into; CapInfoHandle copies mData into its
				// own buffer before decoding.
				mData = data;
				angleData = angle;
                hasBtData = true;
			} else if (intent.getAction().equals("android.intent.action.hsControlCmdFromShow")) {
				// Control requests from the service, with -1 as the default when msgType is
				// missing.
				int msgType = intent.getIntExtra("msgType", -1);
				switch (msgType) {
				case CMD_GET_NAME_ADDR:
					// The Bluetooth name and address are answered only when both are set.
					if (!mDeviceAddress.equals("") && !mDeviceName.equals("")) {
						Intent intent1 = new Intent();
						intent1.setAction("android.intent.action.hsBluetoothAdr");
						intent1.putExtra("DevName", mDeviceName);
						intent1.putExtra("DevAddress", mDeviceAddress);
						sendBroadcast(intent1);
					}
					break;

				case CMD_GET_WIFI_DEVSN:
					if (!mSerialNumber.equals("")) {
						Intent intent1 = new Intent();
						intent1.setAction("android.intent.action.hsWifiAdr");
						intent1.putExtra("DevName", mDeviceName);
						intent1.putExtra("DevAddress", mDeviceAddress);
						intent1.putExtra("SerialNumber",  mSerialNumber);
						intent1.putExtra("PhoneIdCode",  mPhoneIdCode);
						sendBroadcast(intent1);
					}
					break;

				// In Bluetooth mode the device and reboot flag are stored first, so the relaunched
				// activity drops its saved bundle; then all services stop and the app restarts.
				case CMD_SOFT_REBOOT:
					LogUtils.e(TAG, "Bt scan error, app reboot!");
					if (!isWifiModeCommunication) {
						app.setRebootFlag(true);
						app.setmDeviceName(mDeviceName);
						app.setmDeviceAddress(mDeviceAddress);
						app.saveConfig();
					}
					stopService();
					AppUtils.relaunchApp();
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		// The home button behaves like back, including the help-page shortcut and the exit dialog.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Ends both polling loops and cancels both timers before the receiver is unregistered,
		// then exits the whole app.
		capHandleThread = false;
		mHandlerTimeOut.removeCallbacks(IntervalTimeMonitor);
		mErrorHandler.removeCallbacks(errorScan);
		unregisterReceiver(capDataReceiver);
		super.onDestroy();
		AppUtils.exitApp();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	Runnable IntervalTimeMonitor = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself, so while no frames arrive message 10 is sent every
			// TIMEOUT_PERIOD.
			mHandlerTimeOut.removeCallbacks(IntervalTimeMonitor);
            mHandler.sendEmptyMessage(10);
			mHandlerTimeOut.postDelayed(IntervalTimeMonitor, TIMEOUT_PERIOD);
		}
	};

	public void startSleep(){
		new Thread(){
			public void run() {
				// Each window lasts up to 60 s, or ends early when the decoding thread notifies
				// obj. At the end, a count at or above val_rolling_time reports a wake-up if that
				// alarm is armed, and the count then restarts. In the shown code sleepNumber only
				// grows in Version 2.
				while (capHandleThread) {
					synchronized(obj){
						try {
							obj.wait(60000); // 60s后自动唤醒
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if(sleepNumber >= val_rolling_time){
                        if(isWakeUpAlarmArmed)
						{
							isWakeUpDetected = true;
							Message message = new Message();
                            message.what = 6;
                            mHandler.sendMessage(message);
                            hasWakeUpAlarm = true;
						}
					} else{
						LogUtils.e(TAG, "wake up ?");
					}
					sleepNumber = 0;
				}
			}
		}.start();
	}

	/**
	 * Sleeps on a new thread, then re-arms the alarm kind 1–5 used by showDialog; the DELAY switch
	 * value set by the snooze button stays as it is.
	 */
	private void rearmAlarmLater(final int number,final int delayMillis) {
		new Thread(){
			public void run() {
				try {
					sleep(delayMillis);
					switch(number){
						case 1: isHumidityAlarmArmed = true; break;
						case 2: isQuiltAlarmArmed = true; break;
						case 3: isWakeUpAlarmArmed = true;break;
						case 4: isFaceDownAlarmArmed = true; break;
						case 5: isFallAlarmArmed = true; break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	// 不再提醒,关闭本类提醒信息
	private void errorDialogSetSwStatus(int number) {
		// Used by the OK button and the back key to turn an alarm kind off and persist 0 in dm.
		// For kinds 1–3, when the settings fragment exists only its switch is unchecked and the
		// static field is left alone. For kinds 4–5 the static is cleared directly, and the
		// fragment button is restyled and settings resent only when that fragment exists.
		if (number == 1) {
			if (mSettingFragment != null) {
				mSettingFragment.sw_humidity.setChecked(false);
			} else {
				sw_humidity = 0;
			}
			dm.setsw_humidity(0);
		} else if (number == 2) {
			if (mSettingFragment != null) {
				mSettingFragment.sw_kick_quilt.setChecked(false);
			} else {
				sw_kick_quilt = 0;
			}
			dm.setsw_kick_quilt(0);
		} else if (number == 3) {
			if (mSettingFragment != null) {
				mSettingFragment.sw_wake_up.setChecked(false);
			} else {
				sw_wake_up = 0;
			}
			dm.setsw_wake_up(0);
		} else if (number == 4) {
			sw_face_down_sleep = 0;
			dm.setsw_face_down_sleep(0);
			if (mSettingFragment != null) {
				mSettingFragment.btn_danger_asphyxiation.setBackgroundResource(R.drawable.shape_on_white_45);
				mSettingFragment.btn_danger_asphyxiation.setTextColor(getResources().getColor(R.color.red));
				sendAdverData();
			}
		} else if (number == 5) {
			sw_fall_down = 0;
			dm.setsw_fall_down(0);
			if (mSettingFragment != null) {
				mSettingFragment.btn_up_asphyxiation.setBackgroundResource(R.drawable.shape_on_white_45);
				mSettingFragment.btn_up_asphyxiation.setTextColor(getResources().getColor(R.color.red));
				sendAdverData();
			}
		}
		dm.saveDeviceData();
	}

	public void showDialog(boolean enable, final int number) {
		// Opens nothing while another alarm dialog is up or this kind is disarmed. Opening starts
		// the looping sound and the 5-second errorScan polling.
		if (isDialog) {
			if (enable) {
				playSound();
				isDialog = false;
				dialog = new Dialog(this, R.style.popupDialog);
				dialog.setContentView(R.layout.dialog_verson_ok);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back behaves like OK: it dismisses the dialog and turns this alarm kind
						// off.
						if ((keyCode == KeyEvent.KEYCODE_BACK) && !isDialog) {
							dialog.dismiss();
							isDialog = true;
							stopSound();
							errorDialogSetSwStatus(number);
							return true;
						} else {
							return false;
						}
					}
				});

				TextView tv_name = (TextView) dialog.findViewById(R.id.tv_name);
				Button bt_btn_ok = (Button) dialog.findViewById(R.id.ok_btn_ok);
				Button bt_btn_time = (Button) dialog.findViewById(R.id.ok_btn_time);
				switch (number)
				{
				case 1:
					tv_name.setText(R.string.reminding_of_urine_wet);
					curErrorDilag = 1;
					break;

				case 2:
					tv_name.setText(R.string.reminding_the_quilt);
					curErrorDilag = 2;
					break;

				case 3:
					tv_name.setText(R.string.wake_up_to_remind);
					curErrorDilag = 3;
					break;

				case 4:
					tv_name.setText(R.string.the_danger_of_sleeping_and_asphyxiation);
					curErrorDilag = 4;
					break;

				case 5:
					tv_name.setText(R.string.get_up_and_fall_in_danger);
					curErrorDilag = 5;
					break;

				default:
					break;
				}
				mErrorHandler.postDelayed(errorScan, 5000);

				bt_btn_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Turns the alarm kind off; the wake-up flag is cleared only here, so a
						// wake-up dialog stays open until the user answers it.
						dialog.dismiss();
						isDialog = true;
						stopSound();
						curErrorDilag = 0;
						errorDialogSetSwStatus(number);
						if (hasWakeUpAlarm) {
							hasWakeUpAlarm = false;
						}
					}
				});

				bt_btn_time.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						isDialog = true;
						stopSound();
						curErrorDilag = 0;

						// Snooze: disarm for 2 minutes (5 minutes for the quilt alarm), set the
						// switch to DELAY and resend the settings.
						if (number == 1) {
							isHumidityAlarmArmed = false;
							rearmAlarmLater(number, 120000);
							sw_humidity = 2;
						} else if (number == 2) {
							isQuiltAlarmArmed = false;
							rearmAlarmLater(number, 300000);
							sw_kick_quilt = 2;
						} else if (number == 3) {
							isWakeUpAlarmArmed = false;
							rearmAlarmLater(number, 120000);
							sw_wake_up = 2;
						} else if (number == 4) {
							isFaceDownAlarmArmed = false;
							rearmAlarmLater(number, 120000);
							sw_face_down_sleep = 2;
						} else if (number == 5) {
							isFallAlarmArmed = false;
							rearmAlarmLater(number, 120000);
							sw_fall_down = 2;
						}
						sendAdverData();
					}
				});
			}
		}
	}

	Runnable errorScan = new Runnable() {
		@Override
		public void run() {
			// Removes any pending copy first, so at most one scan is queued.
			mErrorHandler.removeCallbacks(errorScan);
			boolean hasInterval = true;
			try {
                // Each check closes the dialog when the condition behind its own kind has cleared;
                // closeDialog does nothing once no dialog is open.
                if (!hasHumidityAlarm && curErrorDilag == 1) {
                    closeDialog();
                }

				if (!hasTempratureAlarm && curErrorDilag == 2) {
					closeDialog();
				}

                if (!hasWakeUpAlarm && curErrorDilag == 3) {
                    closeDialog();
                }

                if (!hasPostureAlarm && (curErrorDilag == 4 || curErrorDilag == 5)) {
                    closeDialog();
                }

				// Polling stops only when no alarm condition is left; otherwise it repeats every 5
				// s.
				if (!hasHumidityAlarm && !hasPostureAlarm && !hasTempratureAlarm && !hasWakeUpAlarm) {
					closeDialog();
					hasInterval = false;
				} else {
				    Log.d(TAG, "Have alarm message exist !");
                    Log.d(TAG, "hasHumidityAlarm=" + hasHumidityAlarm +
                            ", hasPostureAlarm=" + hasPostureAlarm + ", hasTempratureAlarm=" +
                            hasTempratureAlarm + ", hasWakeUpAlarm=" + hasWakeUpAlarm);
				}
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (hasInterval)
				mErrorHandler.postDelayed(errorScan, 5000);
		};
	};

	public void closeDialog() {
		// Only acts while a dialog is open, and resets curErrorDilag so errorScan stops matching
		// it.
		if (!isDialog) {
			if (dialog != null) {
				dialog.dismiss();
				isDialog = true;
				stopSound();
			}
			curErrorDilag = 0;
		}
	}

	@Override
	public void onBackPressed() {
		// From the help page, back returns to the settings tab instead of offering to exit.
		if (HelpFragmentIsTop) {
			HelpFragmentIsTop = false;
			setTabSelection(3);
			rel_back.setVisibility(View.GONE);
		} else {
			// 创建退出对话框
			final Dialog isExitDialog = new Dialog(this, R.style.popupDialog);
			// 设置对话框布局文件
			isExitDialog.setContentView(R.layout.dialog_close_app);
			// 设置点击对话框其他区域不会被取消
			isExitDialog.setCanceledOnTouchOutside(false);
			// The dialog can only be left through its two buttons.
			isExitDialog.setCancelable(false); // 设置点击返回键不能取消
			// 显示对话框
			isExitDialog.show();

			Button btn_btn_exit = (Button) isExitDialog.findViewById(R.id.btn_close_app);
			Button btn_btn_back = (Button) isExitDialog.findViewById(R.id.btn_back);

			btn_btn_exit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					isExitDialog.dismiss();
					// Exit check 1 is stored so the next launch can tell this exit apart from the
					// value 2 written in onCreate.
					stopService();
					app.setmAppExitCheck(1);
					app.saveConfig();

					// 守护服务停下前在后台线程等待，不卡住界面
					new Thread() {
						public void run() {
							// The stop broadcasts and service stops are repeated every 100 ms
							// until the daemon no longer runs; then onDestroy is called on the UI
							// thread, which exits the app.
							while (CheckUtils.isServiceWork(mContext, "com.belrivia.service.DaemonService")) {
								try {
									Thread.sleep(100);
									stopService();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							runOnUiThread(new Runnable() {
								public void run() {
									ShowInfoActivity.this.onDestroy();
								}
							});
						}
					}.start();
				}
			});

			btn_btn_back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					isExitDialog.dismiss();
				}
			});
		}
	}

	private String getVersionName() {
		// 获取packagemanager的实例
		PackageManager packageManager = mContext.getPackageManager();
		// 获取当前应用的包信息
		PackageInfo packInfo = null;
		try {
			// Returns an empty string when the package cannot be found.
			packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
		return packInfo.versionName;
	}

	private void wakeUpPower() {
	}
}
