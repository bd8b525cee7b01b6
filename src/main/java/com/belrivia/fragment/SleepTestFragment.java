/*
 * Shows a sleep-posture screen. onCreateView inflates the layout and caches its views, and callers
 * then push a posture code through setPosture. Each call first resets the four posture slots to
 * their default images and labels, then sets the large posture image and its caption, and
 * highlights at most one slot. Every update method relies on the cached view fields, so setPosture
 * does nothing until onCreateView has run.
 */
package com.belrivia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrivia.espwifidabt.R;
import com.wh.util.LogUtils;

public class SleepTestFragment extends Fragment {


    private ImageView iv_posture1;//仰卧
    private TextView tv_posture1;//仰卧
    private ImageView iv_posture2;//左侧
    private TextView tv_posture2;//左侧
    private ImageView iv_posture3;//右侧
    private TextView tv_posture3;//右侧
    private ImageView iv_posture4;//俯卧
    private TextView tv_posture4;//俯卧
    private ImageView iv_posture;//姿势
    private TextView tv_pituring;//姿势文字

    /**
     * Root view from onCreateView. It is null before inflation, and each public update checks it
     * before touching child views.
     */
    private View sleepLayout;

    private final String TAG = "SleepTestFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        sleepLayout = inflater.inflate(R.layout.sleeptest_layout, container, false);
        initView();
        return sleepLayout;
    }

    /**
     * Looks up all ten posture views from the inflated root. It must run after inflation;
     * otherwise it logs and leaves the fields null.
     */
    private void initView() {
        if (sleepLayout == null) {
            LogUtils.e(TAG, "sleepLayout == null，initView is called !");
            return;
        }
        iv_posture = sleepLayout.findViewById(R.id.iv_posture);
        tv_pituring = sleepLayout.findViewById(R.id.tv_pituring);
        iv_posture1 = sleepLayout.findViewById(R.id.iv_posture1);
        iv_posture2 = sleepLayout.findViewById(R.id.iv_posture2);
        iv_posture3 = sleepLayout.findViewById(R.id.iv_posture3);
        iv_posture4 = sleepLayout.findViewById(R.id.iv_posture4);
        tv_posture1 = sleepLayout.findViewById(R.id.tv_posture1);
        tv_posture2 = sleepLayout.findViewById(R.id.tv_posture2);
        tv_posture3 = sleepLayout.findViewById(R.id.tv_posture3);
        tv_posture4 = sleepLayout.findViewById(R.id.tv_posture4);
    }

    /**
     * Maps a posture code to the main image, the caption and one highlighted slot: 1 marks slot 4,
     * 2 marks slot 3, 3 marks slot 1 and 4 marks slot 2. Code 5 changes only the main image and
     * caption. Any other value just resets the slots and leaves the main image and caption as they
     * were. For example, setPosture(2) restores all slots, then gives slot 3 the shared highlight
     * image and the baby_setting text.
     */
    public void setPosture(int posture) {
        if (sleepLayout == null) {
            LogUtils.e(TAG, "sleepLayout == null, setPosture is called !");
            return;
        }
        // Reset first so that a slot highlighted by an earlier call does not stay marked.
        clearView();
        switch (posture) {
            case 1:
                iv_posture.setImageResource(R.mipmap.img_message_4copy3x);
                tv_pituring.setText(R.string.baby_be_prostrate);
                iv_posture4.setImageResource(R.mipmap.img_message_53x);
                tv_posture4.setText(R.string.baby_setting);
                break;
            case 2:
                iv_posture.setImageResource(R.mipmap.img_message_3copy3x);
                tv_pituring.setText(R.string.baby_right_lie);
                iv_posture3.setImageResource(R.mipmap.img_message_53x);
                tv_posture3.setText(R.string.baby_setting);
                break;
            case 3:
                iv_posture.setImageResource(R.mipmap.img_message_1copy3x);
                tv_pituring.setText(R.string.baby_lie);
                iv_posture1.setImageResource(R.mipmap.img_message_53x);
                tv_posture1.setText(R.string.baby_setting);
                break;
            case 4:
                iv_posture.setImageResource(R.mipmap.img_message_2copy3x);
                tv_pituring.setText(R.string.baby_left_lie);
                iv_posture2.setImageResource(R.mipmap.img_message_53x);
                tv_posture2.setText(R.string.baby_setting);
                break;
            case 5:
                iv_posture.setImageResource(R.mipmap.img_message_5copy3x);
                tv_pituring.setText(R.string.baby_setting);
                break;
        }
    }

    /**
     * Restores each of the four slots to its own default image and label. It does not touch the
     * main posture image or caption.
     */
    private void clearView() {
        // Re-runs the lookup if the slot views were never bound while the layout already exists.
        if (iv_posture1 == null || iv_posture2 == null || tv_posture1 == null) {
            initView();
        }
        if (sleepLayout == null) {
            LogUtils.e(TAG, "sleepLayout == null，clearView is called !");
            return;
        }
        iv_posture1.setImageResource(R.mipmap.img_message_13x);//仰卧
        iv_posture2.setImageResource(R.mipmap.img_message_23x);//左侧
        iv_posture3.setImageResource(R.mipmap.img_message_33x);//右侧
        iv_posture4.setImageResource(R.mipmap.img_message_43x);//趴睡
        tv_posture1.setText(R.string.baby_lie);
        tv_posture2.setText(R.string.baby_left_lie);
        tv_posture3.setText(R.string.baby_right_lie);
        tv_posture4.setText(R.string.baby_be_prostrate);
    }
}
