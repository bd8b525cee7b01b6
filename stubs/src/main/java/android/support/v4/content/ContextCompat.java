package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the Android support library's ContextCompat (support-compat is not served by Maven Central):
 * only checkSelfPermission, which the app calls.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // No null check, unlike the support library.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
