/*
 * Base for full-screen fragments that take a title string resource from their arguments. On each
 * resume they set up the hosting activity's title, navigation icon and orientation, mostly by
 * passing themselves to FragmentRouter.configureActivity. Subclasses supply getScreen.
 */
package app.util;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer;

public abstract class BaseFragment extends Fragment implements TitledScreen {

    /**
     * Default title resource, kept when there are no arguments or the key is absent.
     */
    protected int titleResId = R.string.empty_string;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null)
            titleResId = getArguments().getInt("FRAGMENT_TITLE_STRING_RES_ID", R.string.empty_string);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The person details screen sets its own title and back arrow and skips the router, so it
        // gets no drawer selection, orientation change or passcode-result handling.
        if (getScreen() == FragmentRouter.Screen.PERSON_DETAILS) {
            if (getActivity() != null) {
                ActionBar actionBar = ((MainBaseActivity) getActivity()).getSupportActionBar();

                if (actionBar != null)
                    actionBar.setTitle(getString(getTitleResId()));

                ((MainBaseActivity) getActivity()).updateDrawerToggle(Drawer.NavigationIcon.BACK_ARROW);
            }
        } else {
            FragmentRouter.configureActivity(this);
        }
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isNavigationSkipped() {
        return false;
    }

    public boolean isUnusable() {
        // getActivity() is null-checked first so that the later calls on the activity cannot
        // throw.
        return (getActivity() == null || getActivity().isFinishing() || !isVisible() || getActivity().isDestroyed());
    }

    @Override
    public Bundle getExtraArgs() {
        return null;
    }

}
