/*
 * Settings screen that wipes the collection after a two-step confirmation: a checkbox enables the
 * clear preference, and tapping that preference opens a confirm dialog. Confirming starts an items
 * sync through SyncManager, and the fragment listens for sync events only between onResume and
 * onPause. onItemsLoaded shows a progress message. onDetailResult dismisses it and shows either
 * the returned message as an error or a success dialog. Only after success is acknowledged are the
 * database closed, storage cleared and the database reopened in repair mode.
 */
package ui.clearcollection

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import app.database.MovieDatabase
import app.database.StorageManager
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary
import dk.alvelor.mymoviesforandroidcore.ui.settings.PreferenceWithSummary
import api.request.SyncManager
import app.settings.AddPlayerBaseFragment
import app.util.FragmentRouter

class ClearCollectionSettingsFragment : AddPlayerBaseFragment(), SyncManager.SyncListener {

    enum class ResultKey {
        ClearCollectionWasPerformed
    }

    private var confirmClearPreference: CheckBoxPreferenceWithSummary? = null
    private var clearCollectionPreference: PreferenceWithSummary? = null

    private val resultBundle = Bundle()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setHasOptionsMenu(true)
        addPreferencesFromResource(R.xml.clear_collection)
        bindPreferences()
    }

    private fun bindPreferences() {

        clearCollectionPreference = findPreference("ClearCollectionSetting") as PreferenceWithSummary?
        clearCollectionPreference?.isEnabled = false

        clearCollectionPreference?.setOnPreferenceClickListener {
            showConfirmDialog()
            true
        }

        // the clear action is only enabled while the confirmation box is checked
        confirmClearPreference = findPreference("ConfirmClearCollection") as CheckBoxPreferenceWithSummary?
        confirmClearPreference?.setOnToggleListener {
            clearCollectionPreference?.isEnabled = it
        }
    }

    /**
     * Cancelling by back press or an outside tap only dismisses the dialog, because only the
     * negative button resets the controls.
     */
    private fun showConfirmDialog() {
        android.app.AlertDialog.Builder(activity)
            .setMessage(
                getString(
                    R.string.dialog_notice_all_titles_would_be_deleted
                )
            )
            .setCancelable(true)
            .setPositiveButton(R.string.clear) { dialog, which ->
                performClear()
            }
            .setNegativeButton(R.string.no) { dialog, which ->
                resetPreferences()
            }.create().show()
    }

    /**
     * Resetting first disables the clear preference, so a second sync needs the box checked and
     * the dialog confirmed again.
     */
    private fun performClear() {
        resetPreferences()
        SyncManager.instance.startItemsSync(SyncManager.SyncBasicParams())
    }

    /**
     * Unregistering on every pause stops sync callbacks reaching this fragment while it is not
     * shown, and the reset makes the user confirm again on return.
     */
    override fun onPause() {
        SyncManager.instance.removeListener(this)
        resetPreferences()
        super.onPause()
    }

    override fun onResume() {
        SyncManager.instance.addListener(this)
        super.onResume()
    }

    private fun resetPreferences() {
        confirmClearPreference?.setCheckedInPreferences(false)
        clearCollectionPreference?.isEnabled = false
    }

    /**
     * The work is posted to the UI thread because it touches dialogs. Availability is checked
     * again inside showClearResult, since the fragment may detach before the posted block runs.
     */
    override fun onDetailResult(result: SyncManager.SyncDetail, params: SyncManager.SyncBasicParams) {
        if (isUnavailable()) return
        activity?.runOnUiThread {
            showClearResult(result)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.settings, container, false)
        val preferences = rootView.findViewById<ViewGroup>(R.id.preferences_list_container)
        val fragmentView = super.onCreateView(inflater, preferences, savedInstanceState)
        preferences.addView(fragmentView)
        return rootView
    }

    override fun getTitleResId() = R.string.clear_collection

    override fun getScreen() = FragmentRouter.Screen.CLEAR_COLLECTION_SETTINGS

    /**
     * Returns the same bundle instance each time, and it stays empty unless onClearConfirmed has
     * run.
     */
    override fun getExtraArgs(): Bundle? = resultBundle

    /**
     * Options menu is enabled in onCreatePreferences but emptied here, so this screen shows no
     * menu items.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }

    override fun onItemsLoaded(params: SyncManager.SyncBasicParams) {
        if (isUnavailable()) return
        activity?.runOnUiThread {
            showClearingProgress()
        }
    }

    private fun showClearResult(result: SyncManager.SyncDetail) {

        if (isUnavailable()) return

        (activity as? MainBaseActivity)?.dismissProgress()

        // A non-empty message counts as failure. A null or empty message counts as success, and
        // local data is cleared only when OK is pressed.
        if (!TextUtils.isEmpty(result.message)) {
            (activity as? MainBaseActivity)?.showErrorMessage(result.message)
        } else {
            android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.clear_collection)
                .setMessage(R.string.collection_was_cleared_successfully)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, which ->
                    onClearConfirmed(dialog, which)
                }.create().show()
        }
    }

    private fun onClearConfirmed(dialog: DialogInterface, which: Int) {

        // Closing before clearAll keeps the database from being open while storage is wiped. It is
        // then initialized again with repairing set.
        MovieDatabase.instance.close()

        StorageManager.clearAll()

        activity!!.let {
            MovieDatabase.instance.initialize(it)
            MovieDatabase.instance.setRepairing(true)
        }

        // The caller reads this flag through getExtraArgs. It is set only after the local
        // clear.
        resultBundle.putBoolean(ResultKey.ClearCollectionWasPerformed.name, true)

        (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
    }

    private fun showClearingProgress() {
        if (isUnavailable()) return
        (activity as? MainBaseActivity)?.showProgressMessage(getString(R.string.clearing_collection))
    }
}
