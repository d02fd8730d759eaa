/*
 * Phone and tablet entry point. The constructor hands the phone layout to MainBaseActivity, and
 * after the base onCreate has run, PHONE_OR_TABLET is recorded as the device type in AppSettings.
 */
package dk.alvelor.mymoviesforandroidcore.ui.activities;

import android.os.Bundle;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.core.AppSettings;

public class MainActivity extends MainBaseActivity {
    public MainActivity() {
        setLayoutResId(R.layout.main_phone_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings.getInstance().setDeviceType(AppSettings.DeviceType.PHONE_OR_TABLET);
    }
}
