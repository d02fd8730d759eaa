/*
 * List-fragment counterpart of BaseFragment. It reads its title resource from the arguments and
 * passes itself to FragmentRouter.configureActivity on every resume, with no person-details
 * special case.
 */
package app.util;

import android.os.Bundle;

import androidx.fragment.app.ListFragment;

import dk.alvelor.mymovies3forandroidfree.R;

public abstract class SimpleBaseFragment extends ListFragment implements TitledScreen {

    protected int titleResId = R.string.empty_string;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null)
            titleResId = getArguments().getInt("FRAGMENT_TITLE_STRING_RES_ID");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentRouter.configureActivity(SimpleBaseFragment.this);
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
        return (getActivity() == null || getActivity().isFinishing() || !isVisible() || getActivity().isDestroyed());
    }

    @Override
    public Bundle getExtraArgs() {
        return null;
    }

}
