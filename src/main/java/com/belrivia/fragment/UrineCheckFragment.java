/*
 * Displays urine-sensor readings. onCreateView inflates the layout, keeps the hosting
 * ShowInfoActivity and binds the child views; after that the setters push values in. setNumber
 * writes a volume on the measure button, capped according to ShowInfoActivity.CCfactor.
 * setHumidity picks one of fourteen level images, and setTemperature, setVoltage and setDataValue
 * write text fields. A debug block stays hidden unless CapacitorApp.EngineeringModel is set, and
 * setDataValue fills its device fields only in that mode. Each setter returns early while the
 * layout is not yet inflated.
 */
package com.belrivia.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrivia.capachomsafe.ShowInfoActivity;
import com.belrivia.capachomsafe.StaticValues;
import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.R;
import com.wh.util.LogUtils;

public class UrineCheckFragment extends Fragment {

    private View urineLayout;
    private ImageView iv_humidity;
    private TextView tv_temperature;
    private Button btn_measure;
    private Button btn_number;
    public LinearLayout mLineLayDebug;
    private TextView tv_disHum_test;
    private TextView tv_disVol_test;
    private TextView tv_disAddress;
    private TextView tv_disName;
    private TextView tvStaticValue;
    private TextView tv_phoneId;
    private TextView tv_wifi_devSn;
    /**
     * Host activity, cast in onCreateView. setDataValue reads its serial number and phone id
     * fields, and setNumber skips the update while it is null.
     */
    private ShowInfoActivity mActivity;

    private final String TAG = "UrineCheckFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        urineLayout = inflater.inflate(R.layout.urinetest_layout, container, false);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        mActivity = (ShowInfoActivity) getActivity();
        initView();
        return urineLayout;
    }

    private void initView() {
        if (urineLayout == null) {
            return;
        }
        iv_humidity = (ImageView) urineLayout.findViewById(R.id.iv_humidity);
        tv_temperature = (TextView) urineLayout.findViewById(R.id.tv_temperature);
        btn_measure = (Button) urineLayout.findViewById(R.id.btn_measure);
        btn_number = (Button) urineLayout.findViewById(R.id.btn_number);
        mLineLayDebug = (LinearLayout) urineLayout.findViewById(R.id.llay_debug_mode);
        tv_disHum_test = (TextView) urineLayout.findViewById(R.id.tv_disH);
        tv_disVol_test = (TextView) urineLayout.findViewById(R.id.tv_vol);
        tv_disAddress = (TextView) urineLayout.findViewById(R.id.tv_address);
        tv_disName = (TextView) urineLayout.findViewById(R.id.tv_name);
        tvStaticValue = (TextView) urineLayout.findViewById(R.id.tv_StaticValues);
        tv_phoneId = (TextView) urineLayout.findViewById(R.id.tv_phoneId);
        tv_wifi_devSn = (TextView) urineLayout.findViewById(R.id.tv_wifi_devSn);
        // Visibility is decided only here, so a later change to EngineeringModel neither shows nor
        // hides the debug block.
        if (!CapacitorApp.EngineeringModel) {
            mLineLayDebug.setVisibility(View.GONE);
        }
    }

    public void setNumber(int number) {
        Log.d(TAG, "number = " + number);
        if (mActivity == null) {
            return;
        }
        if (urineLayout == null) {
            LogUtils.e(TAG, "urineLayout == null, setNumber is called !");
            return;
        }
        // Cap per factor: 0 and 1 use 120, 2 uses 150, 3 uses 180 and 4 uses 200. Any other factor
        // leaves the button text unchanged. With factor 2, a number of 160 shows the label
        // followed by " 150+ ", while 150 shows the label then "150ml". A number equal to the cap
        // is shown exactly, not as the capped form.
        switch (ShowInfoActivity.CCfactor) {
            case 0:
                if (number > 120) {
                    btn_measure.setText(getResources().getString(R.string.humidity_number) + " 120+ ");
                } else {
                    // No space is inserted between the label and the number, unlike the capped
                    // form, which has leading and trailing spaces.
                    btn_measure.setText(getResources().getString(R.string.humidity_number) + number + "ml");
                }
                break;
            case 1:
                if (number > 120) {
                    btn_measure.setText(getResources().getString(R.string.humidity_number) + " 120+ ");
                } else {
                    btn_measure.setText(getResources().getString(R.string.humidity_number) + number + "ml");
                }
                break;
            case 2:
                if (number > 150) {
                    btn_measure.setText(getResources().getString(R.string.humidity_number) + " 150+ ");
                } else {
                    btn_measure.setText(getResources().getString(R.string.humidity_number) + number + "ml");
                }
                break;
            case 3:
                if (number > 180) {
                    btn_measure.setText(getResources().getString(R.string.humidity_number) + " 180+ ");
                } else {
                    btn_measure.setText(getResources().getString(R.string.humidity_number) + number + "ml");
                }
                break;
            case 4:
                if (number > 200) {
                    btn_measure.setText(getResources().getString(R.string.humidity_number) + " 200+ ");
                } else {
                    btn_measure.setText(getResources().getString(R.string.humidity_number) + number + "ml");
                }
                break;
        }
    }

    /**
     * Writes the raw value to the humidity debug field. In engineering mode it also refreshes the
     * device name, the address, StaticValues.Version and the activity's serial number and phone
     * id, so mActivity must be set by then.
     */
    @SuppressLint("SetTextI18n")
    public void setDataValue(int value) {
        if (urineLayout == null) {
            return;
        }
        tv_disHum_test.setText(Integer.toString(value));
        if (urineLayout != null && CapacitorApp.EngineeringModel) {
            tv_disName.setText(StaticValues.deviceName);
            tv_disAddress.setText(StaticValues.deviceAddress);
            tvStaticValue.setText(Integer.toString(StaticValues.Version));
            tv_wifi_devSn.setText(mActivity.mSerialNumber);
            tv_phoneId.setText(mActivity.mPhoneIdCode);
        }
    }

    /**
     * Shows the raw integer in the voltage debug field with no scaling or unit.
     */
    @SuppressLint("SetTextI18n")
    public void setVoltage(int voltage) {
        if (urineLayout == null) {
            return;
        }
        tv_disVol_test.setText(Integer.toString(voltage));
    }

    /**
     * Checks thresholds from highest to lowest and uses the first one reached. So 77 falls to the
     * 75 image, and 100 or more all share the top image. Values below 5, negatives included, get
     * humidity_0.
     */
    public void setHumidity(int humidity) {
        Log.v(TAG, "urineNumber = " + humidity);
        if (urineLayout == null) {
            LogUtils.e(TAG, "urineLayout == null, setHumidity is called !");
            return;
        }
        if (humidity >= 100) {
            iv_humidity.setImageResource(R.mipmap.humidity_10);
        } else if (humidity >= 90) {
            iv_humidity.setImageResource(R.mipmap.humidity_9);
        } else if (humidity >= 80) {
            iv_humidity.setImageResource(R.mipmap.humidity_8);
        } else if (humidity >= 75) {
            iv_humidity.setImageResource(R.mipmap.humidity_7_5);
        } else if (humidity >= 70) {
            iv_humidity.setImageResource(R.mipmap.humidity_7);
        } else if (humidity >= 60) {
            iv_humidity.setImageResource(R.mipmap.humidity_6);
        } else if (humidity >= 50) {
            iv_humidity.setImageResource(R.mipmap.humidity_5);
        } else if (humidity >= 40) {
            iv_humidity.setImageResource(R.mipmap.humidity_4);
        } else if (humidity >= 30) {
            iv_humidity.setImageResource(R.mipmap.humidity_3);
        } else if (humidity >= 25) {
            iv_humidity.setImageResource(R.mipmap.humidity_2_5);
        } else if (humidity >= 20) {
            iv_humidity.setImageResource(R.mipmap.humidity_2);
        } else if (humidity >= 10) {
            iv_humidity.setImageResource(R.mipmap.humidity_1);
        } else if (humidity >= 5) {
            iv_humidity.setImageResource(R.mipmap.humidity_0_5);
        } else {
            iv_humidity.setImageResource(R.mipmap.humidity_0);
        }
    }

    /**
     * The string is shown as given, with no formatting or unit added.
     */
    public void setTemperature(String temperature) {
        if (urineLayout == null) {
            LogUtils.e(TAG, "urineLayout == null, setTemperature is called !");
            return;
        }
        tv_temperature.setText(temperature);
    }
}
