/*
 * Shared base for the add-player screens: on resume it hands itself to
 * FragmentRouter.configureActivity, and its defaults mark the screen as not persistent and not
 * skipped, with no result.
 */
package app.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import app.util.FragmentRouter;
import app.util.TitledScreen;

abstract public class AddPlayerBaseFragment extends PreferenceFragmentCompat implements TitledScreen {

    @Override
    public void onResume() {
        super.onResume();
        FragmentRouter.configureActivity(this);
    }

    public boolean isAvailable() {
        return !isUnavailable();
    }

    /**
     * True if there is no activity, it is finishing or destroyed, or this fragment is not visible.
     */
    public boolean isUnavailable() {
        return (getActivity() == null || getActivity().isFinishing() || !isVisible() || getActivity().isDestroyed());
    }

    @Override
    public boolean isNavigationSkipped() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public Bundle getExtraArgs() {
        return null;
    }
}
