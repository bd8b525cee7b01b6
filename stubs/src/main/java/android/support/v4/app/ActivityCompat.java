package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the Android support library's ActivityCompat (support-compat is not served by Maven Central):
 * only requestPermissions, which the app calls; it hands the request to the platform.
 */
public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, no pre-23 fallback.
        activity.requestPermissions(permissions, requestCode);
    }
}
