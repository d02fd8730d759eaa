/*
 * A form screen for reporting a TV series that is not in the catalogue. It takes a title, year,
 * web link and a country picked from a dialog. The toolbar's done action validates them, copies
 * them into a Parcelable holder and posts them in the background with SocialRequest's TV series
 * command. The reportData holder ties the steps together: the country picker updates it, it is
 * saved and restored through the instance Bundle, and it is filled from the views just before
 * sending. Success shows a dialog whose OK leaves the screen, and failure shows a dialog that
 * keeps the form for another try.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.additem;

import app.api.SocialRequest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.model.Country;

import java.util.HashMap;

import app.util.BaseFragment;
import app.util.DialogHelper;
import app.util.FragmentRouter;
import app.util.ThemeUtils;

public class ReportMissingTvSeriesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Carries the four report fields between the views, the background send and the saved-instance
     * Bundle.
     */
    public static class ReportMissingTvSeriesData implements Parcelable {
        public String title, year, country, weblink;

        /**
         * Every field starts as an empty string, so reading country before a pick gives an empty
         * value, not null.
         */
        public ReportMissingTvSeriesData() {
            this.title = "";
            this.year = "";
            this.country = "";
            this.weblink = "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.year);
            dest.writeString(this.country);
            dest.writeString(this.weblink);
        }

        /**
         * Called by CREATOR, and reads the fields back in the order writeToParcel wrote them.
         */
        protected ReportMissingTvSeriesData(Parcel in) {
            this.title = in.readString();
            this.year = in.readString();
            this.country = in.readString();
            this.weblink = in.readString();
        }

        /**
         * The Parcelable contract requires this so Bundle.getParcelable can rebuild the holder.
         */
        public static final Creator<ReportMissingTvSeriesData> CREATOR = new Creator<ReportMissingTvSeriesData>() {
            @Override
            public ReportMissingTvSeriesData createFromParcel(Parcel source) {
                return new ReportMissingTvSeriesData(source);
            }

            @Override
            public ReportMissingTvSeriesData[] newArray(int size) {
                return new ReportMissingTvSeriesData[size];
            }
        };
    }

    /**
     * Set in onCreate, possibly replaced in restoreState, and refilled from the views before
     * sending or saving.
     */
    private ReportMissingTvSeriesData reportData = null;

    private EditText titleInput = null;
    private EditText yearInput = null;
    private TextView countryView = null;
    private ImageView countryFlagView = null;
    private RelativeLayout countryContainer = null;
    private EditText websiteInput = null;

    /**
     * Runs when the done action is pressed. It validates in two steps, and each failure shows a
     * message and returns. First, the title, year and website inputs must all be non-empty.
     * Second, the country label must not be empty or equal to the required string. It then hides
     * the keyboard, fills reportData and starts the request.
     */
    private void submitReport() {
        if (titleInput.getText().length() == 0 ||
                yearInput.getText().length() == 0 ||
                websiteInput.getText().length() == 0) {
            DialogHelper.showMessageDialog(getActivity(), R.string.fill_all_fields, R.string.ok);
            return;
        }

        if (TextUtils.isEmpty(countryView.getText()) ||
                TextUtils.equals(countryView.getText(), getActivity().getString(R.string.required))) {
            DialogHelper.showMessageDialog(getActivity(), R.string.input_country, R.string.ok);
            return;
        }

        // Hides the soft keyboard through each input's window token, as any of the three inputs
        // may have focus.
        InputMethodManager immgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        immgr.hideSoftInputFromWindow(this.titleInput.getWindowToken(), 0);
        immgr.hideSoftInputFromWindow(this.yearInput.getWindowToken(), 0);
        immgr.hideSoftInputFromWindow(this.websiteInput.getWindowToken(), 0);

        // Runs on the UI thread, before the background task reads reportData.
        fillReportData(reportData);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String errorMessage) {
                super.onPostExecute(errorMessage);
                // Guards against the fragment having been detached during the request. Otherwise
                // the activity cast and the dialogs would run against null.
                if (getActivity() == null) return;
                ((MainBaseActivity) getActivity()).dismissProgress();
                // An empty result means sendReport saw success.
                if (TextUtils.isEmpty(errorMessage)) {
                    showSuccessDialog();
                } else {
                    showErrorDialog(errorMessage);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitMessage();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Runs off the UI thread, on AsyncTask's thread pool executor rather than the
                // serial default.
                return sendReport();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finds the form views and makes the whole country row clickable. It has to run before
     * restoreState, whose showCountry call uses these views.
     */
    private void bindViews(View rootView) {
        titleInput = (EditText) rootView.findViewById(R.id.title);
        yearInput = (EditText) rootView.findViewById(R.id.production_year);
        countryView = (TextView) rootView.findViewById(R.id.country);
        countryFlagView = (ImageView) rootView.findViewById(R.id.country_flag);
        countryContainer = (RelativeLayout) rootView.findViewById(R.id.country_container);
        websiteInput = (EditText) rootView.findViewById(R.id.website);
        countryContainer.setOnClickListener(this);
    }

    // Returns an empty string on success, otherwise the error message to show
    private String sendReport() {
        // Builds the request from the four report fields plus the app's store id and version name.
        // fetchAttributes receives a timeout value of 30000 and a buffer for any error text.
        SocialRequest req = new SocialRequest();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("title", reportData.title);
        params.put("year", reportData.year);
        params.put("country", reportData.country);
        params.put("weblink", reportData.weblink);
        params.put("client", MyMoviesApp.edition.storeId);
        params.put("client_version", MyMoviesApp.versionName);

        StringBuffer errorMessage = new StringBuffer();

        HashMap<String, String> res = req.fetchAttributes(SocialRequest.SocialCommand.CommandReportMissingTVSeries, params, errorMessage, 30000);
        // Failure is a non-empty error buffer, a null result, or a status other than ok. For
        // example, a null result with an empty buffer returns Error sending request. A buffer that
        // holds a message returns that text.
        if (errorMessage.length() != 0 || res == null || !res.get("status").equals("ok")) {
            if (TextUtils.isEmpty(errorMessage.toString())) {
                return "Error sending request";
            }
            return errorMessage.toString();
        }
        return "";
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) { return; }
        // Swaps in the saved holder. Only the country is redrawn from it; the text inputs are not
        // set from reportData here.
        reportData = savedInstanceState.getParcelable("mReportMissingTvSeriesData");
        if (!TextUtils.isEmpty(reportData.country)) {
            showCountry(Country.fromName(reportData.country));
        }
    }

    private void showErrorDialog(String errorMessage) {
        // Falls back to the report_not_submitted_prompt2 string when given an empty or null
        // message.
        String message = TextUtils.isEmpty(errorMessage) ? getString(R.string.report_not_submitted_prompt2) : errorMessage;
        // The dialog can't be cancelled, and OK only dismisses it, so the form stays filled in.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle(R.string.report_not_submitted_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showSuccessDialog() {
        // This dialog can't be cancelled either. OK passes this fragment to the host activity's
        // popBackIfNotCollection.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle(R.string.report_submitted_title)
                .setMessage(getString(R.string.report_submitted_prompt))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainBaseActivity) getActivity()).popBackIfNotCollection(ReportMissingTvSeriesFragment.this);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Makes the flag visible, shows the localised name and stores the country's name as the tag.
     * That tag, not the shown label, is what fillReportData sends. The label colour switches to
     * the theme's text_1Color.
     */
    private void showCountry(Country country) {
        countryFlagView.setVisibility(View.VISIBLE);
        countryFlagView.setImageResource(country.flagResId);
        countryView.setText(getString(country.nameResId));
        countryView.setTag(country.name);
        countryView.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
    }

    /**
     * Country comes from the view's tag, so it is null until showCountry has run. restoreState
     * later skips a null country, because TextUtils.isEmpty treats null as empty.
     */
    private void fillReportData(ReportMissingTvSeriesData reportData) {
        reportData.title = String.valueOf(titleInput.getText());
        reportData.year = String.valueOf(yearInput.getText());
        reportData.weblink = String.valueOf(websiteInput.getText());
        reportData.country = (String) countryView.getTag();
    }

    @Override
    public void onClick(View view) {
        // Passes the current country from reportData to the list dialog. The chosen country is
        // stored in reportData and shown straight away.
        if (view == countryContainer) {
            Country country = Country.fromName(reportData.country);
            DialogHelper.showCountryListDialog(view.getContext(), country, false,
                    new DialogHelper.CountryDropDownListener() {
                        @Override
                        public void onSelected(Country country) {
                            reportData.country = country.getName();
                            showCountry(country);
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A fresh empty holder, which onCreateView may replace with the saved copy.
        reportData = new ReportMissingTvSeriesData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the missing_movie layout, the same one the movie report screen uses. That is
        // why the view ids match.
        View rootView = inflater.inflate(R.layout.missing_movie, container, false);
        bindViews(rootView);
        // Runs after bindViews so that showCountry has the views it updates.
        restoreState(savedInstanceState);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() == null) {
            return;
        }
        // Clears the menu first, so repeated calls leave exactly one done item.
        menu.clear();
        MenuItem item;
        item = menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getActivity().getString(R.string.report_missing_title));
        item.setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                submitReport();
                return true;
            }
        });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Looks up the item just added under action_bar_btn_done.
        MenuItem doneItem = menu.findItem(R.id.action_bar_btn_done);
        doneItem.setVisible(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the on-screen values, including the country tag, into reportData before it is
        // parcelled.
        fillReportData(reportData);
        outState.putParcelable("mReportMissingTvSeriesData", reportData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.REPORT_MISSING_TV_SERIES;
    }

    @Override
    public int getTitleResId() {
        return R.string.missing_tv_series;
    }
}
