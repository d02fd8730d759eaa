/*
 * Android TV entry point. The constructor hands the TV layout to MainBaseActivity, and after the
 * base onCreate has run, ANDROID_TV is recorded as the device type in the shared AppSettings.
 */
package dk.alvelor.mymoviesforandroidcore.ui.activities;

import android.os.Bundle;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.core.AppSettings;

public class MainAndroidTvActivity extends MainBaseActivity {
    public MainAndroidTvActivity() {
        setLayoutResId(R.layout.main_android_tv_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings.getInstance().setDeviceType(AppSettings.DeviceType.ANDROID_TV);
    }
}
