/*
 * Preference screen for the shake threshold: it loads the shake_sensitivity layout, fills the
 * ShakeThresholdSetting field from ShakeDetector.shakeThreshold, limits its keyboard to decimal
 * numbers, and checks each edit before saving it through AppSettings.
 */
package app.settings;

import android.os.Bundle;
import android.text.InputType;

import androidx.preference.EditTextPreference;

import dk.alvelor.mymovies3forandroidfree.R;

import app.core.AppSettings;

import app.util.FragmentRouter;
import app.util.ShakeDetector;

/**
 * Sets how hard a shake must be, in multiples of gravity, to open a random title. At rest the
 * phone feels 1 g, so only values above that are taken.
 */
public class ShakeSensitivityFragment extends AddPlayerBaseFragment {

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.SHAKE_EVENT_ADJUSTING;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_shake_sensitivity;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.shake_sensitivity);

        EditTextPreference threshold = findPreference("ShakeThresholdSetting");
        // The field shows the detector's current static value, not a value read from stored
        // preferences.
        threshold.setText(String.valueOf(ShakeDetector.shakeThreshold));
        threshold.setSummary(threshold.getText());
        threshold.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
        // Returning false rejects the edit, so the stored text and the summary keep their previous
        // value.
        threshold.setOnPreferenceChangeListener((preference, newValue) -> {
            float value;
            try {
                value = Float.parseFloat((String) newValue);
            } catch (NumberFormatException e) {
                return false;
            }
            // Written as a negation so NaN is rejected as well: "1" and "0.5" fail, while "1.5"
            // passes.
            if (!(value > 1))
                return false;
            AppSettings.getInstance().setShakeThreshold(value);
            // The summary shows the parsed float, so an entry of "2" appears as "2.0".
            preference.setSummary(String.valueOf(value));
            return true;
        });
    }
}
