/*
 * Shows the posters available for one movie or TV series in a paged horizontal list, and lets the
 * user select, rate, report or set the language of each one. loadPosters fetches the list in the
 * background. showPosters then parses it, filters it by the saved language filter, sorts it and
 * binds a new PosterAdapter. Selecting, rating and contributing a language each run one background
 * request and then call reloadPosters, whose applyUserSelections copies fresh values into the
 * items already shown instead of rebuilding the list. The posters list is shared by the adapter,
 * its listeners and every task, and rows are matched to items through the position stored in each
 * view's tag.
 */
package app.friends.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Space;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.HorizontalListView;

import app.model.ItemColumn;
import app.model.Language;
import app.model.MediaType2;
import app.model.MovieField;
import app.model.MovieItem;
import app.model.Country;
import app.model.Poster;
import app.model.TvSeries;

import app.api.SocialRequest;
import app.core.AppSettings;
import app.core.CoverImageUtils;
import app.database.StorageManager;
import app.contribute.AddMissingDataFieldFragment;
import app.coverviewer.CoverViewerFragment;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import api.request.SyncManager;
import app.xml.GenericApiResponseParser;

import app.util.BaseFragment;
import app.util.DialogHelper;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.PopupMenuView;
import app.util.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PosterSelectFragment extends BaseFragment {

    /**
     * Server id of the movie. When it is non-empty, every request treats the item as a movie, and
     * seriesId is consulted only when this is empty.
     */
    private String movieId = "";
    /**
     * Server id of the TV series, used only when movieId is empty. When this argument is present,
     * the contribute action is switched off.
     */
    private String seriesId = "";
    /**
     * Country and language name are sent with incorrect-data reports; the country also goes to the
     * contribute screen.
     */
    private String country = "";
    private String languageName = "";
    /**
     * Language code of the item. Posters with this code or the neutral code "neu" pass the DEFAULT
     * filter and sort ahead of all others.
     */
    private String languageCode = "";

    /**
     * Locale string sent with the load requests and with the movie selection requests. It is
     * filled in setupListView.
     */
    private String locale = "";
    private HorizontalListView posterList = null;

    /**
     * Adapter positions and view tags index into this list. showPosters therefore replaces it with
     * a new filtered, sorted list, while applyUserSelections only changes the items in place.
     */
    private ArrayList<PosterItem> posters = new ArrayList<>();

    private PosterAdapter posterAdapter = null;

    /**
     * Pixel size that thumbnails are cropped to. It stays -1 until setupListView reads the
     * dimension resources.
     */
    private int thumbWidth = -1;
    private int thumbHeight = -1;

    /**
     * Shown when openPosterImage cannot download a full poster. It is read up front in
     * setupListView and used later from the background task.
     */
    private String loadFailedMessage = "";

    /**
     * Poster id captured by languageClickListener and read later by the language picker callback
     * in chooseLanguage.
     */
    private String selectedPosterId = "";

    /**
     * Menu from the latest onPrepareOptionsMenu; updateFilterIcon finds the filter item through
     * it.
     */
    private Menu optionsMenu = null;

    /**
     * Active language filter. It is loaded from preferences in onCreate, changed in
     * showLanguageChooser, and takes effect only when showPosters rebuilds the list.
     */
    private LanguageFilter languageFilter = LanguageFilter.DEFAULT;
    /**
     * Popup holding the filter options, recreated on every onPrepareOptionsMenu.
     */
    private PopupMenuView filterPopup = null;

    private LinearLayout languagesItemView = null;

    /**
     * Labels for the language chooser. Index i stands for the LanguageFilter with ordinal i + 1,
     * so 0 is DEFAULT and 1 is ALL.
     */
    private CharSequence[] languageChoices = null;

    /**
     * Set when the user toggles a poster selection; it makes getExtraArgs return a non-null
     * Bundle.
     */
    private boolean ratingChanged = false;

    /**
     * Decides whether the contribute item is added to the menu. Only a movie argument can turn it
     * on, and a series argument turns it off again.
     */
    private boolean allowContribute = false;

    /**
     * Ordinals are saved in preferences and mapped to languageChoices by subtracting one.
     * Reordering the constants would change both the saved values and the chooser mapping.
     * UNDEFINED has no chooser entry.
     */
    public enum LanguageFilter {
        UNDEFINED,
        DEFAULT,
        ALL
    }

    /**
     * Reads ids, country and language from the arguments. If both ids are present, the series
     * check runs second and forces allowContribute to false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments().containsKey("MOVIE_ITEM_ID")) {
            movieId = getArguments().getString("MOVIE_ITEM_ID");
            allowContribute = getArguments().getBoolean("ALLOW_CONTRIBUTE_BUTTON");
        }
        if (getArguments().containsKey("SERIE_ITEM_ID")) {
            seriesId = getArguments().getString("SERIE_ITEM_ID");
            allowContribute = false;
        }
        // getString returns null for a missing key. A null languageCode never matches in
        // equalsIgnoreCase, so only "neu" posters would count as the preferred language.
        country = getArguments().getString("ITEM_COUNTRY_INNER_NAME");
        languageName = getArguments().getString("ITEM_LANGUAGE_INNER_NAME");
        languageCode = getArguments().getString("ITEM_LANGUAGE_CODE");
        // The stored ordinal is used directly as an index into values(), so it must be 0, 1 or 2.
        languageFilter = PosterSelectFragment.LanguageFilter.values()[AppSettings.getInstance().getDefaultPreferences().getInt("POSTERS_LIST_VISIBLE_LANGUAGES_FILTER", PosterSelectFragment.LanguageFilter.DEFAULT.ordinal())];
    }

    /**
     * Inflates the layout and starts the first poster load through setupListView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.select_poster_fragment, container, false);

        setupListView(rootView);

        return rootView;
    }

    /**
     * Recycles all thumbnail bitmaps and empties the list. It then calls clearTemp on the storage
     * manager whose temp folder openPosterImage downloads full posters into.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        recycleBitmaps(posters);

        StorageManager.INSTANCE.clearTemp();
    }

    /**
     * Rebuilds the whole menu on every call. clear removes the items added last time, so they are
     * not duplicated. The items are a help action view, an optional contribute item and the filter
     * item, and the filter popup is rebuilt at the end.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;

        menu.clear();

        if (getActivity() == null) {
            return;
        }

        // Empty-titled item that hosts the help button as its action view. The activity was
        // checked just above, but the null check on createHelpButton stays in case it returns
        // nothing.
        MenuItem item = menu.add(0, R.id.menu_item, 0, "");
        LinearLayout helpButton = createHelpButton();
        if (helpButton != null) {
            item.setActionView(helpButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.expandActionView();
        }

        // The contribute screen always opens for a movie with the poster field missing, passing
        // movieId, the country from its name and the language from its code.
        if (allowContribute) {
            optionsMenu.add(0, R.id.action_bar_btn_add, 0, getString(R.string.contribute)).setIcon(ThemeUtils.getThemeDrawable((MyMoviesApp) getActivity().getApplicationContext(), R.attr.add_to_collection_enabled_drawable))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Bundle args = new Bundle();

                    args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name(), movieId);
                    args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name(), MovieField.POSTER);
                    args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name(),
                                         MediaType2.MOVIE);

                    args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name(),
                                         Country.fromName(country));

                    args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name(),
                                         Language.fromCode(languageCode));

                    ((MainBaseActivity) getActivity()).showFragmentWithArgs(
                            FragmentRouter.Screen.ADD_MISSING_DATA_FIELD, args);
                    return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Opens the filter popup; the label is refreshed first so it shows the current filter.
        optionsMenu.add(0, R.id.action_bar_btn_filter, 0, getString(R.string.menu_Filter)).setIcon(2131231072).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // update menu item labels

                updateLanguageFilterLabel();

                filterPopup.showAtTopEnd();

                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // updateFilterIcon reads optionsMenu, which was assigned at the top of this method.
        updateFilterIcon();
        setupFilterMenu();
    }

    /**
     * Reloads the list when returning from the add-missing-data screen with a pending result.
     */
    @Override
    public void onResume() {
        super.onResume();

        showMissingDataPromptIfNeeded();
    }

    /**
     * Inflates the popup content. If inflation returns null, the method stops before any listener
     * is attached.
     */
    private void setupFilterMenu() {
        filterPopup = new PopupMenuView(getActivity());

        View menuItems = filterPopup.inflateContent(R.layout.drop_down_menu_posters_list_filter, null);
        if (menuItems == null) {
            return;
        }

        languagesItemView = menuItems.findViewById(R.id.menu_item_languages);

        // on languages clicked

        View.OnClickListener menuItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the languages row opens a chooser, but any click closes the popup.
                if (view.getId() == R.id.menu_item_languages) {
                    showLanguageChooser();
                }

                filterPopup.dismiss();
            }
        };
        // Width is computed after the row is in place, so the popup matches the row's natural
        // size.
        languagesItemView.setOnClickListener(menuItemClickListener);

        updateFilterMenuWidth();
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so the row reports its natural width. A non-positive
     * result is passed on as 0.
     */
    private void updateFilterMenuWidth() {
        languagesItemView.measure(0, 0);
        int width = languagesItemView.getMeasuredWidth();
        if (width <= 0) {
            width = 0;
        }

        filterPopup.setRoundedWidth(width);
    }

    /**
     * Binds the list, reads locale, thumbnail size and failure message, and then starts the first
     * load. languageChoices is filled after loadPosters starts; only the menu dialogs read it, not
     * showPosters.
     */
    private void setupListView(View rootView) {
        posterList = (HorizontalListView) rootView.findViewById(R.id.posters_list);

        posterList.setPagingEnabled(true);

        // on item click
        posterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a click position beyond the current list.
                if (posters.size() <= position) {
                    return;
                }

                PosterItem item = posters.get(position);
            }
        });

        locale = getActivity() != null ? getString(R.string.locale) : "1033";
        // Dimensions come back as floats and are truncated to whole pixels for downloadAndCrop.
        thumbWidth = (int) getResources().getDimension(R.dimen.poster_thumb_image_width);
        thumbHeight = (int) getResources().getDimension(R.dimen.poster_thumb_image_height);
        loadFailedMessage = getString(R.string.load_zoomable_poster_failed);

        loadPosters();

        languageChoices = new CharSequence[] {getString(R.string.default_word), getString(R.string.all)};
    }

    /**
     * Turns the server response into PosterItems, filters and sorts them, and binds a new adapter.
     * A null or empty response hides the list instead. Each entry maps a field name to its text.
     * Missing keys keep PosterItem's defaults, and Number, Rating, Resolution and UserRating must
     * be numeric text or parsing throws NumberFormatException.
     */
    private void showPosters(HashMap<String, ArrayList<HashMap<String, String>>> result) {
        if (result == null || result.size() == 0) {
            hidePosters();
            return;
        }

        // structure result

        List<PosterItem> sorter = new LinkedList<>();

        // Entries are read from the "posters" key of the response map.
        List<HashMap<String, String>> posterEntries = result.get("posters");
        for (HashMap<String, String> poster : posterEntries) {
            PosterItem item = new PosterItem();

            if (poster.containsKey("File")) {
                item.file = poster.get("File").trim();
            }
            if (poster.containsKey("Hash")) {
                item.hash = poster.get("Hash").trim();
            }
            if (poster.containsKey("Id")) {
                item.posterId = poster.get("Id").trim();
            }
            if (poster.containsKey("IsUserSelected")) {
                // Any casing of "true" counts as selected; every other value is false.
                item.userSelected = poster.get("IsUserSelected").toLowerCase().equals("true");
            }
            if (poster.containsKey("LanguageCode")) {
                item.posterLanguageCode = poster.get("LanguageCode").trim();
            }
            if (poster.containsKey("Number")) {
                item.number = Integer.parseInt(poster.get("Number").trim());
            }
            if (poster.containsKey("Rating")) {
                item.rating = Integer.parseInt(poster.get("Rating").trim());
            }
            if (poster.containsKey("Resolution")) {
                item.resolution = Long.parseLong(poster.get("Resolution").trim());
            }
            if (poster.containsKey("ThumbFile")) {
                item.thumbFile = poster.get("ThumbFile").trim();
            }
            if (poster.containsKey("UserRating")) {
                item.userRating = Integer.parseInt(poster.get("UserRating").trim());
            }

            // Parsed items are collected first, so the old list is recycled only after the whole
            // response has been read.
            sorter.add(item);
        }

        // get rid of old posters

        recycleBitmaps(posters);

        // posters

        posters = new ArrayList<>();

        // With DEFAULT, a poster stays only if its code is "neu" or the item's language, ignoring
        // case; a poster with an empty code is dropped. ALL and UNDEFINED keep every poster.
        // Example: item language "en" and posters en, NEU, de leave en and NEU.
        for (PosterItem item : sorter) {
            // filter language

            if (languageFilter == LanguageFilter.DEFAULT) {
                if (!item.posterLanguageCode.equalsIgnoreCase("neu") && !item.posterLanguageCode.equalsIgnoreCase(languageCode)) {
                    continue;
                }

                posters.add(item);
            } else {
                posters.add(item);
            }
        }

        // sort

        sortPosters(posters);

        // display results

        posterList.setVisibility(View.VISIBLE);

        // A new adapter starts with empty view tracking lists, so its refresh methods only see
        // rows built for this list.
        posterAdapter = new PosterAdapter();
        posterList.setAdapter(posterAdapter);

        posterAdapter.notifyDataSetInvalidated();
    }

    /**
     * Detaches the adapter, then recycles the thumbnails and empties the list, so no row keeps a
     * recycled bitmap.
     */
    private void hidePosters() {
        posterList.setVisibility(View.GONE);
        posterList.setAdapter(null);

        // get rid of old posters

        recycleBitmaps(posters);
    }

    /**
     * Sort order: preferred language first (neutral or the item's own), then higher user rating,
     * higher global rating, higher resolution, and finally lower poster number. Example with item
     * language en: A(en, user 8, rating 4), B(de, user 10), C(neu, user 8, rating 6) sort to C, A,
     * B. B comes last despite its top user rating because language is compared first.
     */
    private void sortPosters(ArrayList<PosterItem> posters) {
        Collections.sort(posters, new Comparator<PosterItem>() {
            @Override
            public int compare(PosterItem o1, PosterItem o2) {
                boolean preferredLanguage1 = o1.posterLanguageCode.equalsIgnoreCase("neu") || o1.posterLanguageCode.equalsIgnoreCase(languageCode);
                boolean preferredLanguage2 = o2.posterLanguageCode.equalsIgnoreCase("neu") || o2.posterLanguageCode.equalsIgnoreCase(languageCode);

                if (preferredLanguage1 && !preferredLanguage2) {
                    return -1;
                } else if (!preferredLanguage1 && preferredLanguage2) {
                    return 1;
                }

                if (o1.userRating > o2.userRating) {
                    return -1;
                } else if (o1.userRating < o2.userRating) {
                    return 1;
                }

                if (o1.rating > o2.rating) {
                    return -1;
                } else if (o1.rating < o2.rating) {
                    return 1;
                }

                if (o1.resolution > o2.resolution) {
                    return -1;
                } else if (o1.resolution < o2.resolution) {
                    return 1;
                }

                // Number is the only ascending key, so when everything else ties, the
                // lower-numbered poster comes first.
                if (o1.number > o2.number) {
                    return 1;
                } else if (o1.number < o2.number) {
                    return -1;
                }

                return 0;
            }
        });
    }

    /**
     * Sends a free-text report about a poster. The id passed in is sent as movieid, along with the
     * item's country, its language name and the client version. On success a thank-you dialog is
     * shown; otherwise the collected error text is shown.
     */
    private void sendIncorrectDataReport(final String movieId, final String description) {
        new AsyncTask<Void, Void, Void>() {
            // fetchAttributes appends any failure text here, and onPostExecute treats a non-empty
            // buffer as failure.
            private final StringBuffer errors = new StringBuffer();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null) {
                    ((MainBaseActivity) getActivity()).showWaitMessage();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {

                SocialRequest.SocialCommand command = SocialRequest.SocialCommand.CommandReportMovieIncorrectData;

                SocialRequest socialRequest = new SocialRequest();

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("type", "Poster");
                parameters.put("movieid", movieId);
                parameters.put("country", country);
                parameters.put("language", languageName);
                // client carries the application's version offset as text.
                parameters.put("client", String.valueOf(MyMoviesApp.versionOffset));
                parameters.put("client_version", MyMoviesApp.versionName);
                parameters.put("description", description);

                // invoke

                socialRequest.fetchAttributes(command, parameters, errors, 30000);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The fragment may have been detached while the request ran; then nothing is shown
                // and the progress is left to the activity.
                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgress();

                if (!TextUtils.isEmpty(errors.toString())) {
                    new ErrorDialog(getActivity(), errors.toString());
                } else {
                    // A non-cancelable dialog, so only its OK button closes it.
                    AlertDialog.Builder callDialog = new AlertDialog.Builder(getActivity());
                    callDialog
                            .setMessage(getString(R.string.thank_for_report_promt))
                            .setTitle(getString(R.string.thank_for_report_title))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = callDialog.create();
                    alert.show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for a description before sending a report. Send stays disabled while the text is empty.
     */
    private void showReportIncorrectDialog(final String movieId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getActivity().getString(R.string.report_incorrect_title));
        alert.setMessage(getActivity().getString(R.string.report_incorrect_promt));

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        input.setHint(getActivity().getString(R.string.report_incorrect_hint));

        alert.setView(input);

        alert.setPositiveButton(getActivity().getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String description = input.getText().toString();

                sendIncorrectDataReport(movieId, description);
            }
        });

        alert.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // Dialog buttons exist only after show(), so the positive button is looked up afterwards
        // and disabled until the user types.
        AlertDialog dialog = alert.show();
        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing one character enables Send, and deleting it disables Send again.
                if (s.length() == 0) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Toggles the user's chosen poster on the server, refreshes the item's stored personal data
     * and front cover, and merges fresh poster data into the list. value true selects
     * posters[index]; false removes the selection and sends no image id. Movie requests send the
     * locale, while series requests send season -1 instead.
     */
    private void setUserSelectedPoster(final int index, final boolean value) {
        new AsyncTask<Void, Void, Void>() {
            private final StringBuffer errors = new StringBuffer();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null) {
                    ((MainBaseActivity) getActivity()).showWaitMessage();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                ApiRequest request;

                if (value) {
                    if (!TextUtils.isEmpty(movieId)) {
                        request = new ApiRequest(ServiceCommand.SetMovieUserSelectedImage);
                        request.addParam("elementid", movieId);
                        // The index was taken from a view tag at click time and is read from the
                        // shared posters list on the background thread.
                        request.addParam("imageid", posters.get(index).posterId);
                        request.addParam("picturetype", "Poster");
                        request.addParam("locale", locale);
                        request.get();
                        if (!request.hasError()) {
                            errors.append(request.getErrorMessage());
                        }
                    } else if (!TextUtils.isEmpty(seriesId)) {

                        request = new ApiRequest(ServiceCommand.SetTVUserSelectedImage);
                        request.addParam("elementid", seriesId);
                        request.addParam("imageid", posters.get(index).posterId);
                        request.addParam("picturetype", "Poster");
                        request.addParam("season", "-1");
                        request.get();
                        if (!request.hasError()) {
                            errors.append(request.getErrorMessage());
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(movieId)) {

                        request = new ApiRequest(ServiceCommand.RemoveMovieUserSelectedImage);
                        request.addParam("elementid", movieId);
                        request.addParam("picturetype", "Poster");
                        request.addParam("locale", locale);
                        request.get();
                        if (!request.hasError()) {
                            errors.append(request.getErrorMessage());
                        }
                    } else if (!TextUtils.isEmpty(seriesId)) {

                        request = new ApiRequest(ServiceCommand.RemoveTVUserSelectedImage);
                        request.addParam("elementid", seriesId);
                        request.addParam("picturetype", "Poster");
                        request.addParam("season", "-1");
                        request.get();
                        if (!request.hasError()) {
                            errors.append(request.getErrorMessage());
                        }
                    }
                }

                // Reloads the item's personal data so the locally stored poster hash matches the
                // new choice.
                MovieItem movie;
                if (!TextUtils.isEmpty(movieId)) {
                    request = new ApiRequest(ServiceCommand.LoadMoviePersonalData);
                    request.addParam("movieid", movieId);
                    request.get();
                    if (request.hasError()) {
                        movie = (MovieItem) ((GenericApiResponseParser) request.getResponseHandler()).getResult();
                        if (movie != null) {
                            if (movie.getVersions().size() > 0) {
                                // Stored covers for the item are deleted before the chosen one is
                                // downloaded.
                                StorageManager.INSTANCE.deleteCovers(movieId);
                                Poster poster = null;
                                // The loop takes the first user-selected poster. Otherwise it
                                // takes the highest rated, and the earliest wins ties because only
                                // a strictly higher rating replaces the pick. Example: ratings 5,
                                // 9, 9 with none selected pick the first 9.
                                int rating = Integer.MIN_VALUE;
                                for (Poster c : movie.getVersions()) {
                                    if (c.isUserSelected()) {
                                        poster = c;
                                        break;
                                    } else if (c.getRating() > rating) {
                                        rating = c.getRating();
                                        poster = c;
                                    }
                                }
                                // Falls back to the first entry when the loop picked nothing.
                                if (poster == null && movie.getVersions().size() > 0) {
                                    poster = movie.getVersions().get(0);
                                }
                                if (poster != null) {
                                    SyncManager.instance.downloadFrontCover(movieId, poster);
                                    // An empty hash is stored as the marker "NO_POSTER".
                                    if (TextUtils.isEmpty(poster.getHash())) {
                                        movie.setPosterHash("NO_POSTER");
                                    } else {
                                        movie.setPosterHash(poster.getHash());
                                    }
                                }
                            }

                            // Only the changed flag and the poster-hash column are written back.
                            ArrayList<ItemColumn> columns = new ArrayList<>();
                            columns.add(ItemColumn.PERSONAL_DATA_CHANGED);
                            columns.add(ItemColumn.POSTER_HASH);
                            movie.serialize(columns);
                        }
                    } else {
                        errors.append(request.getErrorMessage());
                    }
                } else if (!TextUtils.isEmpty(seriesId)) {
                    request = new ApiRequest(ServiceCommand.LoadSeriesPersonalData);
                    request.addParam("seriesid", seriesId);
                    request.get();
                    if (request.hasError()) {
                        TvSeries series = (TvSeries) ((GenericApiResponseParser) request.getResponseHandler()).getResult();
                        if (series != null) {
                            // Series follow the same choice rules, over the Poster list returned
                            // by getSeasons.
                            if (series.getSeasons().size() > 0) {
                                StorageManager.INSTANCE.deleteCovers(seriesId);
                                Poster poster = null;
                                int rating = Integer.MIN_VALUE;
                                for (Poster c : series.getSeasons()) {
                                    if (c.isUserSelected()) {
                                        poster = c;
                                        break;
                                    } else if (c.getRating() > rating) {
                                        rating = c.getRating();
                                        poster = c;
                                    }
                                }
                                if (poster == null && series.getSeasons().size() > 0) {
                                    poster = series.getSeasons().get(0);
                                }
                                if (poster != null) {
                                    SyncManager.instance.downloadFrontCover(seriesId, poster);
                                    if (TextUtils.isEmpty(poster.getHash())) {
                                        series.setPosterHash("NO_POSTER");
                                    } else {
                                        series.setPosterHash(poster.getHash());
                                    }
                                }
                            }

                            ArrayList<ItemColumn> columns = new ArrayList<>();
                            columns.add(ItemColumn.PERSONAL_DATA_CHANGED);
                            columns.add(ItemColumn.POSTER_HASH);
                            series.serialize(columns);
                        }
                    } else {
                        errors.append(request.getErrorMessage());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgress();

                // On success the fresh data is merged in, so thumbnails already loaded stay
                // attached to their items.
                if (!TextUtils.isEmpty(errors.toString())) {
                    new ErrorDialog(getActivity(), errors.toString());
                } else {
                    reloadPosters();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the user's rating for one poster image. The rating is the star value times two, or -1
     * to clear it. Movie or TV command is chosen from which id is set.
     */
    private void ratePoster(final String imageId, final int rating) {
        new AsyncTask<Void, Void, Void>() {
            private final StringBuffer errors = new StringBuffer();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null) {
                    ((MainBaseActivity) getActivity()).showWaitMessage();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {

                SocialRequest.SocialCommand command = SocialRequest.SocialCommand.CommandRateMovieImage;

                // check if movie or series

                if (TextUtils.isEmpty(movieId) && !TextUtils.isEmpty(seriesId)) {
                    command = SocialRequest.SocialCommand.CommandRateTVImage;
                }

                SocialRequest socialRequest = new SocialRequest();

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("type", "Poster");
                parameters.put("imageid", imageId);
                parameters.put("rating", String.valueOf(rating));

                // invoke

                socialRequest.fetchAttributes(command, parameters, errors, 30000);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgress();

                if (!TextUtils.isEmpty(errors.toString())) {
                    new ErrorDialog(getActivity(), errors.toString());
                } else {
                    reloadPosters();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the full poster list and hands it to showPosters, which rebuilds the list. It runs
     * for the first load, after a filter change and after returning from the contribute screen.
     * With neither id set, the empty map comes back and showPosters hides the list.
     */
    private void loadPosters() {
        new AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String, String>>>>() {
            private final StringBuffer errors = new StringBuffer();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null) {
                    ((MainBaseActivity) getActivity()).showWaitMessage();
                }
            }

            @Override
            protected HashMap<String, ArrayList<HashMap<String, String>>> doInBackground(Void... voids) {

                // Starts as an empty map, so the no-id case reaches showPosters as empty rather
                // than null.
                HashMap<String, ArrayList<HashMap<String, String>>> result = new HashMap<>();

                SocialRequest socialRequest = new SocialRequest();

                HashMap<String, String> parameters = new HashMap<>();

                // check if movie or series

                if (!TextUtils.isEmpty(movieId)) {
                    parameters.put("movieid", movieId);
                    parameters.put("locale", locale);

                    result = socialRequest.fetchElements(SocialRequest.SocialCommand.CommandLoadMoviePosters, parameters, errors, 30000);
                } else if (!TextUtils.isEmpty(seriesId)) {
                    parameters.put("seriesid", seriesId);
                    parameters.put("locale", locale);

                    result = socialRequest.fetchElements(SocialRequest.SocialCommand.CommandLoadSeriePosters, parameters, errors, 30000);
                }

                return result;
            }

            @Override
            protected void onPostExecute(HashMap<String, ArrayList<HashMap<String, String>>> result) {
                super.onPostExecute(result);

                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgress();

                // Any error text wins over the result, even when some posters came back.
                if (!TextUtils.isEmpty(errors.toString())) {
                    new ErrorDialog(getActivity(), errors.toString());
                } else {
                    showPosters(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same request as loadPosters, but the result goes to applyUserSelections. The shown list
     * keeps its filtering, order and bitmaps.
     */
    private void reloadPosters() {
        new AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String, String>>>>() {
            private final StringBuffer errors = new StringBuffer();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null) {
                    ((MainBaseActivity) getActivity()).showWaitMessage();
                }
            }

            @Override
            protected HashMap<String, ArrayList<HashMap<String, String>>> doInBackground(Void... voids) {

                HashMap<String, ArrayList<HashMap<String, String>>> result = new HashMap<>();

                SocialRequest socialRequest = new SocialRequest();

                HashMap<String, String> parameters = new HashMap<>();

                // check if movie or series

                if (!TextUtils.isEmpty(movieId)) {
                    parameters.put("movieid", movieId);
                    parameters.put("locale", locale);

                    result = socialRequest.fetchElements(SocialRequest.SocialCommand.CommandLoadMoviePosters, parameters, errors, 30000);
                } else if (!TextUtils.isEmpty(seriesId)) {
                    parameters.put("seriesid", seriesId);
                    parameters.put("locale", locale);

                    result = socialRequest.fetchElements(SocialRequest.SocialCommand.CommandLoadSeriePosters, parameters, errors, 30000);
                }

                return result;
            }

            @Override
            protected void onPostExecute(HashMap<String, ArrayList<HashMap<String, String>>> result) {
                super.onPostExecute(result);

                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgress();

                if (!TextUtils.isEmpty(errors.toString())) {
                    new ErrorDialog(getActivity(), errors.toString());
                } else {
                    applyUserSelections(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies selection, user rating, global rating and language from the reloaded data onto the
     * shown items, matched by posterId. Reloaded posters that are not shown are ignored, and when
     * two entries share an id the later one wins. The list is not re-filtered or re-sorted, so a
     * poster whose language changed stays where it is.
     */
    private void applyUserSelections(HashMap<String, ArrayList<HashMap<String, String>>> result) {
        if (result == null || result.size() == 0) {
            return;
        }

        // structure result

        HashMap<String, PosterItem> sorter = new HashMap<>();

        List<HashMap<String, String>> posterEntries = result.get("posters");
        for (HashMap<String, String> poster : posterEntries) {
            PosterItem item = new PosterItem();

            if (poster.containsKey("File")) {
                item.file = poster.get("File").trim();
            }
            if (poster.containsKey("Hash")) {
                item.hash = poster.get("Hash").trim();
            }
            if (poster.containsKey("Id")) {
                item.posterId = poster.get("Id").trim();
            }
            if (poster.containsKey("IsUserSelected")) {
                item.userSelected = poster.get("IsUserSelected").toLowerCase().equals("true");
            }
            if (poster.containsKey("LanguageCode")) {
                item.posterLanguageCode = poster.get("LanguageCode").trim();
            }
            if (poster.containsKey("Number")) {
                item.number = Integer.parseInt(poster.get("Number").trim());
            }
            if (poster.containsKey("Rating")) {
                item.rating = Integer.parseInt(poster.get("Rating").trim());
            }
            if (poster.containsKey("Resolution")) {
                item.resolution = Long.parseLong(poster.get("Resolution").trim());
            }
            if (poster.containsKey("ThumbFile")) {
                item.thumbFile = poster.get("ThumbFile").trim();
            }
            if (poster.containsKey("UserRating")) {
                item.userRating = Integer.parseInt(poster.get("UserRating").trim());
            }

            // Keyed by posterId so that shown items can be matched in one lookup each.
            sorter.put(item.posterId, item);
        }

        // apply selections from the reloaded data

        for (PosterItem item : posters) {
            if (sorter.containsKey(item.posterId)) {
                item.userSelected = sorter.get(item.posterId).userSelected;
                item.userRating = sorter.get(item.posterId).userRating;
                item.rating = sorter.get(item.posterId).rating;
                item.posterLanguageCode = sorter.get(item.posterId).posterLanguageCode;
            }
        }

        // notifyDataSetChanged rebinds the visible rows, and the refresh calls also update every
        // tracked row view directly from its tag.
        posterAdapter.notifyDataSetChanged();
        posterAdapter.refreshYourRatings();
        posterAdapter.refreshGlobalRatings();
        posterAdapter.refreshLanguageValues();
        posterAdapter.refreshHints();
        posterAdapter.refreshMarks();
    }

    /**
     * Clears the adapter's thumbnails before recycling, so no ImageView draws a recycled bitmap.
     * It then recycles each bitmap, nulls it and empties the list passed in.
     */
    private void recycleBitmaps(ArrayList<PosterItem> setup) {
        if (setup == null) {
            return;
        }

        if (posterAdapter != null) {
            posterAdapter.clearThumbs();
        }

        for (PosterItem setupItem : setup) {
            if (setupItem.bitmap != null && !setupItem.bitmap.isRecycled()) {
                setupItem.bitmap.recycle();
                setupItem.bitmap = null;
            }
        }

        // Emptying the list keeps stale positions from resolving to items whose bitmaps are gone.
        setup.clear();
    }

    /**
     * Sends a language code for a poster that has none; the id passed in is sent as movieid. On
     * success the list is merged with fresh data so the new language shows.
     */
    private void contributeLanguage(final String movieId, final String languageCode) {
        new AsyncTask<Void, Void, Void>() {
            private final StringBuffer errors = new StringBuffer();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null) {
                    ((MainBaseActivity) getActivity()).showWaitMessage();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {

                SocialRequest.SocialCommand command = SocialRequest.SocialCommand.CommandContributeMovieImageLanguage;

                SocialRequest socialRequest = new SocialRequest();

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("type", "Poster");
                parameters.put("movieid", movieId);
                parameters.put("languagecode", languageCode);

                // invoke

                socialRequest.fetchAttributes(command, parameters, errors, 30000);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgress();

                if (!TextUtils.isEmpty(errors.toString())) {
                    new ErrorDialog(getActivity(), errors.toString());
                } else {
                    reloadPosters();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Binds one row per poster and keeps every row view it inflates in tracking lists, so the
     * refresh methods can update rows in place. Each view's tag holds the position it was last
     * bound to, and the listeners reach posters through that tag.
     */
    private class PosterAdapter extends BaseAdapter {

        /**
         * These lists grow by one entry per inflated row. Recycled rows are already in them, so
         * they are not added twice.
         */
        private ArrayList<ImageView> thumbViews = new ArrayList<>();
        private ArrayList<RatingBar> yourRatingBars = new ArrayList<>();
        private ArrayList<RatingBar> globalRatingBars = new ArrayList<>();
        private ArrayList<TextView> languageValueViews = new ArrayList<>();
        private ArrayList<TextView> hintViews = new ArrayList<>();
        private ArrayList<ImageView> markViews = new ArrayList<>();

        private final View.OnClickListener reportClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // Position comes from the tag set in getView. The poster id is passed as the
                // report's id.
                int pos = (int) view1.getTag();
                showReportIncorrectDialog(posters.get(pos).posterId);
            }
        };

        private final View.OnLongClickListener posterLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the full-size poster; a short press on the same thumbnail
                // toggles selection.
                Integer pos = (Integer) v.getTag();
                if (pos == null) {
                    return true;
                }

                openPosterImage(posters.get(pos).posterId, posters.get(pos).file);

                return true;
            }
        };

        private View.OnClickListener selectClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                Integer pos = (Integer) view1.getTag();
                if (pos == null) {
                    return;
                }

                // Marks the screen as changed for getExtraArgs before the request runs.
                ratingChanged = true;

                // Passing the negated flag makes one tap select an unselected poster and deselect
                // a selected one.
                setUserSelectedPoster((int) pos, !posters.get(pos).userSelected);
            }
        };

        /**
         * Attached to both the personal and the global rating containers, so either one opens the
         * dialog for the user's own rating.
         */
        private final View.OnClickListener ratingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final int position = (int) view.getTag();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                final RatingBar ratingBar = (RatingBar) View.inflate(getActivity(), R.layout.personal_rating_bar, null);
                // Stored ratings are twice the star count; example: userRating 7 shows 3.5 stars.
                // Values of 0 or below leave the bar at its inflated default.
                if (posters.get(position).userRating > 0) {
                    ratingBar.setRating((float) posters.get(position).userRating / 2);
                }

                LinearLayout container = new LinearLayout(getActivity());
                container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.setGravity(Gravity.CENTER_HORIZONTAL);
                container.addView(ratingBar);

                builder.setTitle(R.string.your_rating);
                builder.setView(container);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Converts back to the stored scale: 3.5 stars becomes 7.
                        int rating = (int) (ratingBar.getRating() * 2);
                        ratePoster(posters.get(position).posterId, rating);

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.no_rating, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 asks the server to clear the user's rating.
                        int rating = -1;
                        ratePoster(posters.get(position).posterId, rating);

                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        };

        private View.OnClickListener languageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer pos = (Integer) view.getTag();
                if (pos == null) {
                    return;
                }

                // Stored so the picker callback in chooseLanguage knows which poster to contribute
                // for.
                selectedPosterId = posters.get(pos).posterId;
                chooseLanguage(posters.get(pos).posterLanguageCode);
            }
        };

        /**
         * Detaches bitmaps from all tracked thumbnails. The bitmaps themselves are recycled by
         * recycleBitmaps.
         */
        private void clearThumbs() {
            for (ImageView view : thumbViews) {
                view.setImageBitmap(null);
            }
        }

        /**
         * True when any shown poster is the user's choice. updateMark calls it only for position
         * 0.
         */
        private boolean hasUserSelection() {
            for (PosterItem item : posters) {
                if (item.userSelected) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Every row that is neither selected nor the fallback first row hides its mark but keeps
         * the space (INVISIBLE).
         */
        private void updateMark(ImageView view, int position) {
            if (posters.get(position).userSelected) {
                // selected-poster mark drawable
                view.setImageResource(2131231295);
                view.setVisibility(View.VISIBLE);
            } else {
                if ((position == 0) && !hasUserSelection()) {
                    // first entry is used when nothing is selected
                    view.setImageResource(2131231294);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Updates the tracked hint views from their tags. A view is tagged on its first bind, so
         * every tracked view has a position.
         */
        public void refreshHints() {
            for (TextView view : hintViews) {
                Integer pos = (Integer) view.getTag();

                view.setText(posters.get(pos).userSelected
                                     ? R.string.poster_deselect_hint
                                     : R.string.poster_select_hint);
            }
        }

        public void refreshMarks() {
            for (ImageView view : markViews) {
                Integer pos = (Integer) view.getTag();

                updateMark(view, pos);
            }
        }

        /**
         * Called after a thumbnail finishes loading. Every tracked thumbnail whose tag is an
         * in-range position is redrawn, which also covers a row rebound to another position while
         * the download ran.
         */
        private void refreshThumbs() {
            for (ImageView view : thumbViews) {
                if (view.getTag() == null || !(view.getTag() instanceof Integer)) {
                    continue;
                }

                Integer pos = (Integer) view.getTag();
                if (pos < posters.size()) {
                    view.setImageBitmap(posters.get(pos).bitmap);
                }
            }
        }

        public void refreshLanguageValues() {
            for (TextView view : languageValueViews) {
                Integer pos = (Integer) view.getTag();

                // Text comes from the language code each time, so a code updated by
                // applyUserSelections shows here.
                Language language = Language.fromCode(posters.get(pos).posterLanguageCode);
                view.setText(Language.getDisplayName(getContext(), language));
            }
        }

        /**
         * Same halving as getView: userRating 10 shows 5 stars.
         */
        public void refreshYourRatings() {
            for (RatingBar bar : yourRatingBars) {
                Integer pos = (Integer) bar.getTag();

                bar.setRating((float) posters.get(pos).userRating / 2);
            }
        }

        public void refreshGlobalRatings() {
            for (RatingBar bar : globalRatingBars) {
                Integer pos = (Integer) bar.getTag();

                bar.setRating((float) posters.get(pos).rating / 2);
            }
        }

        @Override
        public int getCount() {
            return posters.size();
        }

        @Override
        public Object getItem(int position) {
            return posters.get(position);
        }

        /**
         * Positions double as ids, so ids change whenever showPosters rebuilds the list.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row and wires listeners only for a new view. Every call then rebinds texts,
         * ratings, thumbnail, language, mark, hint and tags for the position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.posters_list_item, parent, false);

                TextView reportButton = (TextView) v.findViewById(R.id.report_incorrect_button);
                reportButton.setOnClickListener(reportClickListener);

                ImageView thumb = (ImageView) v.findViewById(R.id.thumb);
                thumb.setOnLongClickListener(posterLongClickListener);
                thumb.setOnClickListener(selectClickListener);
                thumbViews.add(thumb);

                LinearLayout myRatingContainer = (LinearLayout) v.findViewById(R.id.your_rating_container);
                myRatingContainer.setOnClickListener(ratingClickListener);

                LinearLayout globalRatingContainer = (LinearLayout) v.findViewById(R.id.global_rating_container);
                globalRatingContainer.setOnClickListener(ratingClickListener);

                RatingBar myRatingBar = (RatingBar) v.findViewById(R.id.your_rating);
                yourRatingBars.add(myRatingBar);
                RatingBar globalRatingBar = (RatingBar) v.findViewById(R.id.global_rating);
                globalRatingBars.add(globalRatingBar);

                LinearLayout languageContainer = (LinearLayout) v.findViewById(R.id.language_container);
                languageContainer.setOnClickListener(languageClickListener);

                TextView languageValue = (TextView) v.findViewById(R.id.language_value);
                languageValueViews.add(languageValue);

                TextView hint = (TextView) v.findViewById(R.id.hint);
                hintViews.add(hint);

                ImageView mark = (ImageView) v.findViewById(R.id.mark);
                markViews.add(mark);
            } else {
                v = convertView;
            }
            TextView posterNumber = (TextView) v.findViewById(R.id.poster_number);
            // poster_no is a format string filled with the poster number.
            posterNumber.setText(String.format(getString(R.string.poster_no), posters.get(position).number));

            ImageView thumb = (ImageView) v.findViewById(R.id.thumb);

            // A cached bitmap is shown at once; otherwise a thumbnail download starts, and a row
            // with no thumb file is cleared.
            if (posters.get(position).bitmap != null) {
                thumb.setImageBitmap(posters.get(position).bitmap);
            } else if (!TextUtils.isEmpty(posters.get(position).thumbFile)) {
                final String thumbFile = posters.get(position).thumbFile;
                // The thumbnail is stored on the item at the captured position, not on this view,
                // because the view may be rebound to another poster before the download ends.
                // refreshThumbs then redraws whatever view shows that position.
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        return !TextUtils.isEmpty(thumbFile)
                               ? CoverImageUtils.downloadAndCrop(thumbFile, true, thumbWidth, thumbHeight)
                               : null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);

                        // After the fragment is detached, the downloaded bitmap is recycled rather
                        // than kept.
                        if (getActivity() == null) {
                            if (result != null && !result.isRecycled()) {
                                result.recycle();
                            }
                            return;
                        }

                        // If the list shrank during the download, the bitmap has no item and is
                        // recycled.
                        if (posters.size() > position) {
                            posters.get(position).bitmap = result;
                            refreshThumbs();
                        } else {
                            // recycle unused thumb
                            if (result != null && !result.isRecycled()) {
                                result.recycle();
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                thumb.setImageBitmap(null);
            }

            // Tags are set on every bind because a recycled row still holds the tags of its
            // previous position.
            thumb.setTag(position);

            TextView reportButton = (TextView) v.findViewById(R.id.report_incorrect_button);
            reportButton.setTag(position);

            RatingBar globalRatingBar = (RatingBar) v.findViewById(R.id.global_rating);
            globalRatingBar.setRating((float) posters.get(position).rating / 2);
            globalRatingBar.setTag(position);

            RatingBar myRatingBar = (RatingBar) v.findViewById(R.id.your_rating);
            myRatingBar.setRating((float) posters.get(position).userRating / 2);
            myRatingBar.setTag(position);

            LinearLayout myRatingContainer = (LinearLayout) v.findViewById(R.id.your_rating_container);
            myRatingContainer.setTag(position);

            LinearLayout globalRatingContainer = (LinearLayout) v.findViewById(R.id.global_rating_container);
            globalRatingContainer.setTag(position);

            TextView languageValue = (TextView) v.findViewById(R.id.language_value);
            Language language = Language.fromCode(posters.get(position).posterLanguageCode);
            languageValue.setText(Language.getDisplayName(getContext(), language));
            languageValue.setTag(position);

            LinearLayout languageContainer = (LinearLayout) v.findViewById(R.id.language_container);
            languageContainer.setTag(position);

            ImageView mark = (ImageView) v.findViewById(R.id.mark);
            updateMark(mark, position);
            mark.setTag(position);

            TextView hint = (TextView) v.findViewById(R.id.hint);
            hint.setText(posters.get(position).userSelected
                                 ? R.string.poster_deselect_hint
                                 : R.string.poster_select_hint);
            hint.setTag(position);

            // The row's own tag mirrors the position like its child views.
            v.setTag(position);

            return v;
        }
    }

    /**
     * One poster as parsed from the server response. Numbers default to -1 and text to empty when
     * the response omits a field. bitmap holds the loaded thumbnail until recycleBitmaps recycles
     * it.
     */
    private class PosterItem implements Comparable<PosterItem> {

        public String file = "";
        public String hash = "";
        public String posterId = "";
        public boolean userSelected = false;
        public String posterLanguageCode = "";
        public int number = -1;
        public int rating = -1;
        /**
         * long, because resolution is parsed with Long.parseLong.
         */
        public long resolution = -1;
        public String thumbFile = "";
        public int userRating = -1;
        public Bitmap bitmap = null;

        @Override
        public int compareTo(PosterItem o) {
            // Natural order is by poster number, ascending; sortPosters supplies its own
            // comparator instead.
            return Integer.valueOf(number).compareTo(o.number);
        }
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.SELECT_POSTER;
    }

    /**
     * Returns an empty Bundle once a poster selection was toggled, and null otherwise.
     */
    @Override
    public Bundle getExtraArgs() {
        if (ratingChanged) {
            return new Bundle();
        }

        return null;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_poster;
    }

    /**
     * Shown when the poster already has a language code; the message points the user to the report
     * action instead.
     */
    private void showCannotChangeLanguageDialog() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        alertbox.setMessage(getString(R.string.dialog_message_cannot_change_poster_language_report_incorrect_instead))
                .setTitle(getString(R.string.language)).setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog className = alertbox.create();
        className.show();
    }

    /**
     * Builds the "?" action view with a margin-sized spacer on each side, and clicking anywhere in
     * it opens the help dialog. Returns null when there is no activity.
     */
    private LinearLayout createHelpButton() {
        LinearLayout helpButtonContainer;

        if (getActivity() != null) {
            helpButtonContainer = new LinearLayout(getActivity());
            helpButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
            helpButtonContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            helpButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    View container = inflater.inflate(R.layout.posters_list_help_dialog, null);
                    AlertDialog dialog = builder.setView(container).create();

                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });

            TextView helpButton = new TextView(getActivity());
            helpButton.setGravity(Gravity.CENTER);
            helpButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            helpButton.setText("?");
            helpButton.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));

            Space leftBuffer = new Space(getActivity());
            leftBuffer.setLayoutParams(new LinearLayout.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), ViewGroup.LayoutParams.MATCH_PARENT));

            Space rightBuffer = new Space(getActivity());
            rightBuffer.setLayoutParams(new LinearLayout.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), ViewGroup.LayoutParams.MATCH_PARENT));

            helpButtonContainer.addView(leftBuffer);
            helpButtonContainer.addView(helpButton);
            helpButtonContainer.addView(rightBuffer);
        } else {
            helpButtonContainer = null;
        }

        return helpButtonContainer;
    }

    private void showMissingDataPromptIfNeeded() {
        if (getActivity() == null) {
            return;
        }

        MainBaseActivity mainBaseActivity = (MainBaseActivity) getActivity();

        // When the activity holds a pending result for the add-missing-data screen, the pending
        // bundle is taken and the list is loaded from scratch.
        if (mainBaseActivity.hasPendingFragment(FragmentRouter.Screen.ADD_MISSING_DATA_FIELD)) {
            mainBaseActivity.takePendingBundle();

            loadPosters();
        }
    }

    /**
     * Downloads the full poster into the temp folder as imageId.jpg and opens it in the cover
     * viewer. An existing file is reused without downloading again. A non-empty error from the
     * download shows the load-failed message instead.
     */
    private void openPosterImage(final String imageId, final String url) {
        new AsyncTask<Void, Void, String>() {
            private String errorMessage = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null) {
                    ((MainBaseActivity) getActivity()).showWaitMessage();
                }
            }

            @Override
            protected String doInBackground(Void... voids) {

                // download to temp
                String toFile = StorageManager.INSTANCE.getTempFolder() + File.separator + imageId + ".jpg";
                File file = new File(toFile);

                // The file name depends only on the image id, so a second long press on the same
                // poster reuses the file until the temp folder is cleared.
                if (!file.exists()) {
                    String error = SyncManager.instance.downloadImageFile(url, toFile);

                    if (!TextUtils.isEmpty(error)) {
                        errorMessage = loadFailedMessage;
                    }
                }

                // The path is returned even on failure; onPostExecute checks errorMessage before
                // using it.
                return toFile;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgress();

                if (TextUtils.isEmpty(errorMessage)) {
                    Bundle args = new Bundle();

                    args.putString(CoverViewerFragment.ArgumentKey.ImageFilePath.name(), result);

                    ((MainBaseActivity) getActivity()).showFragmentWithArgs(FragmentRouter.Screen.COVER_VIEWER, args);
                } else {
                    new ErrorDialog(getActivity(), errorMessage);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The checked item is the filter ordinal minus one: DEFAULT checks index 0 and ALL checks
     * index 1. Picking the other entry saves it and reloads the list, because filtering happens
     * only in showPosters. Picking the current entry just closes the dialog.
     */
    private void showLanguageChooser() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.languages)
                .setSingleChoiceItems(languageChoices, languageFilter.ordinal() - 1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (languageFilter.ordinal() - 1 != which) {
                            // which + 1 maps the chooser index back to the ordinal: index 1 gives
                            // ALL.
                            languageFilter = PosterSelectFragment.LanguageFilter.values()[which + 1];

                            dialogInterface.dismiss();

                            updateFilterIcon();
                            saveLanguageFilter();

                            loadPosters();
                        } else {
                            dialogInterface.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                });

        dialog.create().show();
    }

    /**
     * Stored as the enum ordinal under the same key that onCreate reads.
     */
    private void saveLanguageFilter() {
        AppSettings.getInstance().getDefaultPreferences().edit()
                .putInt("POSTERS_LIST_VISIBLE_LANGUAGES_FILTER", languageFilter.ordinal())
                .apply();
    }

    /**
     * The null check covers a menu that has no filter item.
     */
    private void updateFilterIcon() {
        // drawable resource ids for the active and the default filter state
        int icon = languageFilter != PosterSelectFragment.LanguageFilter.DEFAULT
                   ? 2131231071
                   : 2131231072;

        MenuItem item = optionsMenu.findItem(R.id.action_bar_btn_filter);
        if (item != null) {
            item.setIcon(icon);
        }
    }

    /**
     * Shows the active filter's label and highlights the row label whenever the filter is not
     * DEFAULT. It indexes languageChoices with ordinal minus one, like the chooser.
     */
    private void updateLanguageFilterLabel() {
        TextView valueView, labelView;

        valueView = languagesItemView.findViewById(R.id.menu_item_languages_value);
        valueView.setText(languageChoices[languageFilter.ordinal() - 1]);
        labelView = languagesItemView.findViewById(R.id.menu_item_languages_label);
        labelView.setTextColor(ThemeUtils.getThemeColor(getActivity(), (languageFilter == PosterSelectFragment.LanguageFilter.DEFAULT)
                                                        ? R.attr.text_1Color
                                                        : R.attr.blue_selectedColor));
    }

    /**
     * A poster with any language code cannot be changed here. Only a poster without a code gets
     * the picker, and the picked code is contributed for selectedPosterId.
     */
    private void chooseLanguage(String languageCode) {
        if (!TextUtils.isEmpty(languageCode)) {
            showCannotChangeLanguageDialog();
        } else {
            DialogHelper.showLanguageDialog(getContext(), Language.UNDEFINED, true, new DialogHelper.LanguageDropDownListener() {
                @Override
                public void onSelected(Language language) {
                    // contribute language code

                    contributeLanguage(selectedPosterId, language.code);
                }
            });
        }
    }
}
