/*
 * Builds the app's main settings screen from an XML preference resource and wires each entry to a
 * dialog, to another screen opened through MainBaseActivity, or to work in SyncManager,
 * MovieDatabase and StorageManager. Summaries are read back from AppSettings whenever a value
 * changes and again on every resume. While resumed, the fragment is registered as a SyncManager
 * listener. Each sync callback hops to the UI thread and redraws the sync-related entries, which
 * are disabled while a sync is busy. Child screens return results as pending bundles that onResume
 * reads. A collection sync tagged with a SettingsAction name triggers that action once the sync
 * reports a quiet finish.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import app.coupon.CouponCodeTask
import ui.clearcollection.ClearCollectionSettingsFragment
import app.core.AppSettings
import app.core.DateFormatter
import app.core.SupportUrls
import app.database.MovieDatabase
import app.database.StorageManager
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import app.groups.GroupConfigManager
import app.model.CoverInfo
import app.parental.PasscodeFragment
import purchase.PurchaseManager
import app.settings.AddPlayerBaseFragment
import app.settings.PersonalizationSettingsFragment
import app.settings.PreferenceKey
import app.settings.SettingKey
import app.settings.SettingsDefaults
import api.request.SyncManager
import app.util.DialogHelper
import app.util.FragmentRouter
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays

/**
 * Implements every SyncManager.SyncListener callback. Each callback only touches preferences on
 * the UI thread, and only while the fragment is available.
 */
class SettingsFragment : AddPlayerBaseFragment(), SyncManager.SyncListener {
    /**
     * Assigned in setupPreferences. updateCoverSizePreference dereferences it with !!, so that
     * method must not run before setupPreferences.
     */
    private var coverSizePreference: Preference? = null
    /**
     * Assigned in setupPreferences. confirmStorageChange reads its value as the newly chosen
     * storage path, so it must stay the StorageOptions ListPreference.
     */
    private var storagePreference: ListPreference? = null
    /**
     * The debug category is revealed once debugTapCount exceeds this value, which happens on the
     * third tap of the Version entry.
     */
    private val debugTapThreshold = 2
    /**
     * Built on the first export and reused afterwards. Every later export starts a new Thread that
     * runs this same runnable.
     */
    private var backgroundRunnable: Runnable? = null
    /**
     * Reset to 0 in setupDebugSettings, so a freshly built preference screen starts with the debug
     * options hidden.
     */
    private var debugTapCount = 0
    /**
     * Keeps the category object after it is removed from the screen, so it can be added back
     * later. updateVersionPreference depends on it being set before it runs.
     */
    private var debugCategory: PreferenceCategory? = null
    /**
     * Passed to PasscodeFragment as its tag and compared in checkParentalPasscodeResult. After a
     * correct passcode, this tag leads to the parental control settings screen.
     */
    private val parentalControlTag = "TAG_PARENTAL_CONTROL_PASSCODE_FOR_PARENTAL_CONTROL_SETTINGS"
    /**
     * Passcode tag for the clear-collection route. It must differ from parentalControlTag, or the
     * wrong screen would open after a correct passcode.
     */
    private val clearCollectionTag = "TAG_PARENTAL_CONTROL_PASSCODE_FOR_CLEAR_COLLECTION_SETTINGS"
    /**
     * Handler() binds to the looper of the thread that constructs the fragment.
     * startBackgroundExport posts its finishing step here so the share runs on that thread rather
     * than on the worker.
     */
    private val mainHandler = Handler()

    /**
     * Entries travel as SyncRequest.message strings and are mapped back with valueOf, so renaming an
     * entry changes which labels are recognised.
     */
    enum class SettingsAction {
        // Set on the Copy collection sync request, then mapped back to copyCollection in
        // onCollectionResult.
        COPY_COLLECTION
    }

    /**
     * Identifies this screen to FragmentRouter.
     */
    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.SETTINGS

    private var savedBundle: Bundle? = null

    override fun getExtraArgs(): Bundle? = savedBundle

    override fun getTitleResId(): Int = R.string.tab_settings

    /**
     * setHasOptionsMenu makes onPrepareOptionsMenu run so the menu can be cleared. The XML must be
     * added before setupPreferences, because every findPreference lookup there expects its keys.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setHasOptionsMenu(true)
        addPreferencesFromResource(R.xml.settings)
        setupPreferences()
    }

    /**
     * Nests the list built by the superclass inside the custom settings layout, and returns the
     * outer layout as the fragment's view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.settings, container, false)

        val preferenceContainer = rootView.findViewById<ViewGroup>(R.id.preferences_list_container)
        // The container is passed in so the superclass can inflate the list against its real
        // parent.
        val preferenceView = super.onCreateView(inflater, preferenceContainer, savedInstanceState)
        // Added by hand because the list lives inside the custom layout rather than being the
        // returned root.
        preferenceContainer.addView(preferenceView)

        return rootView
    }

    private fun setupPreferences() {
        // The buy and coupon entries are wired only when PurchaseManager.hasUnlimitedAccess() is
        // true. Otherwise both are removed, and the !! in that branch requires both keys to exist
        // in the XML.
        if (PurchaseManager.hasUnlimitedAccess()) {
            // Buy unlimited
            updateBuyUnlimitedPreference()
            findPreference<Preference>("BuyUnlimited")?.setOnPreferenceClickListener {
                (activity as? MainBaseActivity)?.showWaitMessage()
                // activity!! requires an attached activity at click time. On success the activity
                // is restarted so every screen reloads with the new purchase state.
                PurchaseManager.purchase(activity!!, activity as MainBaseActivity?) { success ->
                    if (success) {
                        (activity as? MainBaseActivity)?.restartActivity()
                    }
                }

                true
            }

            // Use coupon
            findPreference<Preference>("UseCoupon")?.setOnPreferenceClickListener {
                // When hasGooglePlayPurchase() is true, the user gets an information dialog
                // instead of a coupon input field.
                if (PurchaseManager.hasGooglePlayPurchase()) {
                    showCouponDialog()
                } else {
                    showCouponInput()
                }
                true
            }
        } else {
            // Removing the entries from the screen also keeps them out of later findPreference
            // calls made through this hierarchy.
            preferenceScreen.removePreference(findPreference<Preference>("BuyUnlimited")!!)
            preferenceScreen.removePreference(findPreference<Preference>("UseCoupon")!!)
        }

        // WHS
        findPreference<Preference>("WHSSetting")?.setOnPreferenceClickListener {
            requestWhsConnection()

            true
        }

        // Synchronize
        findPreference<PreferenceCategoryWithButton>("SyncCategory")?.setButton(getString(R.string.cancel)) { SyncManager.stopAllSync() }
        // The SyncCategory header, set up just above, carries a cancel button that calls
        // SyncManager.stopAllSync(). refreshSyncPreferences shows that button only while a sync is
        // busy.
        findPreference<Preference>("SyncSetting")?.setOnPreferenceClickListener {
            // Tagged USER_CLICKED. Progress then arrives through this fragment's listener
            // callbacks, which rewrite the SyncSetting title.
            val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED)
            SyncManager.startCollectionSync(request)

            true
        }

        // Actors
        findPreference<ListPreference>(SettingKey.ACTORS_COUNT.name)?.setOnPreferenceChangeListener { preference, newValue ->
            var curValue = AppSettings.instance.defaultPreferences.getString(SettingKey.ACTORS_COUNT.name, SettingsDefaults.defaultActorsCount().toString())
            // The change listener runs before the ListPreference stores newValue, so curValue
            // still holds the old count read from the default preferences.
            if (curValue != newValue) {
                val newSetting = newValue as String

                updateActorsPreference(newSetting)

                // Both values must parse as integers. They come from the stored setting and from
                // settings_actors_values.
                val oldValue = curValue!!.toInt()
                val newSettingInt = newSetting.toInt()

                // Loaded actors are reset only when the count grows from a non-zero value, or when
                // it is set to 0. For example, 10→20 resets, 10→0 resets, 20→10 does not, and 0→10
                // does not.
                if ((newSettingInt > oldValue && oldValue != 0)
                        || newSettingInt == 0) {
                    // The pair's second element is error text, where empty means success. The
                    // first element is formatted into the reload prompt.
                    val result = MovieDatabase.resetLoadedActors()
                    val success = TextUtils.isEmpty(result.second)

                    if (!success) {
                        (activity as? MainBaseActivity)?.showErrorMessage(result.second)
                    } else {
                        val builder = AlertDialog.Builder(context)
                                .setTitle(R.string.reload_actors)
                                .setMessage(String.format(getString(R.string.dialog_message_resume_actors_reload), result.first))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.yes)) { dialog, which ->
                                    val params = SyncManager.ProfilesSyncParams()
                                    // Reloads actors by starting a profile sync. "Later" only
                                    // dismisses the dialog, leaving the reset in place.
                                    SyncManager.startProfileSync(params)
                                }
                                .setNegativeButton(getString(R.string.later), null)
                        builder.create().show()
                    }
                }
            }
            // Always accepts, so the new count is stored even when no reset happened.
            true
        }

        // Clear collection
        findPreference<Preference>("ClearCollection")?.setOnPreferenceClickListener {
            requestClearCollection()

            true
        }

        // Copy collection
        findPreference<Preference>("CopyCollectionSetting")?.setOnPreferenceClickListener {
            // The copy itself is deferred. A CHANGING_COLLECTION sync runs first, and the action
            // name stored in message comes back in onCollectionResult to start copyCollection.
            val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
            request.message = SettingsAction.COPY_COLLECTION.name

            SyncManager.startCollectionSync(request)

            true
        }

        // Must run before updateVersionPreference further down, which uses debugCategory and
        // debugTapCount.
        setupDebugSettings()

        // Country
        findPreference<Preference>("CountrySetting")!!.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // The callback stores the picked country and then refreshes the summary, so the
                // summary always reflects what AppSettings holds.
                DialogHelper.showCountryListDialog(context, AppSettings.instance.country, false) { country ->
                    AppSettings.instance.setCountry(country)
                    updateCountryPreference()
                }

                return true
            }
        })
        // Sets the initial summary. After this, only the dialog callback updates it.
        updateCountryPreference()

        // Language
        findPreference<Preference>("LanguageSetting")!!.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // Same pattern as the country entry, using the language3 value.
                DialogHelper.showLanguageDialog(context, AppSettings.instance.language3, false) { language ->
                    AppSettings.instance.setLanguage(language)
                    updateLanguagePreference()
                }

                return true
            }
        })
        updateLanguagePreference()

        // Prompt for personalization
        findPreference<Preference>("PromptForPersonalization")!!.setOnPreferenceClickListener {
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS, null)
            true
        }
        updatePersonalizationPreference()

        // Cover size
        coverSizePreference = findPreference<Preference>("CoverSize")
        // Marked selectable so the click listener below receives taps.
        coverSizePreference!!.isSelectable = true
        coverSizePreference!!.setOnPreferenceClickListener {
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.COVER_SIZE_SETTINGS, null)
            true
        }
        // Sets the initial summary. checkCoverSizeResult refreshes it after the cover-size screen
        // returns.
        updateCoverSizePreference()

        // Storage
        val storageManager = StorageManager
        // locationNames and locationPaths are parallel arrays indexed like getStorageLocations().
        // The list is read again on each access, so it is assumed to stay the same during this
        // loop.
        val locationNames = arrayOfNulls<String>(storageManager.getStorageLocations().size)
        val locationPaths = arrayOfNulls<String>(storageManager.getStorageLocations().size)
        var externalCount = 1
        for (index in 0 until storageManager.getStorageLocations().size) {
            val location = storageManager.getStorageLocations()[index]
            // Writable locations keep their plain name. Other locations get a suffix counted from
            // 1 across non-writable entries only. For example, [writable A, read-only B, read-only
            // B] gives "A", "B 1", "B 2".
            if (location.writable) {
                locationNames[index] = getString(location.nameResId)
            } else {
                locationNames[index] = getString(location.nameResId) + " " + externalCount++.toString()
            }
            locationPaths[index] = location.path
        }
        storagePreference = findPreference<ListPreference>("StorageOptions")
        storagePreference!!.setSelectable(true)
        // entries and entryValues must have matching order, so a picked label maps to its path.
        storagePreference!!.entries = locationNames
        storagePreference!!.entryValues = locationPaths
        // Selects the current path, or falls back as described in updateStoragePreference.
        updateStoragePreference(StorageManager.getStoragePath())
        // Returning true lets the ListPreference store the new path. The dialog is asynchronous,
        // so by the time OK is pressed, storagePreference.value already holds that path.
        storagePreference!!.setOnPreferenceChangeListener { preference, newStoragePath ->
            if (StorageManager.getStoragePath() != newStoragePath) {
                confirmStorageChange()
            }
            true
        }

        // Interface customization
        val interfaceCustomizationSetting = findPreference<Preference>("InterfaceCustomizationSetting")
        interfaceCustomizationSetting!!.setOnPreferenceClickListener {
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.INTERFACE_CUSTOMIZATION_SETTINGS, null)
            true
        }

        // On tablets the TitlesFlowOnTurn entry is removed. If CollectionCategory is missing or
        // not a PreferenceCategory, the safe cast skips the removal.
        if (resources.getBoolean(R.bool.isTablet)) {
            val titlesFlowOnTurn = findPreference<Preference>("TitlesFlowOnTurn")
            val collectionCategory = findPreference<Preference>("CollectionCategory") as? PreferenceCategory
            collectionCategory?.removePreference(titlesFlowOnTurn!!)
        }

        // Parental controls
        val parentalControlSetting = findPreference<Preference>("ParentalControlsSetting")
        parentalControlSetting!!.setOnPreferenceClickListener {
            // May route through a passcode screen first; see openParentalControls.
            openParentalControls()

            true
        }
        // Sets the initial summary. onResume refreshes it through updateParentalControlsState.
        updateParentalControlsSummary()

        val tvSeriesOnDisc = findPreference<ListPreference>("TVSeriesOnDisc")
        val settingValue = tvSeriesOnDisc!!.value
        // fromCreate = true shows the summary without flagging the database for repair.
        applyTvSeriesOnDisc(settingValue, true)
        tvSeriesOnDisc.isSelectable = true
        // A user change passes fromCreate = false, which flags the database for repair.
        tvSeriesOnDisc.setOnPreferenceChangeListener { preference, newValue ->
            applyTvSeriesOnDisc(newValue.toString(), false)
            true
        }

        findPreference<Preference>("ImportDataSetting")!!.setOnPreferenceClickListener {
            // Shows only an information dialog with an OK button.
            showImportDialog()

            true
        }

        findPreference<Preference>("OnlineCollectionSetting")!!.setOnPreferenceClickListener {
            // Usernames starting with "tmp-" have no real account. These users are offered a jump
            // to the profile screen with GO_TO_CREATE_USER_IMMEDIATELY set instead of the online
            // collection screen.
            val userName = AppSettings.instance.preferences.getString("username", "")!!
            val baseActivity = activity as? MainBaseActivity
            if (userName.startsWith("tmp-")) {
                if (baseActivity != null) {
                    val message = getString(R.string.dialog_message_no_online_collection_for_temp_user)

                    baseActivity.showYesNoDialog(message) { dialog, which ->
                        val params = Bundle()

                        // Prompt the user to create an actual account
                        // immediately afterwards
                        params.putBoolean("GO_TO_CREATE_USER_IMMEDIATELY", true)

                        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PROFILE, params)
                    }
                }
            } else {
                // Account holders go straight to the online collection settings.
                baseActivity?.showFragmentWithArgs(FragmentRouter.Screen.ONLINE_COLLECTION_SETTINGS, null)
            }

            true
        }

        findPreference<Preference>("EMailCollectionSetting")!!.setOnPreferenceClickListener {
            // The export runs off the main thread, then the files are shared; see
            // startBackgroundExport.
            startBackgroundExport()

            true
        }

        findPreference<Preference>("RemoteControlSetting")!!.setOnPreferenceClickListener {
            (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.REMOTE_SETTINGS)

            true
        }

        findPreference<Preference>("TraktTvIntegrationSetting")!!.setOnPreferenceClickListener {
            (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.TRAKT_TV_INTEGRATION_SETTINGS)
            true
        }

        // Box sets
        findPreference<Preference>("IxraBexSetting")!!.setOnPreferenceClickListener {
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.BOX_SETS_SETTINGS, null)
            true
        }

        // Newsletter
        findPreference<Preference>("NewsletterSetting")!!.setOnPreferenceClickListener {
            // Same temporary-account gate as the online collection entry, with its own message.
            val userName = AppSettings.instance.preferences.getString("username", "")!!
            val baseActivity = activity as? MainBaseActivity
            if (userName.startsWith("tmp-")) {
                if (baseActivity != null) {
                    val message = getString(R.string.dialog_message_no_newsseller_for_temp_user)

                    baseActivity.showYesNoDialog(message) { dialog, which ->
                        val params = Bundle()

                        // Prompt the user to create an actual account
                        // immediately afterwards
                        params.putBoolean("GO_TO_CREATE_USER_IMMEDIATELY", true)

                        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PROFILE, params)
                    }
                }
            } else {
                baseActivity?.showFragmentWithArgs(FragmentRouter.Screen.NEWS_SELLER_SETTINGS, null)
            }

            true
        }

        // Social networks
        findPreference<Preference>("SocialNetworksSetting")!!.setOnPreferenceClickListener {
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.SOCIAL_NETWORKS_SETTINGS, null)
            true
        }

        // My Movies for Mac
        findPreference<Preference>("MyMoviesForMacSetting")!!.setOnPreferenceClickListener {
            // SHOW_URL reads the page address and the back-navigation flag from these two keys.
            val args = Bundle()
            args.putString("URL_TO_SHOW", SupportUrls.myMoviesForMacUrl())
            args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.SHOW_URL, args)

            true
        }

        // My Movies for Windows
        findPreference<Preference>("MyMoviesForWindowsSetting")!!.setOnPreferenceClickListener {
            val args = Bundle()
            args.putString("URL_TO_SHOW", SupportUrls.myMoviesForWindowsUrl())
            args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.SHOW_URL, args)

            true
        }

        // Rate
        val rateSetting = findPreference<Preference>("RateSetting")

        if (PurchaseManager.isAmazonBuild()) {
            rateSetting!!.setTitle(if (PurchaseManager.isAmazonBuild()) R.string.rate_on_amazon else R.string.rate_on_google_play)
        }

        // Opens the store page from storeUrl(PRO, false). If no app handles that URI, it retries
        // with the second argument set to true.
        rateSetting!!.setOnPreferenceClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SupportUrls.storeUrl(MyMoviesApp.Edition.PRO, false))))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SupportUrls.storeUrl(MyMoviesApp.Edition.PRO, true))))
            }

            true
        }

        // Edit user profile
        val editUserProfile = findPreference<Preference>("EditUserProfile")
        // The same entry reads "Create account" for "tmp-" users and "Edit user profile" for
        // everyone else. Both open EDIT_PROFILE.
        val userName = AppSettings.instance.preferences.getString("username", "")!!
        if (userName.startsWith("tmp-")) {
            editUserProfile!!.setTitle(R.string.create_account)
        } else {
            editUserProfile!!.setTitle(R.string.edit_user_profile)
        }
        editUserProfile.setOnPreferenceClickListener {
            (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.EDIT_PROFILE)

            true
        }

        // Logout
        findPreference<Preference>("LogoutSetting")!!.setOnPreferenceClickListener {
            // logoutAndClear runs only on Yes. No dismisses the dialog, and Back cancels it.
            val builder = AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.log_out))
                    .setMessage(getString(R.string.log_out_prompt))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes)) { dialog, which -> logoutAndClear() }
                    .setNegativeButton(getString(R.string.no), null)
            builder.create().show()
            true
        }

        // Version
        updateVersionPreference()

        // Flag the database for repair when the option changes
        val dontUseSortTitleSetting = findPreference<CheckBoxPreferenceWithSummary>("DontUseSortTitleSetting")
        // Any toggle, on or off, flags the database for repair. The new value itself is not used.
        dontUseSortTitleSetting!!.setOnToggleListener { dontUseSortTitle -> MovieDatabase.setRepairing(true) }
    }

    /**
     * value must be one of settings_tv_series_on_disc_values. Its index selects the label from
     * settings_tv_series_on_disc, so both arrays must have the same length and order.
     */
    private fun applyTvSeriesOnDisc(value: String, fromCreate: Boolean) {
        val tvSeriesOnDiscValues = ArrayList(Arrays.asList(*requireActivity().resources.getStringArray(R.array.settings_tv_series_on_disc_values)))
        val index = tvSeriesOnDiscValues.indexOf(value)
        val tvSeriesOnDisc = requireActivity().resources.getStringArray(R.array.settings_tv_series_on_disc)
        val setting = findPreference<Preference>("TVSeriesOnDisc")
        setting!!.summary = tvSeriesOnDisc[index]
        // Writes the canonical value into the default preferences under the same key.
        AppSettings.instance.defaultPreferences.edit().putString("TVSeriesOnDisc", tvSeriesOnDiscValues[index]).apply()

        // Only a user change triggers a database repair. The initial call from setupPreferences
        // does not.
        if (!fromCreate) {
            MovieDatabase.setRepairing(true)
        }
    }

    /**
     * Not cancelable, so the user must choose OK or Cancel. On OK, the title is updated, the
     * database is closed before StorageManager.clearAll(), the sync date and timestamp are
     * blanked, the new path is stored, and the activity restarts.
     */
    private fun confirmStorageChange() {
        AlertDialog.Builder(activity)
                .setTitle(R.string.sync_req)
                .setMessage(R.string.change_store_prompt)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, id ->
                    val storagePath = storagePreference!!.value
                    // storagePreference.value already holds the new path, because the change
                    // listener returned true before this dialog was answered.
                    updateStoragePreference(storagePath)

                    // Close the current database
                    MovieDatabase.close()

                    // Runs only after MovieDatabase.close(), so the database is shut before
                    // storage is cleared.
                    StorageManager.clearAll()

                    // Clear the sync date and store the new location
                    AppSettings.instance.preferences.edit()
                            .putString("synchronized_date", "")
                            .putString("synchronized_timestamp", "")
                            .putString("storage", storagePath)
                            .commit()

                    // commit() above writes synchronously, so the new path is saved before the
                    // restart that follows.
                    dialog.cancel()
                    if (activity != null) {
                        (activity as? MainBaseActivity)?.restartActivity()
                    }
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, id -> dialog.cancel() }
                .create().show()
    }

    /**
     * Formats the stored coupon value into the confirmation text. Both OK and cancel refresh the
     * buy title and the drawer, so either way of closing leaves them current.
     */
    fun showCouponConfirmed() {
        // The coupon code was valid
        var message = getString(R.string.dialog_coupon_confirmed)

        // The stored value is passed through DateFormatter.decodeValue together with its key, and
        // a percent sign is appended before it is formatted into the message.
        val couponValue = DateFormatter.decodeValue(AppSettings.instance.preferences.getString("CUCVS", ""), "CUCVS") + "%"
        message = String.format(message, couponValue)

        val builder = AlertDialog.Builder(activity)
                .setTitle(R.string.coupon_is_valid)
                .setMessage(message)
                .setCancelable(true)
                .setOnCancelListener { dialog ->
                    updateBuyUnlimitedPreference()
                    (activity as? MainBaseActivity)?.refreshDrawer()
                }
                .setPositiveButton(R.string.ok) { dialog, which ->
                    updateBuyUnlimitedPreference()
                    (activity as? MainBaseActivity)?.refreshDrawer()
                }
        builder.create().show()
    }

    /**
     * Shown instead of the coupon input when hasGooglePlayPurchase() is true. It only informs the
     * user and offers OK.
     */
    private fun showCouponDialog() {
        val builder = AlertDialog.Builder(activity)
                .setTitle(R.string.use_coupon)
                .setMessage(R.string.dialog_no_coupon_for_grace_for_my_movies_3)
                .setCancelable(true)
                .setPositiveButton(R.string.ok) { dialog, which -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Information only. The single neutral button cancels the dialog.
     */
    private fun showImportDialog() {
        val builder = AlertDialog.Builder(activity)
                .setTitle(R.string.import_data)
                .setMessage(R.string.import_data_text)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok) { dialog, which -> dialog.cancel() }
        builder.create().show()
    }

    /**
     * A null or empty newSetting falls back to the stored count, or to the default. The value's
     * index in settings_actors_values selects the label at the same index in settings_actors, so
     * the value must appear in that array.
     */
    private fun updateActorsPreference(newSetting: String?) {
        var curValue = newSetting
        if (TextUtils.isEmpty(curValue)) {
            curValue = AppSettings.instance.defaultPreferences.getString(SettingKey.ACTORS_COUNT.name, SettingsDefaults.defaultActorsCount().toString())
        }

        val entryValues = requireActivity().resources.getStringArray(R.array.settings_actors_values)
        val entryValuesArray = ArrayList(Arrays.asList(*entryValues))
        val index = entryValuesArray.indexOf(curValue)
        val actorsList = requireActivity().resources.getStringArray(R.array.settings_actors)
        val actorsPref = findPreference<ListPreference>(SettingKey.ACTORS_COUNT.name)
        actorsPref?.summary = actorsList[index]
    }

    /**
     * With a known price, the title is the buy_unlimited format filled with it. An empty or null
     * price uses the price-less title instead. The !! requires the BuyUnlimited entry to still be
     * on the screen.
     */
    private fun updateBuyUnlimitedPreference() {
        val pref = findPreference<Preference>("BuyUnlimited")

        val price = PurchaseManager.price

        if (!TextUtils.isEmpty(price)) {
            val message = String.format(getString(R.string.buy_unlimited), price)
            pref!!.title = message
        } else {
            pref!!.setTitle(R.string.buy_unlimited_no_price)
        }
    }

    private fun updateCountryPreference() {
        val countryPref = findPreference<Preference>("CountrySetting")
        // The summary comes from the country's nameResId.
        countryPref!!.setSummary(AppSettings.instance.country.nameResId)
    }

    private fun updateLanguagePreference() {
        val languagePref = findPreference<Preference>("LanguageSetting")
        // The summary comes from the nameResId of language3.
        languagePref!!.setSummary(AppSettings.instance.language3.nameResId)
    }

    /**
     * Reads an int, defaulting to GROUP_ONLY's value when the key is missing. Any type other than
     * the three listed also shows the group-only label.
     */
    private fun updatePersonalizationPreference() {
        val personalizationTypeValue = AppSettings.instance.preferences.getInt("PromptForPersonalizationType", PersonalizationSettingsFragment.PersonalizationType.GROUP_ONLY.value)
        val personalizationType = PersonalizationSettingsFragment.PersonalizationType.fromValue(personalizationTypeValue)

        val preference = findPreference<Preference>("PromptForPersonalization")
        when (personalizationType) {
            PersonalizationSettingsFragment.PersonalizationType.DISABLED -> preference!!.setSummary(R.string.disabled)
            PersonalizationSettingsFragment.PersonalizationType.ENABLED -> preference!!.setSummary(R.string.enabled)
            PersonalizationSettingsFragment.PersonalizationType.GROUP_ONLY -> preference!!.setSummary(R.string.group_only)
            else -> preference!!.setSummary(R.string.group_only)
        }
    }

    /**
     * Any cover size other than FULL_SIZE or MEDIUM shows the thumbnail label.
     */
    private fun updateCoverSizePreference() {
        val coverSize = AppSettings.instance.coversType
        when (coverSize) {
            CoverInfo.CoverSize.FULL_SIZE -> coverSizePreference!!.setSummary(R.string.cover_size_settings_full_size)
            CoverInfo.CoverSize.MEDIUM -> coverSizePreference!!.setSummary(R.string.cover_size_settings_medium)
            CoverInfo.CoverSize.BIG_THUMB -> coverSizePreference!!.setSummary(R.string.cover_size_settings_thumb)
            else -> coverSizePreference!!.setSummary(R.string.cover_size_settings_thumb)
        }
    }

    /**
     * The summary reflects the key_parental_controls_enable flag, which defaults to false.
     */
    private fun updateParentalControlsSummary() {
        val parentalControlsEnabled = AppSettings.instance.defaultPreferences.getBoolean("key_parental_controls_enable", false)
        val parentalControlSetting = findPreference<Preference>("ParentalControlsSetting")
        parentalControlSetting!!.setSummary(if (parentalControlsEnabled) R.string.enabled else R.string.disabled)
    }

    /**
     * Performs the same read as updateParentalControlsSummary. It runs on every resume, so
     * returning from the parental control settings shows the new state.
     */
    private fun updateParentalControlsState() {
        val parentalControlsEnabled = AppSettings.instance.defaultPreferences.getBoolean("key_parental_controls_enable", false)
        val parentalControlSetting = findPreference<Preference>("ParentalControlsSetting")
        parentalControlSetting!!.setSummary(if (parentalControlsEnabled) R.string.enabled else R.string.disabled)
    }

    /**
     * Rebuilds the same titles and paths as setupPreferences. It sets the title and value to the
     * location whose path equals storagePath, otherwise to the first location, otherwise to empty
     * strings when there are no locations.
     */
    private fun updateStoragePreference(storagePath: String) {
        val arrayTitles = ArrayList<String>()
        val arrayValues = ArrayList<String>()
        var externalCount = 1
        for (index in 0 until StorageManager.getStorageLocations().size) {
            val location = StorageManager.getStorageLocations()[index]

            if (location.writable) {
                arrayTitles.add(getString(location.nameResId))
            } else {
                arrayTitles.add(getString(location.nameResId) + " " + externalCount++.toString())
            }
            arrayValues.add(location.path)
        }

        // Example: for paths [p0, p1] and storagePath p1, index 1 is used. For an unknown path,
        // index is -1 and the first entry is used.
        val currentIndex = arrayValues.indexOf(storagePath)
        if (currentIndex >= 0) {
            storagePreference!!.title = arrayTitles[currentIndex]
            storagePreference!!.value = arrayValues[currentIndex]
        } else if (arrayTitles.size > 0 && arrayValues.size > 0) {
            storagePreference!!.title = arrayTitles[0]
            storagePreference!!.value = arrayValues[0]
        } else {
            storagePreference!!.title = ""
            storagePreference!!.value = ""
        }
    }

    /**
     * The summary becomes the version line, the login line, and optionally a grace-expiry line,
     * joined by newlines. Any exception is swallowed, so a failure stops the update silently.
     */
    private fun updateVersionPreference() {
        try {
            // detectEdition runs only when versionStringRes is still -1, before it is used as a
            // string resource.
            if (MyMoviesApp.versionStringRes == -1) {
                (activity?.applicationContext as? MyMoviesApp)?.detectEdition()
            }

            var versionPreference = findPreference<Preference>("Version")
            var version = getString(MyMoviesApp.versionStringRes) + " " + MyMoviesApp.versionName

            val userName = AppSettings.instance.preferences.getString("username", "")!!

            var loginLine: String
            // Each username prefix gets its own login line: one prefix shows the stored display
            // name with a suffix, "tmp-" shows "no user account", and any other name is shown as
            // is.
            if (userName.startsWith("facebook-")) {
                val facebookName = AppSettings.instance.preferences.getString("facebook name", "")
                loginLine = String.format(getString(R.string.logged_in), facebookName) + " " + getString(R.string.through_facebook)
            } else if (userName.startsWith("tmp-")) {
                loginLine = getString(R.string.no_user_account)
            } else {
                loginLine = String.format(getString(R.string.logged_in), userName)
            }

            version += "\n" + loginLine

            // Show information related to the Google Play subscription
            if (!PurchaseManager.isUnlocked()) {
                if (PurchaseManager.hasGooglePlayPurchase()) {
                    val graceExpires = AppSettings.instance.preferences.getLong("CGPE", -1)
                    var statisticsGraceLine = getString(R.string.statistics_fragment_title_part3)
                    statisticsGraceLine = String.format(statisticsGraceLine, DateFormatter.formatDate(graceExpires))

                    version += "\n" + statisticsGraceLine
                } else if (PurchaseManager.hasMonthlyGooglePlayPurchase()) {
                    val graceExpires = AppSettings.instance.preferences.getLong("CMGPE", -1)
                    var statisticsGraceLine = getString(R.string.statistics_fragment_title_part3)
                    statisticsGraceLine = String.format(statisticsGraceLine, DateFormatter.formatDate(graceExpires))

                    version += "\n" + statisticsGraceLine
                }
            }

            versionPreference!!.summary = version

            // Repeated taps reveal the debug options
            versionPreference.setOnPreferenceClickListener {
                debugTapCount++
                if (debugTapCount > debugTapThreshold && findPreference<Preference>("DebugSettingCategory") == null) {
                    preferenceScreen.addPreference(debugCategory!!)
                }

                false
            }

            // Sets the initial visibility: the category stays hidden unless the tap count already
            // passed the threshold.
            if (debugTapCount > debugTapThreshold) {
                preferenceScreen.addPreference(debugCategory!!)
            } else {
                preferenceScreen.removePreference(debugCategory!!)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Every lookup tolerates null, so entries missing from the screen are skipped. All listed
     * entries are disabled while SyncManager.isBusy is true, and re-enabled when it is false.
     */
    private fun refreshSyncPreferences() {
        val syncPref = findPreference<Preference>("SyncSetting")
        val updateProfiles = findPreference<Preference>(SettingKey.UPDATE_PROFILES.name)
        val syncCategory = findPreference<PreferenceCategoryWithButton>("SyncCategory")
        val countryPref = findPreference<Preference>("CountrySetting")
        val languagePref = findPreference<Preference>("LanguageSetting")
        val promptForPersonalization = findPreference<Preference>("PromptForPersonalization")
        val actorsCountPref = findPreference<Preference>(SettingKey.ACTORS_COUNT.name)
        val coverSizePref = findPreference<Preference>("CoverSize")
        val automaticSync = findPreference<Preference>(SettingKey.AUTOMATIC_SYNCHRONIZATION.name)
        val clearCollectionPref = findPreference<Preference>("ClearCollection")
        val copyCollectionPref = findPreference<Preference>("CopyCollectionSetting")
        val logoutSettingPref = findPreference<Preference>("LogoutSetting")
        val storageLocations = findPreference<Preference>("StorageOptions")

        // INVISIBLE rather than GONE, so the header keeps its space when the cancel button is
        // hidden.
        syncCategory?.setButtonVisibility(if (SyncManager.isBusy) View.VISIBLE else View.INVISIBLE)

        if (syncPref != null) {
            syncPref.setEnabled(!SyncManager.isBusy)

            val state = SyncManager.status

            // Maps the current status to a short label for the sync entry's title. Unlisted
            // statuses show the generic "synchronizing" text.
            val msg = when (state) {
                SyncManager.SyncStatus.IDLE -> getString(R.string.settings_SyncShort)
                SyncManager.SyncStatus.CHECKING_SYNC_STATE -> getString(R.string.checking_sync_state)
                SyncManager.SyncStatus.UPDATING_PROFILES -> getString(R.string.updating_profiles)
                SyncManager.SyncStatus.ADDING_ITEMS -> getString(R.string.adding_titles)
                SyncManager.SyncStatus.DELETING_ITEMS -> getString(R.string.deleting_titles)
                SyncManager.SyncStatus.CLEARING_COLLECTION -> getString(R.string.clearing_collection)
                SyncManager.SyncStatus.UPDATING_DATABASE -> getString(R.string.updating_data_base)
                SyncManager.SyncStatus.CHANGING_PERSONAL_DATA -> getString(R.string.changing_personal_data)
                SyncManager.SyncStatus.RESETTING_COLLECTION_NUMBERS -> getString(R.string.resetting_collection_numbers)
                else -> getString(R.string.synchronizing)
            }

            syncPref.title = msg
        }

        updateProfiles?.setEnabled(!SyncManager.isBusy)

        countryPref?.setEnabled(!SyncManager.isBusy)
        languagePref?.setEnabled(!SyncManager.isBusy)
        promptForPersonalization?.setEnabled(!SyncManager.isBusy)
        actorsCountPref?.setEnabled(!SyncManager.isBusy)
        coverSizePref?.setEnabled(!SyncManager.isBusy)
        automaticSync?.setEnabled(!SyncManager.isBusy)
        clearCollectionPref?.setEnabled(!SyncManager.isBusy)
        copyCollectionPref?.setEnabled(!SyncManager.isBusy)
        logoutSettingPref?.setEnabled(!SyncManager.isBusy)
        storageLocations?.setEnabled(!SyncManager.isBusy)
    }

    /**
     * Reads two stored hosts. Both set: the title offers disconnect and the summary shows
     * "wireless (local)". Only one set: that host is shown with an only-external or only-internal
     * note. Neither set: the summary is empty.
     */
    private fun updateWhsPreference() {
        val localIpAddress = AppSettings.instance.preferences.getString("whs_host", "")
        val wirelessIpAddress = AppSettings.instance.preferences.getString("whs_local_host", "")

        if (!TextUtils.isEmpty(localIpAddress) && !TextUtils.isEmpty(wirelessIpAddress)) {
            findPreference<Preference>("WHSSetting")?.setTitle(R.string.disconnect_from_my_movies_server)
            findPreference<Preference>("WHSSetting")?.summary = getString(R.string.connected_to) + " " + wirelessIpAddress + " (" + localIpAddress + ")"
        } else if (!TextUtils.isEmpty(localIpAddress) && TextUtils.isEmpty(wirelessIpAddress)) {
            findPreference<Preference>("WHSSetting")?.setTitle(R.string.connect_to_my_movies_server)
            findPreference<Preference>("WHSSetting")?.summary = getString(R.string.connected_to) + " " + localIpAddress + " (" + getString(R.string.external_only) + ")"
        } else if (TextUtils.isEmpty(localIpAddress) && !TextUtils.isEmpty(wirelessIpAddress)) {
            findPreference<Preference>("WHSSetting")?.setTitle(R.string.connect_to_my_movies_server)
            findPreference<Preference>("WHSSetting")?.summary = getString(R.string.connected_to) + " " + wirelessIpAddress + " (" + getString(R.string.internal_only) + ")"
        } else {
            findPreference<Preference>("WHSSetting")?.setTitle(R.string.connect_to_my_movies_server)
            findPreference<Preference>("WHSSetting")?.summary = ""
        }
    }

    /**
     * The entered text goes to redeemCoupon. The neutral button only dismisses the dialog.
     */
    private fun showCouponInput() {
        DialogHelper.showTextInputDialog(activity, InputType.TYPE_CLASS_TEXT,
                getString(R.string.dialog_use_coupon_title), "", getString(R.string.dialog_use_coupon_hint),
                "", { couponCode -> redeemCoupon(couponCode) },
                DialogHelper.NeutralButtonConfig(getString(R.string.cancel)) { dialog, which -> dialog.dismiss() },
                false, null)
    }

    /**
     * Sends the exported CSV and TXT files with a chooser. Each file is attached only if it
     * exists, so a missing export gives fewer or no attachments.
     */
    private fun sendCollectionByEmail() {
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        emailIntent.type = "text/plain"
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject))
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_text))

        val uris = ArrayList<Uri>()
        val separator = File.separator

        // Put the exported files to share
        var fileIn = File(StorageManager.getTempFolder() + separator + "My Movies.csv")
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        var u = FileProvider.getUriForFile(requireActivity(), "dk.alvelor.mymovies3forandroidfree.fileprovider", fileIn)

        if (fileIn.exists()) {
            uris.add(u)
        }

        fileIn = File(StorageManager.getTempFolder() + separator + "My Movies.txt")
        u = FileProvider.getUriForFile(requireActivity(), "dk.alvelor.mymovies3forandroidfree.fileprovider", fileIn)
        if (fileIn.exists()) {
            uris.add(u)
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

        // The grant flags let the receiving app open the content URIs.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        requireActivity().startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)))
    }

    /**
     * Wipes the stored credentials and account-specific preference keys, blanks the sync date and
     * timestamp, resets custom group names, closes the database before clearing storage, and
     * restarts the activity.
     */
    private fun logoutAndClear() {
        AppSettings.instance.setCredentials("", "")

        AppSettings.instance.preferences.edit()
                .remove(PreferenceKey.FIRST_SYNC_PERFORMED.name)
                .remove("UNASGP")
                .remove("UNASMGP")
                .remove("LTUWAEGP")
                .remove("LTUWAEMGP")
                .remove("GPWA")
                .remove("MGPWA")
                .remove("GPWAAE")
                .remove("MGPWAAE")
                .remove("CGPE")
                .remove("CMGPE")
                .remove("CUP")
                .remove("CUqP")
                .remove("CUhP")
                .remove("CUpP")
                .remove("CUCVS")
                .remove("CIUPSSD")
                .remove("PNCOGLCOMMD")
                .remove(PreferenceKey.PRIOR_CLIENTS.name)
                .remove("whs_host")
                .remove("whs_local_host")
                .remove("key_dune_players")
                .remove("key_xbmc_players")
                .remove("key_dune_bridge_players")
                .remove(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name)
                .putString("synchronized_date", "")
                .putString("synchronized_timestamp", "")
                .remove(PreferenceKey.USER_POINTS.name)
                .remove(PreferenceKey.USER_MONTH_POINTS.name)
                .remove(PreferenceKey.USER_YEAR_POINTS.name)
                .remove(PreferenceKey.STATISTICS_GRACE_PERIOD_ENDS.name)
                .remove(PreferenceKey.LAST_TIME_USER_POINTS_FOR_STATISTICS_TAKEN.name)
                .remove(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformGroupsV1_CHANGED_DATE.name)
                .remove(PreferenceKey.GROUPS_CONFIG.name)
                .remove(PreferenceKey.FIRST_CHECK_SYNC_PERFORMED.name)
                .remove("WallCoversPerRowCountPortrait")
                .remove("WallCoversPerRowCountLandscape")
                .remove("WallSpaceBetweenCovers")
                .remove("TitlesFlowOnTurn")
                .apply()

        // collection_filters_count lives in the default preferences, so it needs its own edit.
        AppSettings.instance.defaultPreferences.edit()
                .remove("collection_filters_count")
                .apply()

        GroupConfigManager.resetCustomNames()

        // The database is closed before StorageManager.clearAll() runs.
        MovieDatabase.close()

        StorageManager.clearAll()

        (activity as? MainBaseActivity)?.restartActivity()
    }

    /**
     * The task holds the fragment through a WeakReference, so the fragment can still be collected
     * while the task runs.
     */
    private fun redeemCoupon(couponCode: String) {
        val task = CouponCodeTask(WeakReference(this), couponCode)
        task.execute(couponCode)
    }

    /**
     * Dispatches actions that returned from onCollectionResult.
     */
    private fun runSettingsAction(action: SettingsAction) {
        when (action) {
            SettingsAction.COPY_COLLECTION -> copyCollection()
        }
    }

    /**
     * Copying is allowed only into an empty library. Otherwise a dialog names the current account,
     * using the stored display name for the prefixed login kind.
     */
    private fun copyCollection() {
        val libIsEmpty = MovieDatabase.isLibraryEmpty()

        if (!libIsEmpty) {
            // Library is not empty so notify the user
            var username = AppSettings.instance.preferences.getString("username", "")!!
            if (username.startsWith("facebook-")) {
                val name = AppSettings.instance.preferences.getString("facebook name", "")
                username = "$name ${getString(R.string.through_facebook)}"
            }

            val message = String.format(getString(R.string.dialog_cannot_copy_collection_is_not_empty), username)

            val builder = AlertDialog.Builder(activity)
                    .setTitle(R.string.copy_collection)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok) { dialog, which -> dialog.dismiss() }
            builder.create().show()
        } else {
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.COPY_COLLECTION, null)
        }
    }

    /**
     * Every callback uses this pattern. isUnavailable is checked before posting, and again on the
     * UI thread, because the fragment can become unavailable between the two.
     */
    override fun onDataRequested(params: SyncManager.SyncDataRequest) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * Redraws the sync entries when an operation finishes.
     */
    override fun onOperationFinished(result: SyncManager.SyncFailure, params: SyncManager.SyncItemRequest) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * The title shows generic progress. For example, completed 3 and total 10 give "synchronizing"
     * followed by number_of_number formatted with 3 and 10.
     */
    override fun onStageProgress(stage: SyncManager.SyncStage, completed: Int, total: Int) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            val msg = getString(R.string.synchronizing)

            val syncPref = findPreference<Preference>("SyncSetting")
            if (syncPref != null) {
                val synchStr = msg + " " + String.format(getString(R.string.number_of_number), completed, total)
                syncPref.title = synchStr
            }
        }
    }

    /**
     * Same progress format, with the personal-data label.
     */
    override fun onItemSynced(completed: Int, total: Int) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            val msg = getString(R.string.changing_personal_data)

            val syncPref = findPreference<Preference>("SyncSetting")
            if (syncPref != null) {
                val synchStr = msg + " " + String.format(getString(R.string.number_of_number), completed, total)
                syncPref.title = synchStr
            }
        }
    }

    /**
     * Redraws the sync entries on a detail update.
     */
    override fun onDetailUpdated(params: SyncManager.SyncNotice) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * Redraws the sync entries when a request is being prepared.
     */
    override fun onPreparing(params: SyncManager.SyncItemRequest) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * Redraws the sync entries on a status result.
     */
    override fun onStatusResult(result: SyncManager.SyncMessage, params: SyncManager.SyncNotice) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * Same progress format, with the checking-sync-state label.
     */
    override fun onCountsChanged(completed: Int, total: Int) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            val msg = getString(R.string.checking_sync_state)

            val syncPref = findPreference<Preference>("SyncSetting")
            if (syncPref != null) {
                val synchStr = msg + " " + String.format(getString(R.string.number_of_number), completed, total)
                syncPref.title = synchStr
            }
        }
    }

    /**
     * Redraws the sync entries when profiles change.
     */
    override fun onProfilesChanged(params: SyncManager.ProfilesSyncParams) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * Redraws the sync entries on an item result.
     */
    override fun onItemResult(result: SyncManager.SyncErrorInfo, params: SyncManager.ItemSelection) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * Redraws the sync entries when a request starts, which disables them while busy.
     */
    override fun onRequestStarted(params: SyncManager.SyncRequest) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * Redraws the sync entries when data has synced.
     */
    override fun onDataSynced(result: SyncManager.SyncFinished, params: SyncManager.SyncDataRequest) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * A SettingsAction runs only when the result has no message, was not a full sync, changed
     * nothing, and the request carried a message.
     */
    override fun onCollectionResult(result: SyncManager.SyncSummary, params: SyncManager.SyncRequest) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            if (TextUtils.isEmpty(result.message) && !result.isFullSync && !result.isChanged && !TextUtils.isEmpty(params.message)) {
                try {
                    // valueOf throws for names that are not SettingsAction entries. The catch
                    // ignores them, so other tagged requests pass through harmlessly.
                    val action = SettingsAction.valueOf(params.message!!)

                    runSettingsAction(action)
                } catch (exception: Exception) {

                }
            }

            // Runs whether or not an action ran.
            refreshSyncPreferences()
        }
    }

    /**
     * Redraws the sync entries when ids change.
     */
    override fun onIdsChanged(params: SyncManager.ItemIdsParams) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * Same progress format, with the deleting-titles label.
     */
    override fun onProgress(completed: Int, total: Int) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            val msg = getString(R.string.deleting_titles)

            val syncPref = findPreference<Preference>("SyncSetting")
            if (syncPref != null) {
                val synchStr = msg + " " + String.format(getString(R.string.number_of_number), completed, total)
                syncPref.title = synchStr
            }
        }
    }

    /**
     * Shows "cancelling" without a full refresh. A later callback redraws the entries.
     */
    override fun onStopped() {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            val pref = findPreference<Preference>("SyncSetting")
            pref?.title = getString(R.string.cancelling)
        }
    }

    /**
     * Redraws the sync entries on a profiles result.
     */
    override fun onProfilesResult(result: SyncManager.ProfileUpdate, params: SyncManager.ProfilesSyncParams) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * Redraws the sync entries when the selection changes.
     */
    override fun onSelectionChanged(params: SyncManager.ItemSelection) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * Same progress format, with the resetting-collection-numbers label.
     */
    override fun onItemsCounted(completed: Int, total: Int) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            val msg = getString(R.string.resetting_collection_numbers)

            val syncPref = findPreference<Preference>("SyncSetting")
            if (syncPref != null) {
                val synchStr = msg + " " + String.format(getString(R.string.number_of_number), completed, total)
                syncPref.title = synchStr
            }
        }
    }

    /**
     * Redraws the sync entries on an items result.
     */
    override fun onItemsResult(result: SyncManager.SyncMessageInfo, params: SyncManager.ItemIdsParams) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            refreshSyncPreferences()
        }
    }

    /**
     * Same progress format, with the adding-titles label. The category argument is not used.
     */
    override fun onMessage2(category: String?, completed: Int, total: Int) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            val msg = getString(R.string.adding_titles)

            val syncPref = findPreference<Preference>("SyncSetting")
            if (syncPref != null) {
                val synchStr = msg + " " + String.format(getString(R.string.number_of_number), completed, total)
                syncPref.title = synchStr
            }
        }
    }

    /**
     * Same progress format, with the updating-profiles label.
     */
    override fun onItemsAdded(completed: Int, total: Int) {
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            val msg = getString(R.string.updating_profiles)

            val syncPref = findPreference<Preference>("SyncSetting")
            if (syncPref != null) {
                val synchStr = msg + " " + String.format(getString(R.string.number_of_number), completed, total)
                syncPref.title = synchStr
            }
        }
    }

    /**
     * Shows the wait message, then runs MovieDatabase.exportCollection on a new thread. The
     * finishing step is posted through mainHandler so progress dismissal and sharing run on the UI
     * thread.
     */
    private fun startBackgroundExport() {
        (activity as? MainBaseActivity)?.showWaitMessage()

        if (backgroundRunnable == null) {
            val finish = Runnable {
                (activity as? MainBaseActivity)?.dismissProgress()

                sendCollectionByEmail()
            }

            val exportRunnable = Runnable {
                MovieDatabase.exportCollection()

                mainHandler.post(finish)
            }

            backgroundRunnable = exportRunnable
        }

        // A new thread named "BackgroundRequest" is started on every call.
        val th = Thread(null, backgroundRunnable, "BackgroundRequest")
        th.start()
    }

    /**
     * Acts only when the clear-collection screen left a pending result. When the result's
     * ClearCollectionWasPerformed flag is true, a back navigation is requested.
     */
    private fun checkClearCollectionResult() {
        (activity as? MainBaseActivity)?.let { mainActivity ->
            if (mainActivity.hasPendingFragment(FragmentRouter.Screen.CLEAR_COLLECTION_SETTINGS)) {
                val params = mainActivity.takePendingBundle()

                if (params != null && params.getBoolean(ClearCollectionSettingsFragment.ResultKey.ClearCollectionWasPerformed.name, false)) {
                    // Posted: this runs from a resume inside the clear screen's back-stack pop.
                    mainActivity.window.decorView.post { mainActivity.popBackIfNotCollection(this@SettingsFragment) }
                }
            }
        }
    }

    /**
     * Acts whenever the cover-size screen left a pending result. It refreshes the summary, resets
     * covers and posters, and then either shows the error text or offers a profile sync to reload
     * them.
     */
    private fun checkCoverSizeResult() {
        (activity as? MainBaseActivity)?.let { mainActivity ->
            if (mainActivity.hasPendingFragment(FragmentRouter.Screen.COVER_SIZE_SETTINGS)) {
                val params = mainActivity.takePendingBundle()

                updateCoverSizePreference()

                // Reset covers
                val result = MovieDatabase.resetCoversAndPosters()
                // Same pair shape as resetLoadedActors: the second element is error text, and the
                // first fills the prompt.
                val isError = !TextUtils.isEmpty(result.second)

                if (isError) {
                    mainActivity.showErrorMessage(result.second)
                } else {
                    // Not cancelable: the user must pick Yes, which starts a profile sync, or
                    // Later.
                    val builder = AlertDialog.Builder(context)
                            .setTitle(R.string.reload_covers)
                            .setMessage(String.format(getString(R.string.dialog_message_resume_covers_reload), result.first))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes)) { dialog, which ->
                                val syncParams = SyncManager.ProfilesSyncParams()
                                SyncManager.startProfileSync(syncParams)
                            }
                            .setNegativeButton(getString(R.string.later), null)
                    builder.create().show()
                }
            }
        }
    }

    /**
     * A passcode is requested only when key_disallow_collection_editing is true and
     * AppSettings.isParentalControlsBlocking is false. Otherwise the clear screen opens directly.
     */
    private fun requestClearCollection() {
        val isParentalControlsBlockingEditing = AppSettings.instance.defaultPreferences.getBoolean("key_disallow_collection_editing", false)
        if (isParentalControlsBlockingEditing && !AppSettings.instance.isParentalControlsBlocking) {
            val params = Bundle()
            params.putSerializable(PasscodeFragment.ArgumentKey.Mode.name, PasscodeFragment.Mode.CheckPasscode)
            params.putString(PasscodeFragment.ArgumentKey.Tag.name, clearCollectionTag)
            params.putInt(PasscodeFragment.ArgumentKey.TitleStringResId.name, R.string.clear_collection)
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE, params)
        } else {
            (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.CLEAR_COLLECTION_SETTINGS)
        }
    }

    /**
     * params!! assumes the passcode screen always leaves a bundle. Nothing happens on failure, and
     * the returned tag picks the next screen.
     */
    private fun checkParentalPasscodeResult() {
        (requireActivity() as? MainBaseActivity)?.let { mainActivity ->
            if (mainActivity.hasPendingFragment(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE)) {
                val params = mainActivity.takePendingBundle()

                val success = params!!.getBoolean(PasscodeFragment.ResultKey.Success.name, false)
                val tag = params.getString(PasscodeFragment.ResultKey.Tag.name, null)

                if (success) {
                    if (tag == parentalControlTag) {
                        mainActivity.showFragment(FragmentRouter.Screen.PARENTAL_CONTROL_SETTINGS)
                    } else if (tag == clearCollectionTag) {
                        // The bypass is set before the clear screen opens, so that screen sees it.
                        AppSettings.instance.setParentalControlsBypassed(true)
                        mainActivity.showFragment(FragmentRouter.Screen.CLEAR_COLLECTION_SETTINGS)
                    }
                }
            }
        }
    }

    /**
     * The passcode is asked for only when key_parental_controls_enable is true.
     */
    private fun openParentalControls() {
        // If parental controls are enabled, ask for the passcode before
        // opening the settings.
        val preferences = AppSettings.instance.defaultPreferences
        val isEnabled = preferences.getBoolean("key_parental_controls_enable", false)
        if (isEnabled) {
            val params = Bundle()
            params.putSerializable(PasscodeFragment.ArgumentKey.Mode.name, PasscodeFragment.Mode.CheckPasscode)
            params.putString(PasscodeFragment.ArgumentKey.Tag.name, parentalControlTag)
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE, params)
        } else {
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PARENTAL_CONTROL_SETTINGS, null)
        }
    }

    /**
     * "tmp-" users are offered account creation instead of the server connection screen.
     */
    private fun requestWhsConnection() {
        val username = AppSettings.instance.preferences.getString("username", "") ?: ""
        if (username.startsWith("tmp-")) {
            (activity as? MainBaseActivity)?.let { baseActivity ->
                val message = getString(R.string.dialog_message_no_server_connection_for_temp_user)

                baseActivity.showYesNoDialog(message) { dialog, which ->
                    val params = Bundle()

                    // Prompt the user to create an actual account
                    // immediately afterwards
                    params.putBoolean("GO_TO_CREATE_USER_IMMEDIATELY", true)

                    (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PROFILE, params)
                }
            }
        } else {
            (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.WHS_CONNECTION)
        }
    }

    /**
     * Caches the debug category, titles it with the version name, and wires database sharing and
     * shake sensitivity. detectEdition runs first when versionStringRes is still -1.
     */
    private fun setupDebugSettings() {
        if (MyMoviesApp.versionStringRes == -1) {
            (activity?.applicationContext as? MyMoviesApp)?.detectEdition()
        }

        debugTapCount = 0

        val category = findPreference<PreferenceCategory>("DebugSettingCategory")
        debugCategory = category
        category?.title = getString(R.string.debug_options) + " " + MyMoviesApp.versionName

        // The summary shows the same path the click handler shares.
        findPreference<Preference>(PreferenceKey.SHARE_DATABASE_FILE.name)?.summary = StorageManager.getDatabaseDir() + File.separator + "movies.sqlite"

        findPreference<Preference>(PreferenceKey.SHARE_DATABASE_FILE.name)?.setOnPreferenceClickListener {
            val databasePath = StorageManager.getDatabaseDir() + File.separator + "movies.sqlite"

            val old = File(databasePath)
            // Shared through the FileProvider authority rather than as a raw file path.
            val contentUri: Uri? = FileProvider.getUriForFile(requireActivity(), "dk.alvelor.mymovies3forandroidfree.fileprovider", old)

            if (contentUri != null) {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "*/*"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                shareIntent.putExtra(Intent.EXTRA_TEXT, "")
                activity?.let { activity ->
                    activity.startActivity(Intent.createChooser(shareIntent, getString(R.string.share_database_file)))
                }
            }

            // Returns false, leaving the click unconsumed.
            false
        }

        findPreference<Preference>("ShakeToOpenRandomSensitivitySetting")?.setOnPreferenceClickListener {
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.SHAKE_EVENT_ADJUSTING, null)
            false
        }
    }

    /**
     * Pending-result checks run before the summary refreshes, so returning from a child screen
     * shows its effect. refreshSyncPreferences runs last, because callbacks were not received
     * while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()

        // Paired with removeListener in onPause, so sync callbacks arrive only while the fragment
        // is resumed.
        SyncManager.addListener(this)

        // Check Clear Collection result
        checkClearCollectionResult()

        // Check cover size result & parental passcode
        checkCoverSizeResult()
        // Runs after the other result checks. Each check acts only when its own screen left a
        // pending result.
        checkParentalPasscodeResult()

        // Set the summary
        updateParentalControlsState()

        // Update the personalization summary
        updatePersonalizationPreference()

        // Update the server connection summary
        updateWhsPreference()

        // Update the actors
        updateActorsPreference(null)

        // Update sync
        refreshSyncPreferences()
    }

    /**
     * Stops sync callbacks from reaching a paused fragment.
     */
    override fun onPause() {
        super.onPause()

        SyncManager.removeListener(this)
    }

    /**
     * Clears every item from the menu, so this screen shows none.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }
}
