/*
 * Settings screen that copies device settings from the hosting ShowInfoActivity into switches,
 * buttons, seek bars and selectable rows, then writes each user change back. Every change follows
 * the same path: update the activity's field, pass the value to the matching setter on
 * mActivity.dm, call saveDeviceData, and call sendAdverData. The order of these steps varies
 * between handlers. A few controls work differently. The mode button flips between WIFI and BT and
 * relaunches the app. The help row switches the activity to tab 4. Five quick taps on the version
 * text turn on engineering mode. The host activity must be a ShowInfoActivity, because
 * onCreateView casts to it.
 */
package com.belrivia.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrivia.capachomsafe.ShowInfoActivity;
import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.NetManageActivity;
import com.belrivia.espwifidabt.R;
import com.wh.util.AppUtils;
import com.wh.version.VersionEntry;

/**
 * The fragment is its own click, check-change and seek-bar listener, so each handler dispatches on
 * the view id. Seek bars store an offset from the real value: temperature progress is the value
 * minus 20, and rolling time progress is the value minus 3.
 */
@SuppressLint("NewApi")
public class SettingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	public CheckBox sw_humidity, sw_kick_quilt, sw_wake_up;
	public Button btn_danger_asphyxiation, btn_up_asphyxiation, mBtnWifiSet,mBtnWifiOrBt;
	private SeekBar val_temperature, val_rolling_time;
	private TextView tv_kick, tv_sleep, tv_battery, mTvVersion, mTvModeNote;
	/**
	 * rel_25 to rel_100 select humidity levels 1 to 4. The five rel_code rows select CCfactor
	 * values 0 to 4.
	 */
	private RelativeLayout rel_25, rel_50, rel_75, rel_100,mRelNBcode,mRelScode,mRelMcode,mRelLcode,mRelXLcode,mRelWifiSet;
	/**
	 * iv1_back to iv4_back mark the selected humidity level, and at most one is left visible. The
	 * five code images show which CCfactor is selected.
	 */
	private ImageView iv1_back, iv2_back, iv3_back, iv4_back, mIvNBcode,mIvScode,mIvMcode,mIvLcode,mIvXLcode;
	private View settingLayout;
	/**
	 * Set in onCreateView before initView runs; every handler reads and writes settings through
	 * this reference.
	 */
	private ShowInfoActivity mActivity;
	private LinearLayout mLineLayWifiSet,mLineLayHelp;
    /**
     * Created on the first toast call and reused afterwards.
     */
    private Toast mToast;
    /**
     * 计数数量
     */
    final static  int COUNTS = 5;
    /**
     * 连击时间间隔
     */
    final static long DURATION = 3000;
    /**
     * Holds the uptime timestamps of the last COUNTS taps on the version text. It stays null until
     * the first tap and is set back to null once engineering mode is triggered.
     */
    long[] mHits = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		settingLayout = inflater.inflate(R.layout.setting_layout, container, false);
    	// The cast throws ClassCastException if the fragment is attached to any other activity. It
    	// must come before initView, which reads mActivity throughout.
    	mActivity = (ShowInfoActivity) getActivity();
        initView();
        new VersionEntry(mActivity).checkNewVersion();
        return settingLayout;
    }

    private void initView() {
        rel_25 = (RelativeLayout) settingLayout.findViewById(R.id.rel_humidity_25);
        rel_50 = (RelativeLayout) settingLayout.findViewById(R.id.rel_humidity_50);
        rel_75 = (RelativeLayout) settingLayout.findViewById(R.id.rel_humidity_75);
        rel_100 = (RelativeLayout) settingLayout.findViewById(R.id.rel_humidity_100);
        iv1_back = (ImageView) settingLayout.findViewById(R.id.iv1_back);
        iv2_back = (ImageView) settingLayout.findViewById(R.id.iv2_back);
        iv3_back = (ImageView) settingLayout.findViewById(R.id.iv3_back);
        iv4_back = (ImageView) settingLayout.findViewById(R.id.iv4_back);
        
        btn_danger_asphyxiation = (Button) settingLayout.findViewById(R.id.btn_danger_asphyxiation);
        btn_up_asphyxiation = (Button) settingLayout.findViewById(R.id.btn_up_asphyxiation);
        tv_battery = (TextView) settingLayout.findViewById(R.id.tv_battery);
        tv_kick = (TextView) settingLayout.findViewById(R.id.tv_kick);
        tv_sleep = (TextView) settingLayout.findViewById(R.id.tv_sleep);

        val_temperature = (SeekBar) settingLayout.findViewById(R.id.val_temperature);
        val_rolling_time = (SeekBar) settingLayout.findViewById(R.id.val_rolling_time);
        sw_humidity = (CheckBox) settingLayout.findViewById(R.id.sw_humidity);
        sw_kick_quilt = (CheckBox) settingLayout.findViewById(R.id.sw_kick_quilt);
        sw_wake_up = (CheckBox) settingLayout.findViewById(R.id.sw_wake_up);

        rel_25.setOnClickListener(this);
        rel_50.setOnClickListener(this);
        rel_75.setOnClickListener(this);
        rel_100.setOnClickListener(this);
        btn_up_asphyxiation.setOnClickListener(this);
        btn_danger_asphyxiation.setOnClickListener(this);
        
		val_temperature.setOnSeekBarChangeListener(this);
		val_rolling_time.setOnSeekBarChangeListener(this);

		// A stored value of 1 or 2 counts as on and is drawn as a red button with white text; any
		// other value is drawn as a white button with red text.
		if (mActivity.sw_face_down_sleep == 1 || mActivity.sw_face_down_sleep == 2) {
            btn_danger_asphyxiation.setBackgroundResource(R.drawable.shape_on_red_45);
            btn_danger_asphyxiation.setTextColor(getResources().getColor(R.color.white));

        } else {
            btn_danger_asphyxiation.setBackgroundResource(R.drawable.shape_on_white_45);
            btn_danger_asphyxiation.setTextColor(getResources().getColor(R.color.red));
        }
		if (mActivity.sw_fall_down == 1 || mActivity.sw_fall_down == 2) {
            btn_up_asphyxiation.setBackgroundResource(R.drawable.shape_on_red_45);
            btn_up_asphyxiation.setTextColor(getResources().getColor(R.color.white));
        } else {
            btn_up_asphyxiation.setBackgroundResource(R.drawable.shape_on_white_45);
            btn_up_asphyxiation.setTextColor(getResources().getColor(R.color.red));
        }

		if (mActivity.sw_humidity == 1 || mActivity.sw_humidity == 2) {
			sw_humidity.setChecked(true);
		} else {
			sw_humidity.setChecked(false);
		}
		if (mActivity.sw_kick_quilt == 1 || mActivity.sw_kick_quilt == 2) {
			sw_kick_quilt.setChecked(true);
		} else {
			sw_kick_quilt.setChecked(false);
		}
		if (mActivity.sw_wake_up == 1 || mActivity.sw_wake_up == 2) {
			sw_wake_up.setChecked(true);
		} else {
			sw_wake_up.setChecked(false);
		}
		// 监听在开关初值设好后再挂上，初值不当作用户操作
		sw_humidity.setOnCheckedChangeListener(this);
		sw_kick_quilt.setOnCheckedChangeListener(this);
		sw_wake_up.setOnCheckedChangeListener(this);
		// Levels 1 to 3 show their own marker; any other value, including 4 or 0, shows the fourth
		// marker.
		setHumidityBack(mActivity.val_humidity);
		// The seek bar listeners are already attached here, but onProgressChanged is empty, so
		// setting progress in code stores nothing. For example, a stored temperature of 28 becomes
		// progress 8, and the label adds 20 back to show 28°.
		val_temperature.setProgress(mActivity.val_temperature - 20);
		// A stored rolling time of 5 becomes progress 2.
		val_rolling_time.setProgress(mActivity.val_rolling_time - 3);
		tv_kick.setText(getResources().getString(R.string.text_val_temperature)+"  " + (val_temperature.getProgress() + 20) + "°");
		tv_sleep.setText(getResources().getString(R.string.text_val_rolling_time)+"  " + (val_rolling_time.getProgress() + 3) + getResources().getString(R.string.numbers));
	
		mIvNBcode = (ImageView) settingLayout.findViewById(R.id.iv_nb);
		mIvScode = (ImageView) settingLayout.findViewById(R.id.iv_s);
		mIvMcode = (ImageView) settingLayout.findViewById(R.id.iv_m);
		mIvLcode = (ImageView) settingLayout.findViewById(R.id.iv_l);
		mIvXLcode = (ImageView) settingLayout.findViewById(R.id.iv_xl);
		mRelNBcode = (RelativeLayout) settingLayout.findViewById(R.id.rel_code_nb);
		mRelScode = (RelativeLayout) settingLayout.findViewById(R.id.rel_code_s);
		mRelMcode = (RelativeLayout) settingLayout.findViewById(R.id.rel_code_m);
		mRelLcode = (RelativeLayout) settingLayout.findViewById(R.id.rel_code_l);
		mRelXLcode = (RelativeLayout) settingLayout.findViewById(R.id.rel_code_xl);
		mRelNBcode.setOnClickListener(this);
		mRelScode.setOnClickListener(this);
		mRelMcode.setOnClickListener(this);
		mRelLcode.setOnClickListener(this);
		mRelXLcode.setOnClickListener(this);
		// selectCodeNumber also writes the value back into CCfactor. A value outside 0 to 4 leaves
		// every code image at its layout default.
		selectCodeNumber(mActivity.CCfactor);
	
		mBtnWifiSet = (Button) settingLayout.findViewById(R.id.btn_wifi_setup);
		mBtnWifiSet.setOnClickListener(this);
		mBtnWifiOrBt = (Button) settingLayout.findViewById(R.id.btn_wifi_mode);
		mBtnWifiOrBt.setOnClickListener(this);
		mTvModeNote = (TextView) settingLayout.findViewById(R.id.tv_mode_note);
		mRelWifiSet = (RelativeLayout) settingLayout.findViewById(R.id.relay_wifi_setup);
		// The mode label reflects the current communication flag, and the WIFI setup row is shown
		// only in WIFI mode.
		if (mActivity.isWifiModeCommunication) {
			mTvModeNote.setText("WIFI");
			mRelWifiSet.setVisibility(View.VISIBLE);
			
		}else {
			mTvModeNote.setText("BT");
			mRelWifiSet.setVisibility(View.GONE);
		}
		mLineLayWifiSet = (LinearLayout) settingLayout.findViewById(R.id.llay_wifi_set);
		// Hidden until engineering mode is turned on from the version-text tap handler.
		mLineLayWifiSet.setVisibility(View.GONE);
		mLineLayHelp = (LinearLayout) settingLayout.findViewById(R.id.linelay_help);
		mLineLayHelp.setOnClickListener(this);
		mTvVersion = (TextView) settingLayout.findViewById(R.id.tv_version);
		mTvVersion.setOnClickListener(this);
		mTvVersion.setText(mActivity.versionName);
		
    }

    
    /**
     * Highlights exactly one of the five code images in yellow, resets the other four to white,
     * and stores codeNumber into mActivity.CCfactor. For any value outside 0 to 4 it changes
     * neither the images nor CCfactor.
     */
    private void selectCodeNumber(int codeNumber) {
    	switch (codeNumber) {
		case 0:
			mIvNBcode.setImageResource(R.drawable.shape_on_yellow); 
			mIvScode.setImageResource(R.drawable.shape_on_white_20);
			mIvMcode.setImageResource(R.drawable.shape_on_white_20);
			mIvLcode.setImageResource(R.drawable.shape_on_white_20);
			mIvXLcode.setImageResource(R.drawable.shape_on_white_20);
			mActivity.CCfactor = 0;
			break;
		case 1:
			mIvNBcode.setImageResource(R.drawable.shape_on_white_20);
			mIvScode.setImageResource(R.drawable.shape_on_yellow); 
			mIvMcode.setImageResource(R.drawable.shape_on_white_20);
			mIvLcode.setImageResource(R.drawable.shape_on_white_20);
			mIvXLcode.setImageResource(R.drawable.shape_on_white_20);
			mActivity.CCfactor = 1;
			break;
		case 2:
			mIvNBcode.setImageResource(R.drawable.shape_on_white_20);
			mIvScode.setImageResource(R.drawable.shape_on_white_20);
			mIvMcode.setImageResource(R.drawable.shape_on_yellow); 
			mIvLcode.setImageResource(R.drawable.shape_on_white_20);
			mIvXLcode.setImageResource(R.drawable.shape_on_white_20);
			mActivity.CCfactor = 2;
			break;
		case 3:
			mIvNBcode.setImageResource(R.drawable.shape_on_white_20);
			mIvScode.setImageResource(R.drawable.shape_on_white_20);
			mIvMcode.setImageResource(R.drawable.shape_on_white_20);
			mIvLcode.setImageResource(R.drawable.shape_on_yellow); 
			mIvXLcode.setImageResource(R.drawable.shape_on_white_20);
			mActivity.CCfactor = 3;
			break;
		case 4:
			mIvNBcode.setImageResource(R.drawable.shape_on_white_20);
			mIvScode.setImageResource(R.drawable.shape_on_white_20);
			mIvMcode.setImageResource(R.drawable.shape_on_white_20);
			mIvLcode.setImageResource(R.drawable.shape_on_white_20);
			mIvXLcode.setImageResource(R.drawable.shape_on_yellow); 
			mActivity.CCfactor = 4;
			break;

		default:
			break;
		}
    }
    /**
     * Hides all four markers first, then shows one, so only a single marker stays visible. Values
     * other than 1, 2 or 3 fall to the fourth marker.
     */
    private void setHumidityBack(int val_humidity) {
        clearHumidityBack();
        switch (val_humidity) {
            case 1:
                iv1_back.setVisibility(View.VISIBLE);
                break;
            case 2:
                iv2_back.setVisibility(View.VISIBLE);
                break;
            case 3:
                iv3_back.setVisibility(View.VISIBLE);
                break;
            default:
                iv4_back.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void clearHumidityBack() {
        iv1_back.setVisibility(View.GONE);
        iv2_back.setVisibility(View.GONE);
        iv3_back.setVisibility(View.GONE);
        iv4_back.setVisibility(View.GONE);
    }
	/**
	 * Packs the low 16 bits of n little-endian, with the low byte first. For example, 0x1234 gives
	 * {0x34, 0x12}, and -1 gives {0xFF, 0xFF}. Bits above 16 are dropped.
	 */
	public byte[] intToBytes(int n) {
        byte[] b = new byte[2];

        b[1] = (byte) ((n >> 8) & 0xff);
        b[0] = (byte) (n & 0xff);

        return b;
    }
	 public void setBattery(String strBattery ) {
	    	// tv_battery is null until initView has run, so a call made before the view exists
	    	// does nothing.
	    	if (tv_battery != null) {
	    		tv_battery.setText(strBattery);
			}
	 }
	 
    @Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rel_humidity_25: 
				// setHumidity hides every marker, so the selected marker must be made visible
				// after it returns, not before.
				setHumidity(1);
				iv1_back.setVisibility(View.VISIBLE);
				break;
			case R.id.rel_humidity_50:
				setHumidity(2);
				iv2_back.setVisibility(View.VISIBLE);
				break;
			case R.id.rel_humidity_75:
				setHumidity(3);
				iv3_back.setVisibility(View.VISIBLE);
				break;
			case R.id.rel_humidity_100:
				setHumidity( 4);
				iv4_back.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_danger_asphyxiation:
				// Tapping toggles between off (0) and on (1). A stored 2 counts as on, so a tap
				// writes 0; this handler never writes 2 back. The activity field and dm are
				// updated before sendAdverData is called.
				if (mActivity.sw_face_down_sleep == 1 || mActivity.sw_face_down_sleep == 2) {
	                btn_danger_asphyxiation.setBackgroundResource(R.drawable.shape_on_white_45);
	                btn_danger_asphyxiation.setTextColor(getResources().getColor(R.color.red));
	                mActivity.sw_face_down_sleep = 0;
					mActivity.dm.setsw_face_down_sleep(0);
					mActivity.sendAdverData();
	            	toast(R.string.close);
	            } else {
	                btn_danger_asphyxiation.setBackgroundResource(R.drawable.shape_on_red_45);
	                btn_danger_asphyxiation.setTextColor(getResources().getColor(R.color.white));
					mActivity.sw_face_down_sleep = 1;
					mActivity.dm.setsw_face_down_sleep(1);
					mActivity.sendAdverData();
	            	toast(R.string.open);
	            }
				// Runs after either branch, so the new state is saved whether the switch was
				// turned on or off.
				mActivity.dm.saveDeviceData();
				break;
			case R.id.btn_up_asphyxiation:
				// Same on/off toggle as the face-down button, applied to sw_fall_down.
				if (mActivity.sw_fall_down == 1 || mActivity.sw_fall_down == 2) {
	                btn_up_asphyxiation.setBackgroundResource(R.drawable.shape_on_white_45);
	                btn_up_asphyxiation.setTextColor(getResources().getColor(R.color.red));
					mActivity.sw_fall_down = 0;
					mActivity.dm.setsw_fall_down(0);
					mActivity.sendAdverData();
	            	toast(R.string.close);
	            } else {
	                btn_up_asphyxiation.setBackgroundResource(R.drawable.shape_on_red_45);
	                btn_up_asphyxiation.setTextColor(getResources().getColor(R.color.white));
					mActivity.sw_fall_down = 1;
					mActivity.dm.setsw_fall_down(1);
					mActivity.sendAdverData();
	            	toast(R.string.open);
	            }
				mActivity.dm.saveDeviceData();
				break;

				case R.id.rel_code_nb:
					// selectCodeNumber already sets CCfactor, so the next assignment stores the
					// same value again. Here sendAdverData runs before the value reaches dm and is
					// saved.
					selectCodeNumber(0);
					mActivity.CCfactor = 0;
					mActivity.sendAdverData();
					mActivity.dm.setCodeNumber(mActivity.CCfactor);
					mActivity.dm.saveDeviceData();
					break;
				case R.id.rel_code_s:
					selectCodeNumber(1);
					mActivity.CCfactor = 1;
					mActivity.sendAdverData();
					mActivity.dm.setCodeNumber(mActivity.CCfactor);
					mActivity.dm.saveDeviceData();
					break;
				case R.id.rel_code_m:
					selectCodeNumber(2);
					mActivity.CCfactor = 2;
					mActivity.sendAdverData();
					mActivity.dm.setCodeNumber(mActivity.CCfactor);
					mActivity.dm.saveDeviceData();
					break;
				case R.id.rel_code_l:
					selectCodeNumber(3);
					mActivity.CCfactor = 3;
					mActivity.sendAdverData();
					mActivity.dm.setCodeNumber(mActivity.CCfactor);
					mActivity.dm.saveDeviceData();
					break;
				case R.id.rel_code_xl:
					selectCodeNumber(4);
					mActivity.CCfactor = 4;
					mActivity.sendAdverData();
					mActivity.dm.setCodeNumber(mActivity.CCfactor);
					mActivity.dm.saveDeviceData();
					break;
				case R.id.btn_wifi_setup:
					// Opens NetManageActivity, then calls the activity's stopService.
					Intent intent =new Intent();
					intent.setClass(mActivity, NetManageActivity.class);
					startActivity(intent);
					mActivity.stopService();
					
					break;
				case R.id.btn_wifi_mode:
					// stopService runs before the flag flips. bootMainActivity then saves the flag
					// and relaunches the app, so the restyled button lasts only until the
					// relaunch.
					mActivity.stopService();
					if (mActivity.isWifiModeCommunication) {
						mActivity.isWifiModeCommunication = false;
						mBtnWifiOrBt.setBackgroundResource(R.drawable.shape_on_white_45);
						mBtnWifiOrBt.setTextColor(getResources().getColor(R.color.red));
						
					}else {
						mActivity.isWifiModeCommunication = true;
						mBtnWifiOrBt.setBackgroundResource(R.drawable.shape_on_red_45);
						mBtnWifiOrBt.setTextColor(getResources().getColor(R.color.white));
						
					}
					bootMainActivity();
					break;
				case R.id.linelay_help:
					// Asks the host activity to show tab 4.
					mActivity.setTabSelection(4);
					break;
				case R.id.tv_version:
					if (mHits == null) {
			            mHits = new long[COUNTS];
			        }
			        //将mHits的内容向左移位
			        //比如 一共点击了5下
			        //第一次： mHits = {0,0,0,0,systemTime};
			        //第二次:  mHits = {0,0,0,systemTime,systemTime};
			        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
			        //给数组最后一位赋值
			        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
			        // Triggers when the oldest of the last five taps falls within DURATION of now.
			        // For example, taps at 1000, 1500, 2000, 2500 and 3200 ms give mHits[0] = 1000
			        // ≥ 3200 − 3000 = 200, so the mode turns on. Slots still holding 0 from fewer
			        // than five taps pass only if uptime is under 3000 ms.
			        if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
			            String info = "你在 " + DURATION + " ms，连击 " + mHits.length + " 次了，进入工程模式。";
			            Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
			            // Sets the static flag on CapacitorApp, then clears mHits so a new run of
			            // five taps is needed next time.
			            CapacitorApp.EngineeringModel = true;
			            mHits = null;
			            // The debug row on mUrineCheckFragment can be shown only if that fragment
			            // has been created.
			            if (mActivity.mUrineCheckFragment != null) {
			            	mActivity.mUrineCheckFragment.mLineLayDebug.setVisibility(View.VISIBLE);
			            }
			            mLineLayWifiSet.setVisibility(View.VISIBLE);
			        }
					break;

			default:
				break;
		}
	}
    private void bootMainActivity() {
		// Copies the activity's flag into app and calls saveConfig before AppUtils.relaunchApp, so
		// the mode is persisted before the relaunch is requested.
		if (mActivity.isWifiModeCommunication) {
			mActivity.app.setWifiCommunication(true);
		}else {
			mActivity.app.setWifiCommunication(false);
		}
		mActivity.app.saveConfig();
		AppUtils.relaunchApp();
	}
	/**
	 * Hides all humidity markers, stores the level on the activity as a byte and passes it as an
	 * int to dm. It then calls saveDeviceData and sendAdverData. The caller is responsible for
	 * showing the matching marker afterwards.
	 */
	private void setHumidity( int value) {
		clearHumidityBack();
		mActivity.val_humidity = (byte) value;
		mActivity.dm.setval_humidity(value);
		mActivity.dm.saveDeviceData();
		mActivity.sendAdverData();
    }

	@SuppressLint("ShowToast")
    private void toast(int msgId){
		if(mToast == null){
			mToast =Toast.makeText(getActivity(),msgId, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(msgId);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
    }
    
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.sw_humidity:
				if (isChecked) {
					mActivity.sw_humidity = 1;
					mActivity.dm.setsw_humidity(1);
				} else {
					mActivity.sw_humidity = 0;
					mActivity.dm.setsw_humidity(0);
				}
				mActivity.sendAdverData();
				mActivity.dm.saveDeviceData();
				break;
			case R.id.sw_kick_quilt:
				if (isChecked) {
					mActivity.sw_kick_quilt = 1;
					mActivity.dm.setsw_kick_quilt(1);
				} else {
					mActivity.sw_kick_quilt = 0;
					mActivity.dm.setsw_kick_quilt(0);
				}
				mActivity.sendAdverData();
				mActivity.dm.saveDeviceData();
				break;
			case R.id.sw_wake_up:
				if (isChecked) {
					// Only the wake-up switch also sets isWakeUpAlarmArmed. Turning it off
					// additionally resets sleepNumber to 0.
					mActivity.isWakeUpAlarmArmed = true;
					mActivity.sw_wake_up = 1;
					mActivity.dm.setsw_wake_up(1);
				} else {
					mActivity.isWakeUpAlarmArmed = false;
					mActivity.sw_wake_up = 0;
					mActivity.sleepNumber = 0;
					mActivity.dm.setsw_wake_up(0);
				}
				mActivity.sendAdverData();
				mActivity.dm.saveDeviceData();
				break;
			default:
				break;
		}
	}
	
	@Override  
    public void onProgressChanged(SeekBar seekBar, int progress,  
            boolean fromUser) {  
    }



	@Override  
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch ( seekBar.getId()) {
		case R.id.val_rolling_time:
			int progress_rolling_time = val_rolling_time.getProgress() + 3;
			mActivity.val_rolling_time = (byte)progress_rolling_time;
			mActivity.dm.setval_rolling_time(progress_rolling_time);
			mActivity.dm.saveDeviceData();
			tv_sleep.setText(getResources().getString(R.string.text_val_rolling_time)+":" + progress_rolling_time + getResources().getString(R.string.numbers));
			mActivity.sendAdverData();
			break;
		case R.id.val_temperature:
			int progress_temperature = val_temperature.getProgress() + 20;
			mActivity.val_temperature = (byte) progress_temperature;
			mActivity.dm.setval_temperature(progress_temperature);
			mActivity.dm.saveDeviceData();
			tv_kick.setText(getResources().getString(R.string.text_val_temperature)+":" + progress_temperature + "°");
			mActivity.sendAdverData();
			break;
		default:
			break;
		}
	}

	
}
