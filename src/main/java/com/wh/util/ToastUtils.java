/*
 * Shows short or long toasts for the application from Utils, optionally tinting the whole text
 * with one color set through setMsgColor. show builds the colored text on the calling thread, then
 * posts the Toast to the main looper, so any thread can call it.
 */
package com.wh.util;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

/**
 * Toast 工具，可设置文字颜色
 */
public final class ToastUtils {

    // 文字颜色，未设置时用系统默认
    private static Integer mMsgColor = null;

    private ToastUtils() {
    }

    // 设置文字颜色
    public static void setMsgColor(int color) {
        mMsgColor = color;
    }

    public static void showShort(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showLong(CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    // 在主线程显示
    private static void show(CharSequence text, int duration) {
        // The color is applied before posting, so a later setMsgColor call doesn't change a toast
        // already queued.
        final CharSequence msg = colored(text);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Utils.getApp(), msg, duration).show();
            }
        });
    }

    private static CharSequence colored(CharSequence text) {
        if (mMsgColor == null) {
            return text;
        }
        // One ForegroundColorSpan covers the text from 0 to its length; with no color set, the
        // text is passed through unchanged.
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(mMsgColor), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
