/*
 * Stand-in for com.android.support:appcompat-v7's AppCompatActivity, which cannot load here (the
 * android.arch packages it needs are not served). The app uses only Activity's members.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the library's, adds nothing to Activity.
 */
public class AppCompatActivity extends Activity {
}
