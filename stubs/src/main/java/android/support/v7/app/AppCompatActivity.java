package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the Android support library's AppCompatActivity (appcompat-v7 is not served by Maven Central).
 * The app's screens only use the plain Activity behaviour, so this is an Activity with the support name.
 */
public class AppCompatActivity extends Activity {
}
