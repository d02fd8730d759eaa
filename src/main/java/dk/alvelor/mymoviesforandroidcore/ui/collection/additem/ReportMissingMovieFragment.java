/*
 * A form screen for reporting a movie that is not in the catalogue. The user types a title,
 * production year and web link, and picks a country from a dialog. The toolbar's done action then
 * validates the form, copies the views into a Parcelable holder and posts it on a background
 * thread through SocialRequest. That holder, reportData, is the state the methods share: the
 * country picker writes to it, onSaveInstanceState parcels it, and restoreState reads it back once
 * the views are bound. The result of the post decides between a success dialog that leaves the
 * screen and an error dialog that keeps the form open.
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

public class ReportMissingMovieFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Holds the four report fields, and is what carries them across a configuration change inside
     * the saved-instance Bundle.
     */
    public static class ReportMissingMovieData implements Parcelable {
        public String title, year, country, weblink;

        /**
         * Starts every field as an empty string, not null, so code that reads country before any
         * pick sees an empty value.
         */
        public ReportMissingMovieData() {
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
         * Used by CREATOR. It reads title, year, country and weblink in the order that
         * writeToParcel wrote them.
         */
        protected ReportMissingMovieData(Parcel in) {
            this.title = in.readString();
            this.year = in.readString();
            this.country = in.readString();
            this.weblink = in.readString();
        }

        /**
         * Needed by the Parcelable contract so that Bundle.getParcelable can rebuild the holder.
         */
        public static final Parcelable.Creator<ReportMissingMovieData> CREATOR = new Parcelable.Creator<ReportMissingMovieData>() {
            @Override
            public ReportMissingMovieData createFromParcel(Parcel source) {
                return new ReportMissingMovieData(source);
            }

            @Override
            public ReportMissingMovieData[] newArray(int size) {
                return new ReportMissingMovieData[size];
            }
        };
    }

    /**
     * Created in onCreate and replaced by the saved copy in restoreState. It is refilled from the
     * views before each send or save.
     */
    private ReportMissingMovieData reportData = null;

    private EditText titleInput = null;
    private EditText yearInput = null;
    private TextView countryView = null;
    private ImageView countryFlagView = null;
    private RelativeLayout countryContainer = null;
    private EditText websiteInput = null;

    /**
     * Runs when the done action is pressed. The checks run in order, and each failure shows a
     * message and stops. First, title, year and website must all be non-empty. Then the country
     * label must be neither empty nor equal to the required string. Only after both pass does it
     * hide the keyboard and start the send.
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

        // Asks to hide the soft keyboard with each input's window token, since any of the three
        // may hold focus.
        InputMethodManager immgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        immgr.hideSoftInputFromWindow(this.titleInput.getWindowToken(), 0);
        immgr.hideSoftInputFromWindow(this.yearInput.getWindowToken(), 0);
        immgr.hideSoftInputFromWindow(this.websiteInput.getWindowToken(), 0);

        // Copies the views into reportData here on the UI thread, before the background task reads
        // them in sendReport.
        fillReportData(reportData);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String errorMessage) {
                super.onPostExecute(errorMessage);
                // The fragment may have been detached while the request ran. Without this check,
                // the cast and the dialogs below would work on a null activity.
                if (getActivity() == null) return;
                ((MainBaseActivity) getActivity()).dismissProgress();
                // sendReport returns an empty string on success, so emptiness alone picks which
                // dialog to show.
                if (TextUtils.isEmpty(errorMessage)) {
                    showSuccessDialog();
                } else {
                    showErrorDialog(errorMessage);
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the request. The host activity must be a
                // MainBaseActivity, and onPostExecute dismisses its wait message again.
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitMessage();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Runs off the UI thread. The task is started on AsyncTask's thread pool executor
                // rather than the default serial one.
                return sendReport();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up the form views in the inflated layout and makes the whole country row clickable. It
     * must run before restoreState, which calls showCountry on these views.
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
        // Sends the four report fields plus the app's store id and version name. fetchAttributes
        // gets a timeout value of 30000 and a buffer for any error text.
        SocialRequest req = new SocialRequest();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("title", reportData.title);
        params.put("year", reportData.year);
        params.put("country", reportData.country);
        params.put("weblink", reportData.weblink);
        params.put("client", MyMoviesApp.edition.storeId);
        params.put("client_version", MyMoviesApp.versionName);

        StringBuffer errorMessage = new StringBuffer();

        HashMap<String, String> res = req.fetchAttributes(SocialRequest.SocialCommand.CommandReportMissingMovie, params, errorMessage, 30000);
        // Any one of three signs means failure: a non-empty error buffer, a null result, or a
        // status other than ok. For example, a null result with an empty buffer returns the fixed
        // text Error sending request. A buffer that holds a message returns that message instead.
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
        // The saved copy replaces the holder built in onCreate. Only the country is pushed back to
        // the views here; the text fields are not set from reportData.
        reportData = savedInstanceState.getParcelable("mReportMissingMovieData");
        if (!TextUtils.isEmpty(reportData.country)) {
            showCountry(Country.fromName(reportData.country));
        }
    }

    /**
     * The dialog can't be cancelled, so the user must press OK. OK only dismisses it, which leaves
     * the form and its input in place for another try.
     */
    private void showErrorDialog(String errorMessage) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle(R.string.report_not_submitted_title)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * This dialog can't be cancelled either. Its OK button hands this fragment to the host
     * activity's popBackIfNotCollection.
     */
    private void showSuccessDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle(R.string.report_submitted_title)
                .setMessage(getString(R.string.report_submitted_prompt))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainBaseActivity) getActivity()).popBackIfNotCollection(ReportMissingMovieFragment.this);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the flag and the localised name, and stores the country's name as the view's tag.
     * fillReportData reads that tag, not the shown text, so the value sent is the name rather than
     * the translated label. It also switches the label to the theme's text_1Color.
     */
    private void showCountry(Country country) {
        countryFlagView.setVisibility(View.VISIBLE);
        countryFlagView.setImageResource(country.flagResId);
        countryView.setText(getString(country.nameResId));
        countryView.setTag(country.name);
        countryView.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
    }

    /**
     * The country comes from the tag set by showCountry, so it is null if showCountry has not run
     * on the current view. A null country saved this way is skipped by restoreState, because
     * TextUtils.isEmpty treats null as empty.
     */
    private void fillReportData(ReportMissingMovieData reportData) {
        reportData.title = String.valueOf(titleInput.getText());
        reportData.year = String.valueOf(yearInput.getText());
        reportData.weblink = String.valueOf(websiteInput.getText());
        reportData.country = (String) countryView.getTag();
    }

    @Override
    public void onClick(View view) {
        // Hands the current country from reportData to the list dialog. A pick is written to
        // reportData at once and shown, before fillReportData ever runs.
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
        // A fresh empty holder, which onCreateView may replace with a saved one.
        reportData = new ReportMissingMovieData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.missing_movie, container, false);
        // The order matters: the views are bound before restoreState, so showCountry has views to
        // update.
        bindViews(rootView);
        restoreState(savedInstanceState);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() == null) {
            return;
        }
        // Clears the menu before adding the single done item, so repeated calls do not stack
        // duplicate items.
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

        // Returns the item just added under action_bar_btn_done.
        MenuItem doneItem = menu.findItem(R.id.action_bar_btn_done);
        doneItem.setVisible(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Refreshes reportData from the views first, so the parcel holds what is on screen,
        // including the country tag.
        fillReportData(reportData);
        outState.putParcelable("mReportMissingMovieData", reportData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.REPORT_MISSING_MOVIE;
    }

    @Override
    public int getTitleResId() {
        return R.string.missing_movie;
    }
}
