/*
 * Shows a list of five server pages (downloads, movie disc copier, music disc copier, monitoring,
 * video converter) and opens the chosen page either beside the list or as its own screen.
 * onCreateView decides tablet mode and builds the layout, and onCreatePreferences loads the
 * entries and attaches their click listeners, which read the tablet flag only when clicked. On a
 * tablet, a click highlights one entry, clears the other four, and showServerPage swaps a new page
 * fragment into the right-hand pane, tracked in currentFragment; on a phone the activity is asked
 * to navigate. onPause and onResume take that page out of the pane and put it back.
 */
package app.homeserver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.PreferenceWithSummary;

import app.settings.AddPlayerBaseFragment;
import app.util.FragmentRouter;
import app.util.ThemeUtils;

public class ServerSettingsFragment extends AddPlayerBaseFragment {
    @Override
    public int getTitleResId() {
        return R.string.tab_server;
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.WHS;
    }

    /**
     * Set from the isTablet boolean resource in onCreateView; the click listeners read it at click
     * time, not when they are attached.
     */
    private boolean isTablet = false;
    /**
     * The page fragment now in the right-hand pane, or null before the first tablet selection;
     * showServerPage replaces it, and onPause and onResume remove and re-add this same instance.
     */
    private Fragment currentFragment = null;

    /**
     * Must run after the preference XML is loaded: each key must exist there as a
     * PreferenceWithSummary, or the casts or the calls below fail. The final locals let every
     * listener reach all five entries.
     */
    private void setupServerPreferences() {
        final PreferenceWithSummary downloadsPref =  (PreferenceWithSummary)findPreference("ServerDownloads");
        final PreferenceWithSummary movieDiscPref = (PreferenceWithSummary)findPreference("ServerMovieAlvaTo");
        final PreferenceWithSummary musicDiscPref = (PreferenceWithSummary)findPreference("ServerMusicAlvaTo");
        final PreferenceWithSummary monitoringPref = (PreferenceWithSummary)findPreference("ServerMonitoring");
        final PreferenceWithSummary videoConverterPref =  (PreferenceWithSummary)findPreference("ServerVideoConverter");
        PreferenceScreen serverScreen = (PreferenceScreen)findPreference("ServerPreferenceScreen");


        // All five entries get the same highlight colour from the theme; setHasBackground in the
        // listeners decides which one actually shows it.
        downloadsPref.setBackgroundColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));
        movieDiscPref.setBackgroundColor(ThemeUtils.getThemeColor(getActivity(),R.attr.blue_selectedColor));
        musicDiscPref.setBackgroundColor(ThemeUtils.getThemeColor(getActivity(),R.attr.blue_selectedColor));
        monitoringPref.setBackgroundColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));
        videoConverterPref.setBackgroundColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));

        // Every listener follows this pattern. Tablet: if this entry is already highlighted the
        // click is consumed without reloading the page; otherwise only this entry is highlighted
        // and its page goes into the right-hand pane. Phone: the hosting activity, which must be a
        // MainBaseActivity, opens the screen with no arguments. Returning true marks the click as
        // handled in both cases.
        downloadsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isTablet) {
                    if (downloadsPref.hasBackground()) return true;
                    downloadsPref.setHasBackground(true);
                    movieDiscPref.setHasBackground(false);
                    musicDiscPref.setHasBackground(false);
                    monitoringPref.setHasBackground(false);
                    videoConverterPref.setHasBackground(false);

                    showServerPage(FragmentRouter.Screen.DOWNLOADS);
                } else {
                    ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.DOWNLOADS,null);
                }
                return true;
            }
        });
        movieDiscPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isTablet) {
                    if (movieDiscPref.hasBackground()) return true;
                    downloadsPref.setHasBackground(false);
                    movieDiscPref.setHasBackground(true);
                    musicDiscPref.setHasBackground(false);
                    monitoringPref.setHasBackground(false);
                    videoConverterPref.setHasBackground(false);

                    showServerPage(FragmentRouter.Screen.MOVIE_DISC_COPIER);
                } else {
                    ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.MOVIE_DISC_COPIER,null);
                }
                return true;
            }
        });

        musicDiscPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isTablet) {
                    if (musicDiscPref.hasBackground()) return true;
                    downloadsPref.setHasBackground(false);
                    movieDiscPref.setHasBackground(false);
                    musicDiscPref.setHasBackground(true);
                    monitoringPref.setHasBackground(false);
                    videoConverterPref.setHasBackground(false);

                    showServerPage(FragmentRouter.Screen.MUSIC_DISC_COPIER);
                } else {
                    ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.MUSIC_DISC_COPIER,null);
                }
                return true;
            }
        });

        monitoringPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isTablet) {
                    if (monitoringPref.hasBackground()) return true;
                    downloadsPref.setHasBackground(false);
                    movieDiscPref.setHasBackground(false);
                    musicDiscPref.setHasBackground(false);
                    monitoringPref.setHasBackground(true);
                    videoConverterPref.setHasBackground(false);

                    showServerPage(FragmentRouter.Screen.MONITORING);
                } else {
                    ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.MONITORING,null);
                }
                return true;
            }
        });
        videoConverterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isTablet) {
                    if (videoConverterPref.hasBackground()) return true;
                    downloadsPref.setHasBackground(false);
                    movieDiscPref.setHasBackground(false);
                    musicDiscPref.setHasBackground(false);
                    monitoringPref.setHasBackground(false);
                    videoConverterPref.setHasBackground(true);

                    showServerPage(FragmentRouter.Screen.VIDEO_CONVERTER);
                } else {
                    ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.VIDEO_CONVERTER,null);
                }
                return true;
            }
        });
    }

    /**
     * Builds a fresh page fragment for the given screen, each constructed with true, and swaps it
     * into the right-hand pane in a single transaction.
     */
    private void showServerPage(FragmentRouter.Screen screen) {
        Fragment fragment = null;

        switch (screen) {
            case DOWNLOADS:
                fragment = new DownloadsFragment(true);
                break;
            case MOVIE_DISC_COPIER:
                fragment = new MovieDiscCopierFragment(true);
                break;
            case MUSIC_DISC_COPIER:
                fragment  = new MusicDiscCopierFragment(true);
                break;
            case MONITORING:
                fragment = new MonitoringFragment(true);
                break;
            case VIDEO_CONVERTER:
                fragment = new VideoConverterFragment(true);
                break;
            default:
                break;
        }

        // Any screen outside the five cases leaves fragment null, so nothing is removed or
        // committed.
        if (fragment == null) return;

        FragmentManager fman = getFragmentManager();
        FragmentTransaction tran = fman.beginTransaction();

        // The previous page is removed in the same transaction, so after commit the pane holds
        // only the new page.
        if (currentFragment != null)
            tran.remove(currentFragment);

        // The new fragment has not been added yet, so the lookup normally finds nothing and it is
        // added to fragment_part_place2; if something is found, show is tried and add is the
        // fallback when show throws.
        if (fman.findFragmentById(fragment.getId()) == null)
            tran.add(R.id.fragment_part_place2, fragment);
        else {
            try {
            tran.show(fragment);
            } catch (Exception ex) {
                tran.add(R.id.fragment_part_place2, fragment);
            }
        }

        // Recorded before commit so that onPause and the next selection remove this page.
        currentFragment = fragment;

        // commit schedules the transaction rather than running it at once.
        tran.commit();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);
        // Entries are loaded from server_menu before setupServerPreferences looks them up by key;
        // in the other order the lookups would return null.
        addPreferencesFromResource(R.xml.server_menu);
        setupServerPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The settings layout holds the preference list container and is wrapped either in the
        // split-screen left pane or in a full-size frame.
        View view = inflater.inflate(R.layout.settings, container, false);

        ViewGroup root;
        // Assignment inside the condition: the flag is stored for the click listeners and also
        // picks the layout. Example: with isTablet true the settings view goes into
        // fragment_part_place1, and server pages later go into fragment_part_place2 of
        // split_screen.
        if ((isTablet = getResources().getBoolean(R.bool.isTablet))) {
            root = (ViewGroup) inflater.inflate(R.layout.split_screen, container, false);
            ViewGroup placeholder = (ViewGroup) root.findViewById(R.id.fragment_part_place1);

            placeholder.addView(view);

        } else {
            // On a phone a full-size FrameLayout is the root, so there is no right-hand pane and
            // clicks navigate through the activity instead.
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frame.addView(view);
            root = frame;
        }
        // Looked up from root, which works in both branches because the settings view sits inside
        // root.
        ViewGroup listContainer = root.findViewById(R.id.preferences_list_container);
        // The base class builds the preference list view with listContainer as parent; it is added
        // here by hand, and nothing is added if it returns null.
        View listView = super.onCreateView(inflater, listContainer, savedInstanceState);
        if (listView != null) {
            listContainer.addView(listView);
        }

        return root;
    }

    @Override
    public void onPause() {

        // The page is removed on pause but currentFragment stays set, so onResume can add the same
        // instance back.
        if (currentFragment != null) {
            FragmentTransaction tran = getFragmentManager().beginTransaction();
            tran.remove(currentFragment);
            tran.commit();
        }
        super.onPause();
    }

    /**
     * Puts back the right-pane page that onPause removed, so it matches the highlighted entry.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (currentFragment != null) {
            getFragmentManager().beginTransaction().add(R.id.fragment_part_place2, currentFragment).commit();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing after the super call removes every item, so although setHasOptionsMenu(true) is
        // set, this screen shows no options menu items.
        menu.clear();
    }
}
