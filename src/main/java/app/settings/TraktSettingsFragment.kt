/*
 * Shows one of two preference panels depending on the stored "TraktConnected" flag, and mirrors a
 * map of six server-side Trakt flags into checkboxes. On each resume the fragment starts listening
 * for preference changes, consumes any pending auth result left by the web-view screen, and, when
 * connected, starts DownloadTraktSettingsTask, which replaces settingsValues and redraws the
 * panels. A checkbox change goes through onSharedPreferenceChanged: it snapshots settingsValues
 * into savedSettingsValues, updates the matching key and starts UploadTraktSettingsTask, whose
 * outcome either keeps the new map or writes the snapshot back to both map and checkboxes. The
 * flag suppressChanges keeps checkbox updates made by the code itself from starting uploads. The
 * nested AsyncTasks hold the fragment only weakly and reach its private state through companion
 * helpers.
 */
package app.settings

import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Xml
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.AppSettings
import app.util.ErrorDialog
import app.util.FragmentRouter
import app.xml.GenericApiResponseParser
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.UUID

/**
 * Registered as a SharedPreferences listener only between onResume and onPause, so only checkbox
 * changes made while the screen is in front lead to uploads.
 */
class TraktSettingsFragment : AddPlayerBaseFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Both panels are detached right after inflation; these references are what lets
     * updateConnectionPanels add them back later, since findPreference cannot reach a detached
     * panel.
     */
    private var disconnectedPanel: PreferenceCategory? = null
    private var connectedPanel: PreferenceCategory? = null
    /**
     * True only while applySettingsToPreferences is running.
     */
    private var suppressChanges: Boolean = false
    /**
     * Server-side keys such as "SyncMoviesFromTrakt" mapped to "True"/"False" strings. Downloads
     * fill it, the change listener edits it, and the upload writes each entry as an XML attribute.
     */
    private val settingsValues = HashMap<String, String>()
    /**
     * Copy of settingsValues taken just before each change, used to roll back when
     * UploadTraktSettingsTask reports a failure.
     */
    private val savedSettingsValues = HashMap<String, String>()

    /**
     * The thread-pool executor lets this task run alongside download or upload tasks instead of
     * queuing behind them.
     */
    private fun startDisconnect() {
        DisconnectTraktTask(WeakReference<Fragment>(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *emptyArray())
    }

    private fun startDownloadSettings() {
        DownloadTraktSettingsTask(WeakReference<Fragment>(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *emptyArray())
    }

    /**
     * Acts only when the activity still has a pending web-view screen and hands over a bundle. The
     * missing-status check comes before the missing-message check, and the status match ignores
     * case, so "true" or "TRUE" both mark the account as connected.
     */
    private fun handleTraktAuthResult() {
        val activity = activity as MainBaseActivity
        if (activity.hasPendingFragment(FragmentRouter.Screen.TRAKT_TV_INTEGRATION_WEB_VIEW)) {
            val bundle = activity.takePendingBundle()
            if (bundle != null) {
                // The bundle must hold a HashMap under "TraktAuthResult"; any other value, or none
                // at all, makes this cast throw.
                val pendingData = bundle["TraktAuthResult"] as HashMap<String, String>
                if (!pendingData.containsKey("traktauthstatus")) {
                    showMessageDialog(getString(R.string.dialog_message_trakt_tv_auth_failed_missing_param_auth_status))
                } else if (!pendingData.containsKey("traktauthmessage")) {
                    showMessageDialog(getString(R.string.dialog_message_trakt_tv_auth_failed_missing_param_auth_message))
                } else if ("True".equals(pendingData["traktauthstatus"], ignoreCase = true)) {
                    AppSettings.getInstance().preferences.edit().putBoolean("TraktConnected", true).commit()
                } else {
                    // A null message value falls back to the literal placeholder text.
                    showMessageDialog(pendingData["traktauthmessage"] ?: "<missing auth message>")
                }
                // Runs in every branch once a bundle was taken, so the panels also redraw after a
                // failed auth.
                updateConnectionPanels()
            }
        }
    }

    /**
     * Removing both panels right after inflation lets updateConnectionPanels add exactly one. The
     * !! calls require both keys to be present in R.xml.trakt_tv_integration.
     */
    private fun initPanels() {
        disconnectedPanel = findPreference("StateDisconnectedPanel")
        connectedPanel = findPreference("StateConnectedPanel")
        preferenceScreen.removePreference(disconnectedPanel!!)
        preferenceScreen.removePreference(connectedPanel!!)
    }

    private fun showDisconnectErrorDialog() {
        AlertDialog.Builder(context)
            .setMessage(R.string.dialog_message_disconnect_trakt_tv_failed)
            .setTitle(R.string.trakt_tv_integration)
            .setCancelable(true)
            .setPositiveButton(R.string.ok, null)
            .create()
            .show()
    }

    private fun showDownloadErrorDialog() {
        AlertDialog.Builder(context)
            .setMessage(R.string.dialog_message_download_trakt_tv_settings_failed)
            .setTitle(R.string.trakt_tv_integration)
            .setCancelable(true)
            .setPositiveButton(R.string.ok, null)
            .create()
            .show()
    }

    /**
     * Shared by the three auth-result branches that show text from strings or from the pending
     * result map.
     */
    private fun showMessageDialog(message: String) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setTitle(R.string.trakt_tv_integration)
            .setCancelable(true)
            .setPositiveButton(R.string.ok, null)
            .create()
            .show()
    }

    /**
     * A checkbox is checked only when its key is present and its value equals "True" ignoring
     * case; a missing key or any other string unchecks it. Example: {"SyncTVFromTrakt":"true"}
     * checks SyncTvSeriesAndEpisodes and unchecks the other five.
     */
    private fun applySettingsToPreferences(settings: HashMap<String, String>) {
        // Keeps onSharedPreferenceChanged from uploading while the checkboxes are set here
        suppressChanges = true
        val syncMovies = findPreference<CheckBoxPreference>("SyncMovies")!!
        syncMovies.isChecked = settings.containsKey("SyncMoviesFromTrakt") && "True".equals(settings["SyncMoviesFromTrakt"], ignoreCase = true)
        val syncTv = findPreference<CheckBoxPreference>("SyncTvSeriesAndEpisodes")!!
        syncTv.isChecked = settings.containsKey("SyncTVFromTrakt") && "True".equals(settings["SyncTVFromTrakt"], ignoreCase = true)
        // The checkbox key "SyncCalroLia" pairs with "SyncWatchedFromTrakt", the same pairing
        // onSharedPreferenceChanged uses in the other direction.
        val syncWatched = findPreference<CheckBoxPreference>("SyncCalroLia")!!
        syncWatched.isChecked = settings.containsKey("SyncWatchedFromTrakt") && "True".equals(settings["SyncWatchedFromTrakt"], ignoreCase = true)
        val syncRatings = findPreference<CheckBoxPreference>("SyncRatings")!!
        syncRatings.isChecked = settings.containsKey("SyncRatingsFromTrakt") && "True".equals(settings["SyncRatingsFromTrakt"], ignoreCase = true)
        val updateOnWatched = findPreference<CheckBoxPreference>("UpdateOnWatchedChanges")!!
        updateOnWatched.isChecked = settings.containsKey("UpdateTraktOnWatched") && "True".equals(settings["UpdateTraktOnWatched"], ignoreCase = true)
        val updateOnRating = findPreference<CheckBoxPreference>("UpdateOnRatingChanges")!!
        updateOnRating.isChecked = settings.containsKey("UpdateTraktOnRating") && "True".equals(settings["UpdateTraktOnRating"], ignoreCase = true)
        suppressChanges = false
    }

    /**
     * Swaps which panel is attached, then binds the button inside the panel just added. The button
     * lookup has to follow addPreference because findPreference searches only preferences attached
     * to the screen.
     */
    private fun updateConnectionPanels() {
        if (AppSettings.getInstance().preferences.getBoolean("TraktConnected", AppSettings.SETTINGS_DEFAULT_VALUE_TraktConnected)) {
            preferenceScreen.removePreference(disconnectedPanel!!)
            preferenceScreen.addPreference(connectedPanel!!)
            val disconnectButton = findPreference<Preference>("DisconnectButton")!!
            disconnectButton.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference -> onDisconnectClicked(this@TraktSettingsFragment, preference) }
            // Pushes the current map into the checkboxes; on first creation the map is still
            // empty, so all six show unchecked until a download fills it.
            applySettingsToPreferences(settingsValues)
        } else {
            preferenceScreen.removePreference(connectedPanel!!)
            preferenceScreen.addPreference(disconnectedPanel!!)
            val connectButton = findPreference<Preference>("ConnectButton")!!
            connectButton.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference -> onConnectClicked(this@TraktSettingsFragment, preference) }
        }
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.TRAKT_TV_INTEGRATION_SETTINGS
    }

    override fun getTitleResId(): Int {
        return R.string.trakt_tv_integration
    }

    /**
     * Order matters: inflate the XML, detach both panels, then attach the one matching the stored
     * flag.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Together with onPrepareOptionsMenu clearing the menu, this leaves the screen with no
        // options items.
        setHasOptionsMenu(true)
        addPreferencesFromResource(R.xml.trakt_tv_integration)
        initPanels()
        updateConnectionPanels()
    }

    /**
     * Puts the list view built by the preference framework inside the preferences_list_container
     * of R.layout.settings, so the screen uses that outer layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.settings, container, false)
        val lContainerParent = v.findViewById<View>(R.id.preferences_list_container) as ViewGroup
        val lView = super.onCreateView(inflater, lContainerParent, savedInstanceState)
        lContainerParent.addView(lView)
        return v
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here means checkbox changes made while paused never reach
        // onSharedPreferenceChanged or start an upload.
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        // The auth result is handled before the flag is read below, so a connection completed in
        // the web view starts a download in this same resume.
        handleTraktAuthResult()
        if (AppSettings.getInstance().preferences.getBoolean("TraktConnected", AppSettings.SETTINGS_DEFAULT_VALUE_TraktConnected)) {
            startDownloadSettings()
        }
    }

    /**
     * Every key change in this SharedPreferences arrives here. Keys outside the when still take a
     * snapshot and start an upload with an unchanged map. Example: unchecking SyncRatings sets
     * settingsValues["SyncRatingsFromTrakt"] to "False" and starts the upload.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (!suppressChanges) {
            try {
                // Remember the previous values so they can be restored if the upload fails
                savedSettingsValues.clear()
                savedSettingsValues.putAll(settingsValues)
                // getBoolean throws for a key that holds a non-boolean value; the catch below
                // absorbs that, so no upload starts for such a key.
                val value = sharedPreferences.getBoolean(key, false)
                val stringValue = if (value) "True" else "False"
                when (key) {
                    "SyncMovies" -> settingsValues["SyncMoviesFromTrakt"] = stringValue
                    "SyncTvSeriesAndEpisodes" -> settingsValues["SyncTVFromTrakt"] = stringValue
                    "SyncCalroLia" -> settingsValues["SyncWatchedFromTrakt"] = stringValue
                    "SyncRatings" -> settingsValues["SyncRatingsFromTrakt"] = stringValue
                    "UpdateOnWatchedChanges" -> settingsValues["UpdateTraktOnWatched"] = stringValue
                    "UpdateOnRatingChanges" -> settingsValues["UpdateTraktOnRating"] = stringValue
                }
                // The XML is built in the task's onPreExecute, so the map as it stands at this
                // moment is what gets sent.
                UploadTraktSettingsTask(WeakReference<Fragment>(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *emptyArray())
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Passes this fragment's arguments to the web-view screen; its result comes back as the
     * pending bundle read by handleTraktAuthResult on the next resume.
     */
    private fun openTraktAuthWebView() {
        (activity as MainBaseActivity)
            .showFragmentWithArgs(FragmentRouter.Screen.TRAKT_TV_INTEGRATION_WEB_VIEW, arguments)
    }

    /**
     * Holding the fragment in a WeakReference lets a destroyed fragment be collected while the
     * request runs; UI steps are skipped when get() returns null.
     */
    class DisconnectTraktTask internal constructor(private val fragmentRef: WeakReference<Fragment>) : AsyncTask<Void, Void, ApiRequest>() {
        override fun doInBackground(vararg params: Void): ApiRequest {
            val apiCall = ApiRequest(ServiceCommand.DisconnectTrakt)
            apiCall.get()
            return apiCall
        }

        override fun onPostExecute(disconnectTraktApiCall: ApiRequest) {
            super.onPostExecute(disconnectTraktApiCall)
            // When hasError() returns true the stored flag is cleared and the panels are redrawn;
            // otherwise the disconnect-failed dialog is shown.
            if (disconnectTraktApiCall.hasError()) {
                // Written before the fragment check, so the flag changes even if the fragment is
                // already gone.
                AppSettings.getInstance().preferences.edit().putBoolean("TraktConnected", false).commit()
            }
            val fragment = fragmentRef.get()
            if (fragment != null) {
                (fragment.activity as MainBaseActivity).dismissProgress()
                if (disconnectTraktApiCall.hasError()) {
                    onConnectionChanged(fragment as TraktSettingsFragment)
                } else {
                    onDisconnectFailed(fragment as TraktSettingsFragment)
                }
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef.get()
            if (fragment != null) {
                (fragment.activity as MainBaseActivity).showProgressMessage(fragment.getString(R.string.disconnecting_from_trakt_tv_progress_message))
            }
        }
    }

    /**
     * When hasError() returns true, the parsed map fully replaces settingsValues (clear, then copy
     * each entry) and the panels redraw, which pushes the map into the checkboxes. A null result
     * keeps the old map but still redraws.
     */
    class DownloadTraktSettingsTask internal constructor(private val fragmentRef: WeakReference<Fragment>) : AsyncTask<Void, Void, ApiRequest>() {
        override fun doInBackground(vararg params: Void): ApiRequest {
            val apiCall = ApiRequest(ServiceCommand.GetTraktSettings)
            apiCall.get()
            return apiCall
        }

        override fun onPostExecute(downloadTraktSettingsApiCall: ApiRequest) {
            super.onPostExecute(downloadTraktSettingsApiCall)
            val fragment = fragmentRef.get()
            if (fragment != null) {
                (fragment.activity as MainBaseActivity).dismissProgress()
                if (downloadTraktSettingsApiCall.hasError()) {
                    // Unchecked cast: the request's responseHandler must be a
                    // GenericApiResponseParser that yields a string map.
                    val parser = downloadTraktSettingsApiCall.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                    val settings = parser.result
                    if (settings != null) {
                        val settingsFragment = fragment as TraktSettingsFragment
                        TraktSettingsFragment.getSettingsValues(settingsFragment).clear()
                        for ((key, value) in settings) {
                            TraktSettingsFragment.getSettingsValues(settingsFragment).put(key, value)
                        }
                    }
                    onConnectionChanged(fragment as TraktSettingsFragment)
                } else {
                    onDownloadFailed(fragment as TraktSettingsFragment)
                }
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef.get()
            if (fragment != null) {
                (fragment.activity as MainBaseActivity).showProgressMessage(fragment.getString(R.string.downloading_trakt_tv_settings_progress_message))
            }
        }
    }

    /**
     * Runs two requests in sequence: upload the XML under a random file name, then apply it by
     * that name. Outcome is judged from errorMessage together with the second request.
     */
    class UploadTraktSettingsTask internal constructor(private val fragmentRef: WeakReference<Fragment>) : AsyncTask<Void, Void, ApiRequest>() {
        /**
         * A non-empty value at onPostExecute triggers the rollback path; doInBackground overwrites
         * it on both of its branches.
         */
        private var errorMessage: String? = "<failed upload file>"

        /**
         * Settings XML built on the main thread in onPreExecute, before the upload starts.
         */
        private var preparedSettingsXml: String = ""

        /**
         * Builds a TraktConfiguration root whose attributes are the settingsValues entries, plus
         * UserSettingsCountry and UserSettingsLanguageCode children. Example:
         * {"SyncMoviesFromTrakt":"True"} gives <TraktConfiguration SyncMoviesFromTrakt="True">
         * with the two children. HashMap iteration order is unspecified, so attribute order can
         * vary. Returns "" if the fragment is gone.
         */
        private fun buildSettingsXml(): String {
            val fragment = fragmentRef.get() ?: return ""
            val xmlSerializer = Xml.newSerializer()
            val stringWriter = StringWriter()
            try {
                xmlSerializer.setOutput(stringWriter)
                xmlSerializer.startDocument("UTF-8", true)
                xmlSerializer.startTag("", "TraktConfiguration")
                for ((key, value) in TraktSettingsFragment.getSettingsValues(fragment as TraktSettingsFragment)) {
                    xmlSerializer.attribute("", key, value)
                }
                xmlSerializer.startTag("", "UserSettingsCountry")
                xmlSerializer.text(AppSettings.getInstance().country.innerName)
                xmlSerializer.endTag("", "UserSettingsCountry")
                xmlSerializer.startTag("", "UserSettingsLanguageCode")
                xmlSerializer.text(AppSettings.getInstance().language3.code)
                xmlSerializer.endTag("", "UserSettingsLanguageCode")
                xmlSerializer.endTag("", "TraktConfiguration")
                xmlSerializer.endDocument()
            } catch (ex: Exception) {
                // Serializer failures surface as an unchecked exception on the main thread, since
                // this runs from onPreExecute.
                throw RuntimeException(ex)
            }
            return stringWriter.toString()
        }

        // Uploads the settings file first, then tells the server to apply it by file name
        override fun doInBackground(vararg params: Void): ApiRequest? {
            val settingsXml = preparedSettingsXml
            // A fresh UUID per upload gives each upload its own file name; both requests carry the
            // same name, which ties the apply step to this upload.
            val remoteFileName = UUID.randomUUID().toString()
            val UploadTraktSettingsApiCall = ApiRequest(ServiceCommand.UploadFileV2)
            UploadTraktSettingsApiCall.addParam("filename", remoteFileName)
            UploadTraktSettingsApiCall.postString(settingsXml)
            // When hasError() returns false, the upload's errorMessage is kept and null is
            // returned, skipping the second request. When it returns true, errorMessage is cleared
            // and SetTraktSettings runs with the same file name.
            return if (!UploadTraktSettingsApiCall.hasError()) {
                errorMessage = UploadTraktSettingsApiCall.errorMessage
                null
            } else {
                errorMessage = null
                val SetTraktSettingsApiCall = ApiRequest(ServiceCommand.SetTraktSettings)
                SetTraktSettingsApiCall.addParam("filename", remoteFileName)
                SetTraktSettingsApiCall.get()
                SetTraktSettingsApiCall
            }
        }

        /**
         * There are three outcomes. A null result or a non-empty errorMessage shows that message
         * and restores the snapshot. If SetTraktSettings.hasError() is false, its message is shown
         * and the snapshot is restored. Otherwise the current map is re-applied to the checkboxes.
         */
        override fun onPostExecute(apiCall: ApiRequest?) {
            super.onPostExecute(apiCall)
            val fragment = fragmentRef.get()
            if (fragment != null) {
                (fragment.activity as MainBaseActivity).dismissProgress()
                if (apiCall == null || !TextUtils.isEmpty(errorMessage)) {
                    ErrorDialog(fragment.getActivity(), errorMessage)
                    // Checkboxes are restored through applySettingsToPreferences, which sets
                    // suppressChanges, so the rollback does not start another upload. The map is
                    // then replaced by the snapshot.
                    applySettingsMap(fragment as TraktSettingsFragment, getSavedSettingsValues(fragment))
                    getSettingsValues(fragment).clear()
                    getSettingsValues(fragment).putAll(getSavedSettingsValues(fragment))
                } else if (!apiCall.hasError()) {
                    ErrorDialog(fragment.getActivity(), apiCall.errorMessage)
                    applySettingsMap(fragment as TraktSettingsFragment, getSavedSettingsValues(fragment))
                    getSettingsValues(fragment).clear()
                    getSettingsValues(fragment).putAll(getSavedSettingsValues(fragment))
                } else {
                    // Re-applying the map keeps the checkboxes matched to what was just sent.
                    applySettingsMap(fragment as TraktSettingsFragment, getSettingsValues(fragment))
                }
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef.get()
            if (fragment != null) {
                (fragment.activity as MainBaseActivity).showProgressMessage(fragment.getString(R.string.saving))
            }
            // Built here on the main thread, so the map the fragment edits is read before the
            // background step starts, and later changes do not alter this upload.
            preparedSettingsXml = buildSettingsXml()
        }
    }

    /**
     * Static helpers the nested tasks call with an explicit fragment, since those task classes
     * hold no outer instance.
     */
    companion object {

        private fun getSavedSettingsValues(settingsFragment: TraktSettingsFragment): HashMap<String, String> {
                return settingsFragment.savedSettingsValues
            }

        private fun getSettingsValues(settingsFragment: TraktSettingsFragment): HashMap<String, String> {
                return settingsFragment.settingsValues
            }

        private fun onDisconnectFailed(settingsFragment: TraktSettingsFragment) {
                settingsFragment.showDisconnectErrorDialog()
            }

        private fun onDownloadFailed(settingsFragment: TraktSettingsFragment) {
                settingsFragment.showDownloadErrorDialog()
            }

        private fun applySettingsMap(settingsFragment: TraktSettingsFragment, setting: HashMap<String, String>) {
                settingsFragment.applySettingsToPreferences(setting)
            }

        private fun onConnectionChanged(settingsFragment: TraktSettingsFragment) {
                settingsFragment.updateConnectionPanels()
            }

        /**
         * Returning true tells the preference framework the click was handled.
         */
        private fun onDisconnectClicked(settingsFragment: TraktSettingsFragment, p: Preference): Boolean {
                settingsFragment.startDisconnect()
                return true
            }

        /**
         * Returns true like onDisconnectClicked; the connect flow continues in the web-view
         * screen, and its result is read back on resume.
         */
        private fun onConnectClicked(settingsFragment: TraktSettingsFragment, p: Preference): Boolean {
                settingsFragment.openTraktAuthWebView()
                return true
            }
    }
}
