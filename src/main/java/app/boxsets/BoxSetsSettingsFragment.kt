/*
 * A settings screen for box sets with two linked checkboxes, one for nesting disc titles and one
 * for showing the box set container, plus an import entry that starts a collection sync. Checkbox
 * changes write DISPLAY_BOX_SET_CONTAINER to the default preferences and then call MovieDatabase
 * setRepairing(true). The import flow runs in order: a click starts a sync tagged CHECK_BOX_SETS,
 * and SyncManager callbacks are posted to the UI thread. A sync that finishes with no message, and
 * is neither full nor changed, launches BoxSetTitlesTask. The public onSyncProgress,
 * dismissProgressDialog and openBoxSetsImport drive the progress dialog and open the import
 * screen.
 */
package app.boxsets

import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import api.request.SyncManager
import app.core.AppSettings
import app.database.MovieDatabase
import app.model.Disc
import app.settings.AddPlayerBaseFragment
import app.settings.SettingKey
import app.util.FragmentRouter
import boxset.BoxSetTitlesTask
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary
import java.lang.ref.WeakReference

class BoxSetsSettingsFragment : AddPlayerBaseFragment(), SyncManager.SyncListener {

    /**
     * Both checkbox fields are filled in initPreferences and stay null until onCreatePreferences
     * has run.
     */
    private var nestDiscTitleBoxSetsPref: CheckBoxPreferenceWithSummary? = null
    private var displayBoxSetContainerPref: CheckBoxPreferenceWithSummary? = null
    /**
     * Created lazily by updateProgressDialog and set back to null whenever it is dismissed, so
     * null means no dialog is showing.
     */
    private var progressDialog: ProgressDialog? = null

    override fun getTitleResId(): Int {
        return R.string.settings_boxsets
    }

    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.BOX_SETS_SETTINGS

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Without this, onPrepareOptionsMenu would not be called, and the host's menu items would
        // stay visible.
        setHasOptionsMenu(true)
        addPreferencesFromResource(R.xml.box_sets_settings)
        initPreferences()
    }

    private fun initPreferences() {
        nestDiscTitleBoxSetsPref = findPreference<CheckBoxPreferenceWithSummary>(
            SettingKey.NEST_DISC_TITLE_BOX_SETS.name)
        // Defaults to true when the key has never been saved, so nesting starts on.
        val value = AppSettings.instance.defaultPreferences.getBoolean(SettingKey.NEST_DISC_TITLE_BOX_SETS.name, true)
        nestDiscTitleBoxSetsPref!!.setChecked(value)
        nestDiscTitleBoxSetsPref!!.setOnToggleListener(object : CheckBoxPreferenceWithSummary.OnToggleListener {
            override fun onToggle(isChecked: Boolean) {
                onDisplayBoxSetContainerChanged(isChecked)
            }
        })
        displayBoxSetContainerPref = findPreference<CheckBoxPreferenceWithSummary>(
            SettingKey.DISPLAY_BOX_SET_CONTAINER.name)
        val displayValue = AppSettings.instance.defaultPreferences.getBoolean(SettingKey.DISPLAY_BOX_SET_CONTAINER.name, true)
        displayBoxSetContainerPref!!.setChecked(displayValue || value)
        displayBoxSetContainerPref!!.setEnabled(!value)
        displayBoxSetContainerPref!!.setOnToggleListener(object : CheckBoxPreferenceWithSummary.OnToggleListener {
            override fun onToggle(isChecked: Boolean) {
                saveDisplayBoxSetContainer(isChecked)
            }
        })
        // The !! makes a missing key in box_sets_settings fail here at creation time rather than
        // later.
        val importBoxSetsPref = findPreference<Preference>("ImportIxraBexSetting")!!
        importBoxSetsPref.setVisible(true)
        importBoxSetsPref.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                return onImportBoxSetsClicked(preference)
            }
        })
    }

    // Nesting disc titles forces the box set container to be shown and locks that option
    private fun onDisplayBoxSetContainerChanged(checked: Boolean) {
        if (checked) {
            displayBoxSetContainerPref?.setEnabled(false)
            displayBoxSetContainerPref?.setChecked(true)
            // The stored value is written directly, so it matches the locked checkbox even though
            // the user never toggled it.
            AppSettings.instance.defaultPreferences.edit().putBoolean(SettingKey.DISPLAY_BOX_SET_CONTAINER.name, true).apply()
        }
        else {
            displayBoxSetContainerPref?.setEnabled(true)
            displayBoxSetContainerPref?.setChecked(false)
            AppSettings.instance.defaultPreferences.edit().putBoolean(SettingKey.DISPLAY_BOX_SET_CONTAINER.name, false).apply()
        }
        MovieDatabase.instance.setRepairing(true)
    }

    private fun saveDisplayBoxSetContainer(checked: Boolean) {
        AppSettings.instance.defaultPreferences.edit().putBoolean(SettingKey.DISPLAY_BOX_SET_CONTAINER.name, checked).apply()
        // Flags the database the same way as the nesting toggle, after the new value is stored.
        MovieDatabase.instance.setRepairing(true)
    }

    private fun onImportBoxSetsClicked(pref: Preference): Boolean {
        val params = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
        // The tag travels with the request, so onSyncFinished can tell this sync apart from others
        // reported to the listener.
        params.message = SyncTarget.CHECK_BOX_SETS.name
        SyncManager.instance.startCollectionSync(params)
        // Returning true marks the click as handled.
        return true
    }

    private fun onSyncFinished(result: SyncManager.SyncSummary, params: SyncManager.SyncRequest) {
        // The result may arrive after the fragment is gone, so nothing touches views or the
        // activity then.
        if (isUnavailable) {
            return
        }
        val mainActivity = getActivity() as? MainBaseActivity ?: return
        try {
            // The progress message is dismissed before any early return, so it clears on every
            // outcome.
            mainActivity.dismissProgress()
            // A non-empty message stops the flow here without starting the box set task.
            if (!TextUtils.isEmpty(result.message)) {
                return
            }
            // Only a sync that was neither full nor changed goes on to the box set step.
            if (result.isFullSync || result.isChanged) {
                return
            }
            // Only the sync started from the import preference continues with collecting box sets
            if (params.message == SyncTarget.CHECK_BOX_SETS.name) {
                // The WeakReference keeps the task from holding the fragment alive after it is
                // closed.
                val task = BoxSetTitlesTask(WeakReference(this))
                // The task runs on the shared thread pool with an empty argument array.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls<Unit>(0))
            }
        }
        catch (ex: Exception) {
            // Any exception thrown while starting the task is shown through the activity instead
            // of propagating.
            mainActivity.showErrorMessage(ex.message)
        }
    }

    private fun showCheckingSyncState() {
        if (isUnavailable) {
            return
        }
        val mainActivity = getActivity() as? MainBaseActivity ?: return
        // Falls back to an empty message when the fragment has no context.
        val s = context?.getString(R.string.checking_sync_state) ?: ""
        mainActivity.showProgressMessage(s)
    }

    private fun updateProgressDialog(itemCount: Int, count: Int) {
        if (isUnavailable) {
            return
        }
        // The dialog is built and shown once, and later calls only update its numbers.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setTitle(R.string.collecting_box_sets_info)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.setIndeterminate(false)
            progressDialog!!.show()
        }
        // Max is set before progress on every call, so a changing total is applied first.
        progressDialog!!.setMax(itemCount)
        progressDialog!!.setProgress(count)
    }

    /**
     * Both maps are put into the Bundle as Serializable, which HashMap is.
     */
    fun openBoxSetsImport(boxSetItems: HashMap<String, Disc>, missingBoxSetsChildren: HashMap<String, ArrayList<String>>) {
        val extras = Bundle()
        extras.putSerializable(BoxSetsImportFragment.ArgumentKey.BoxSetItems.name, boxSetItems)
        extras.putSerializable(BoxSetsImportFragment.ArgumentKey.MissingIxraBexChildren.name, missingBoxSetsChildren)
        val mainActivity = getActivity() as? MainBaseActivity ?: return
        mainActivity.showFragmentWithArgs(FragmentRouter.Screen.BOX_SETS_IMPORT, extras)
    }

    fun dismissProgressDialog() {
        // Repeated calls do nothing once the dialog has been cleared.
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    fun onSyncProgress(count: Int, total: Int) {
        activity?.runOnUiThread(Runnable {
            // The arguments are swapped to match updateProgressDialog(itemCount, count):
            // onSyncProgress(3, 10) sets max 10 and progress 3.
            updateProgressDialog(total, count)
        })
    }

    override fun onCollectionResult(result: SyncManager.SyncSummary, params: SyncManager.SyncRequest) {
        if (isUnavailable) {
            return
        }
        // Hops to the UI thread because onSyncFinished touches the activity's progress views.
        activity?.runOnUiThread(Runnable {
            onSyncFinished(result, params)
        })
    }

    override fun onRequestStarted(params: SyncManager.SyncRequest) {
        if (isUnavailable) {
            return
        }
        activity?.runOnUiThread(Runnable {
            showCheckingSyncState()
        })
    }

    /**
     * Its name is the tag placed in SyncRequest.message.
     */
    private enum class SyncTarget {
        CHECK_BOX_SETS
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.settings, container, false)
        val listContainer = rootView.findViewById<View>(R.id.preferences_list_container) as ViewGroup
        // The preference list from the superclass is placed inside this screen's own settings
        // layout.
        val fragmentLayout = super.onCreateView(inflater, listContainer, savedInstanceState)
        listContainer.addView(fragmentLayout)
        return rootView
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here and registering in onResume means callbacks only arrive while the
        // fragment is resumed.
        SyncManager.instance.removeListener(this)
        // The dialog is dropped on pause, so it is rebuilt if progress resumes.
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    override fun onResume() {
        super.onResume()
        SyncManager.instance.addListener(this)
    }

    public override fun onPrepareOptionsMenu(menu: Menu) {
        // Clearing the menu leaves this screen with no options items.
        menu.clear()
    }
}
