package app.imagepick;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.BaseFragment;
import app.util.FragmentRouter;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

/**
 * The GET_IMDB_ID screen: the user enters the IMDb id of a title, or pastes its IMDb address. Done
 * returns the id (tt followed by digits) with the mode it was asked for, as the pending result of
 * this screen.
 */
public class ImdbLookup extends BaseFragment {

    public enum Mode { GETTING_MOVIE_IMDB_ID, GETTING_TV_SERIES_IMDB_ID }

    /** Bundle keys of the arguments: the mode and the string resource id of the screen title. */
    public enum ArgumentKey { Mode, Title }

    /** Bundle keys of the result. */
    public enum ResultKey { Mode, ImdbId }

    private static final Pattern IMDB_ID = Pattern.compile("tt\\d{7,}");

    private Mode mode = Mode.GETTING_MOVIE_IMDB_ID;
    private int screenTitleResId = R.string.imdb_id;
    private EditText idInput;
    private final Bundle result = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            if (args.getSerializable(ArgumentKey.Mode.name()) instanceof Mode)
                mode = (Mode) args.getSerializable(ArgumentKey.Mode.name());
            screenTitleResId = args.getInt(ArgumentKey.Title.name(), R.string.imdb_id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView prompt = new TextView(getActivity());
        prompt.setText(mode == Mode.GETTING_TV_SERIES_IMDB_ID
                ? R.string.dialog_can_you_locate_tv_series_in_imdb
                : R.string.dialog_can_you_locate_movie_in_imdb);
        root.addView(prompt);

        idInput = new EditText(getActivity());
        idInput.setId(R.id.title);
        idInput.setHint(R.string.imdb_id);
        idInput.setSingleLine(true);
        idInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        root.addView(idInput);
        return root;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() == null)
            return;
        menu.clear();
        MenuItem done = menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done));
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        done.setOnMenuItemClickListener(item -> {
            onDone();
            return true;
        });
    }

    /** The id is taken from anywhere in the text, so a pasted IMDb address works too. */
    private void onDone() {
        MainBaseActivity activity = (MainBaseActivity) getActivity();
        if (activity == null)
            return;
        Matcher matcher = IMDB_ID.matcher(idInput.getText().toString());
        if (!matcher.find()) {
            activity.showTitledMessage(getString(R.string.wrong_imdb_title), getString(R.string.wrong_imdb_promt_2));
            return;
        }
        result.putSerializable(ResultKey.Mode.name(), mode);
        result.putString(ResultKey.ImdbId.name(), matcher.group());
        activity.popBackIfNotCollection(this);
    }

    @Override
    public Bundle getExtraArgs() {
        return result;
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.GET_IMDB_ID;
    }

    @Override
    public int getTitleResId() {
        return screenTitleResId;
    }
}
