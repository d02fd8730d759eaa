/*
 * Runs the flow for reporting wrong data on a collection item. A server check through
 * DataCheckTask decides what comes next: an error, a lock notice, a profile update, an actor-count
 * warning, a language warning or the free-text report dialog. The report dialog keeps the typed
 * description in this object, then offers an evidence image from the camera or gallery, which may
 * first need runtime permissions. The hosting fragment must forward its activity and permission
 * results to handleActivityResult and handlePermissionResult so the chosen image reaches
 * submitReport. Each task field blocks a second concurrent task of its kind, and each callback
 * drops its result once a BaseFragment host is unusable.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.contribute.AddMissingDataListFragment
import app.core.AppSettings
import app.core.Callbacks.ProfileUpdateCallback
import app.core.LocalizedStrings
import app.core.MediaUtils
import app.core.SupportUrls
import app.database.StorageManager
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import app.util.FragmentRouter.Screen
import app.model.BaseCollectionItem
import app.model.MediaType2
import app.parental.PasscodeFragment
import app.settings.ActorLimit
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.task.DataCheckTask
import app.task.ProfileUpdateTask
import app.task.ReportTask
import java.io.File
import java.util.UUID

/**
 * Coordinates all user-facing logic for reporting incorrect data on a media item.
 */
class IncorrectDataReporter {

    /**
     * Non-null while a server check runs. Both entry points start a new DataCheckTask only when
     * this is null, and the callback resets it.
     */
    private var infoLookupTask: DataCheckTask? = null
    /**
     * Blocks a second profile update in the same way. It is reset when the update task reports
     * back.
     */
    private var profileUpdateTask: ProfileUpdateTask? = null
    /**
     * Blocks a second report submission in the same way. It is reset in the ReportTask callback.
     */
    private var reportSubmitTask: ReportTask? = null
    /**
     * Text typed in the report dialog. It persists across reopenings, so the dialog can restore it
     * and submitReport can send it. While it is empty, the Done button starts disabled.
     */
    private var description = ""
    /**
     * Evidence image path. launchCamera sets it to the capture target before the camera runs, and
     * it must survive until the camera result arrives. The camera and gallery branches then
     * overwrite it with the path actually sent.
     */
    private var imagePath = ""

    /**
     * Checks the item on the server and then opens the list of missing data to add,
     * asking for a profile update first when required.
     */
    fun addMissingData(fragment: Fragment, item: BaseCollectionItem) {
        (fragment.activity as? MainBaseActivity)?.showWaitMessage()
        // The wait message is shown even if a check is already running. This guard keeps a single
        // DataCheckTask in flight.
        if (infoLookupTask == null) {
            infoLookupTask = DataCheckTask(item, object : DataCheckTask.DataCheckCallback {
                override fun onResult(result: DataCheckTask.DataCheckResult) {
                    // The guard is cleared before anything else, so a later call can start a fresh
                    // check even if this result is then dropped.
                    infoLookupTask = null
                    (fragment.activity as? MainBaseActivity)?.dismissProgress()
                    // Progress is already dismissed at this point, so an unusable host is left
                    // with no spinner and no further UI.
                    if (fragment is BaseFragment && fragment.isUnusable) return
                    // A non-empty server message outranks every flag. It is shown as an error and
                    // the flow stops.
                    if (!TextUtils.isEmpty(result.message)) {
                        (fragment.activity as? MainBaseActivity)?.showErrorMessage(result.message)
                    } else if (result.isChanged) {
                        // isChanged sends the user through the profile update first. The lambda
                        // runs only after that update succeeds.
                        showProfileUpdateDialog(fragment, item) {
                            openAddMissingData(fragment, item)
                        }
                    } else {
                        openAddMissingData(fragment, item)
                    }
                }
            })
            // The pool executor lets this check run alongside other AsyncTasks instead of waiting
            // in the default serial queue.
            infoLookupTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Entry point for the "incorrect data" report. Episodes go straight to the
     * language warning; other items are checked on the server first.
     */
    fun checkIncorrectDataByType(fragment: Fragment, item: BaseCollectionItem) {
        // Episodes skip the server check entirely, so they never reach the lock, profile or
        // actor-limit steps.
        if (item.itemType === MediaType2.TV_SERIES_EPISODE) {
            showLanguageWarningDialog(fragment, item)
        } else {
            (fragment.activity as? MainBaseActivity)?.showWaitMessage()
            // Same single-check guard as in addMissingData.
            if (infoLookupTask == null) {
                infoLookupTask = DataCheckTask(item, object : DataCheckTask.DataCheckCallback {
                    override fun onResult(result: DataCheckTask.DataCheckResult) {
                        infoLookupTask = null
                        (fragment.activity as? MainBaseActivity)?.dismissProgress()
                        if (fragment is BaseFragment && fragment.isUnusable) return
                        // Checks are taken in order: message, isForced, isChanged, disc type, then
                        // everything else. For example, a result with both isForced and isChanged
                        // set shows only the locked notice.
                        if (!TextUtils.isEmpty(result.message)) {
                            (fragment.activity as? MainBaseActivity)?.showErrorMessage(result.message)
                        } else if (result.isForced) {
                            (fragment.activity as? MainBaseActivity)?.showTitledMessage(
                                fragment.getString(R.string.title_locked),
                                fragment.getString(R.string.incorrect_report_locked)
                            )
                        } else if (result.isChanged) {
                            // After a successful update, every item type goes to the actor-limit
                            // check. A non-disc item therefore skips the language warning on this
                            // path.
                            showProfileUpdateDialog(fragment, item) {
                                checkActorLimit(fragment, item)
                            }
                        } else if (item.itemType === MediaType2.DISC) {
                            // An unchanged disc goes to the actor check, while other non-episode
                            // items go to the language warning.
                            checkActorLimit(fragment, item)
                        } else {
                            showLanguageWarningDialog(fragment, item)
                        }
                    }
                })
                infoLookupTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    // -----------------------------------------------------------------------
    // Activity / permission result handling
    // -----------------------------------------------------------------------

    /**
     * Handles an activity result; returns whether the request code belongs to this reporter.
     */
    fun handleActivityResult(
        fragment: Fragment, item: BaseCollectionItem,
        requestCode: Int, resultCode: Int, intent: Intent?
    ): Boolean {
        // Starts as handled. Only the else branch marks a request code as not ours.
        var handled = true
        when (requestCode) {
            // Any of the four request codes counts as handled. Only the gallery and camera codes
            // do anything on RESULT_OK.
            IncorrectDataReporter.GALLERY_IMAGE_ACTIVITY_REQUEST_CODE, IncorrectDataReporter.CAMERA_IMAGE_ACTIVITY_REQUEST_CODE, IncorrectDataReporter.READ_EXTERNAL_STORAGE_PERMISSION_REQUEST, IncorrectDataReporter.CAMERA_PERMISSION_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                when (requestCode) {
                    IncorrectDataReporter.GALLERY_IMAGE_ACTIVITY_REQUEST_CODE -> {
                        // MediaUtils turns the picked content into a file path. On null, nothing
                        // is submitted and no dialog reopens.
                        val path =
                            MediaUtils.getImagePathFromIntent(fragment.requireActivity(), intent)
                        if (path != null) {
                            imagePath = path
                            submitReport(fragment, item, imagePath)
                        }
                    }
                    IncorrectDataReporter.CAMERA_IMAGE_ACTIVITY_REQUEST_CODE -> {
                        // The camera wrote to the path that launchCamera stored in imagePath. A
                        // rotated copy goes to a new random .jpg in the camera folder, and that
                        // new path is the one sent.
                        val newImagePath = StorageManager.getCameraFolder()
                            .toString() + File.separator + UUID.randomUUID().toString() + ".jpg"
                        MediaUtils.saveRotatedImage(imagePath, newImagePath)
                        imagePath = newImagePath
                        submitReport(fragment, item, imagePath)
                    }
                }
            } else if (requestCode == IncorrectDataReporter.GALLERY_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == IncorrectDataReporter.CAMERA_IMAGE_ACTIVITY_REQUEST_CODE) {
                // A cancelled or failed pick reopens the report dialog with the saved description,
                // so the user can retry or continue.
                showReportDialog(fragment, item)
            }
            else -> handled = false
        }
        // A false return lets the caller pass the result on to other handlers.
        return handled
    }

    /**
     * Handles a permission result; returns whether the request code belongs to this reporter.
     */
    fun handlePermissionResult(
        fragment: Fragment, item: BaseCollectionItem,
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ): Boolean {
        // Same convention as handleActivityResult: handled unless the else branch runs.
        var handled = true
        when (requestCode) {
            // All four codes are claimed, but only the two permission codes act here.
            IncorrectDataReporter.GALLERY_IMAGE_ACTIVITY_REQUEST_CODE, IncorrectDataReporter.CAMERA_IMAGE_ACTIVITY_REQUEST_CODE, IncorrectDataReporter.READ_EXTERNAL_STORAGE_PERMISSION_REQUEST, IncorrectDataReporter.CAMERA_PERMISSION_REQUEST -> when (requestCode) {
                // Only the first grant result decides. An empty array, as from an interrupted
                // request, counts as denied.
                IncorrectDataReporter.CAMERA_PERMISSION_REQUEST -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant goes straight to the camera without showing the source dialog again.
                    launchCamera(fragment)
                } else {
                    (fragment.activity as? MainBaseActivity)?.showErrorMessage(
                        fragment.getString(R.string.dialog_camera_permission_denied)
                    )
                }
                // For the storage request this checks index 0, the read permission, whatever
                // happened to the write permission.
                IncorrectDataReporter.READ_EXTERNAL_STORAGE_PERMISSION_REQUEST -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGallery(fragment)
                } else {
                    (fragment.activity as? MainBaseActivity)?.showErrorMessage(
                        fragment.getString(R.string.dialog_storage_permission_denied)
                    )
                }
            }
            else -> handled = false
        }
        return handled
    }

    // -----------------------------------------------------------------------
    // Dialogs
    // -----------------------------------------------------------------------

    /**
     * Shows the free-text report dialog.  The resolved description is stored
     * on this component so it can be included when the report is submitted.
     */
    fun showReportDialog(fragment: Fragment, item: BaseCollectionItem) {
        // The layout is inflated with no parent, and the dialog's setView supplies the container.
        val view = fragment.layoutInflater.inflate(R.layout.dialog_report_incorrect_data, null)
        val descriptionEdit = view.findViewById<EditText>(R.id.description)
        // show() returns the dialog, so its buttons exist for the enabling logic further down.
        val dialog = AlertDialog.Builder(fragment.requireContext())
            .setTitle(fragment.getString(R.string.report_incorrect_title))
            .setView(view)
            .setPositiveButton(fragment.getString(R.string.done)) { reportDialog, _ ->
                description = descriptionEdit.text.toString()
                // The report dialog closes before the evidence question appears. The question is
                // not cancelable, so the user must answer yes or no.
                reportDialog.dismiss()
                val builder = AlertDialog.Builder(fragment.requireContext())
                builder.setMessage(R.string.would_you_like_to_include_evidence_image)
                builder.setTitle(R.string.include_evidence_image)
                builder.setCancelable(false)
                // Yes leads to the image source choice. Submission then waits for the camera or
                // gallery result.
                builder.setPositiveButton(R.string.yes) { _, _ ->
                    chooseImageSource(fragment, item)
                }
                // No submits at once with no image.
                builder.setNegativeButton(R.string.no) { _, _ -> submitReport(fragment, item, null) }
                builder.create().show()
            }
            .setNegativeButton(fragment.getString(R.string.cancel)) { reportDialog, _ ->
                reportDialog.dismiss()
            }.show()
        // getButton returns the button only after show(), which is why this follows the builder
        // chain.
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Restores earlier text, for example after a cancelled image pick. setText runs before the
        // watcher is attached, so Done is enabled explicitly here.
        if (!TextUtils.isEmpty(description)) {
            descriptionEdit.setText(description)
            positiveButton.isEnabled = true
        } else {
            positiveButton.isEnabled = false
        }
        // From here on, each edit enables Done only while the field is non-empty. Whitespace-only
        // text still counts as non-empty.
        descriptionEdit.addTextChangedListener(DescriptionWatcher(positiveButton))
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    private fun submitReport(fragment: Fragment, item: BaseCollectionItem, evidencePath: String?) {
        (fragment.requireActivity() as? MainBaseActivity)?.showWaitMessage()
        // While a submission is in flight, a repeat call shows the wait message but starts no
        // task.
        if (reportSubmitTask == null) {
            // The description is captured at task creation from the field that the report dialog
            // set.
            reportSubmitTask = ReportTask(
                item, description, evidencePath,
                object : ReportTask.ReportCallback {
                    override fun onResult(message: String?) {
                        reportSubmitTask = null
                        (fragment.activity as? MainBaseActivity)?.dismissProgress()
                        if (fragment is BaseFragment && fragment.isUnusable) return
                        // A null or empty message means success.
                        if (!TextUtils.isEmpty(message)) {
                            (fragment.activity as? MainBaseActivity)?.showErrorMessage(message)
                        } else {
                            // Success ends the flow with a thank-you dialog.
                            showThanksDialog(fragment)
                        }
                    }
                }
            )
            reportSubmitTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Warns before reporting when the stored actor count is not the maximum, because the item may
     * then show fewer actors than it has.
     */
    private fun checkActorLimit(fragment: Fragment, item: BaseCollectionItem) {
        // The actor count is stored as text, and the default is the page size as text. The elvis
        // fallback covers a null from getString.
        val appSettings = AppSettings.getInstance()
        // parseInt throws NumberFormatException if the stored text is not a number.
        val numActors: Int = Integer.parseInt(appSettings.defaultPreferences.getString(
            SettingKey.ACTORS_COUNT.name, SettingsDefaults.pageSize.toString()
        ) ?: SettingsDefaults.pageSize.toString())
        // Any count other than the maximum, lower or higher, triggers the warning. For example, a
        // stored 10 against a maximum of 50 warns, while equal values go straight to the report
        // dialog.
        if (numActors != ActorLimit.getMaxActors()) {
            // Not cancelable, so the user must pick OK to continue or Settings to change the
            // count.
            AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.actor_limit)
                .setMessage(R.string.not_all_actors_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    showReportDialog(fragment, item)
                    // OK continues to the report despite the warning.
                    dialog.dismiss()
                }
                .setNeutralButton(R.string.settings) { dialog, _ ->
                    val preferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
                    // When this flag is set and parental controls are not already blocking, the
                    // passcode screen opens in check mode instead of settings.
                    val disabled_settings = preferences.getBoolean("key_disallow_settings", false)
                    if (disabled_settings && !AppSettings.getInstance().isParentalControlsBlocking) {
                        val args = Bundle()
                        args.putSerializable(
                            PasscodeFragment.ArgumentKey.Mode.name,
                            PasscodeFragment.Mode.CheckPasscode
                        )
                        // The tag string travels under the Tag argument key for the passcode
                        // screen.
                        args.putString(PasscodeFragment.ArgumentKey.Tag.name, "TAG_PARENTAL_CONTROL_PASSCODE_FOR_SETTINGS")
                        (fragment.activity as? MainBaseActivity)?.showFragmentWithArgs(
                            Screen.PARENTAL_CONTROL_PASSCODE, args
                        )
                    } else {
                        (fragment.activity as? MainBaseActivity)?.showFragment(Screen.SETTINGS)
                    }
                    // Either way the report flow ends here, and the user must start it again after
                    // changing settings.
                    dialog.dismiss()
                }
                .show()
        } else {
            showReportDialog(fragment, item)
        }
    }

    /**
     * Three outcomes: yes opens a help page and ends the flow, no continues to the report dialog,
     * and cancel just closes.
     */
    private fun showLanguageWarningDialog(fragment: Fragment, item: BaseCollectionItem) {
        AlertDialog.Builder(fragment.requireContext())
            .setMessage(R.string.report_incorrect_data_language_and_country_warning)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                val args = Bundle()
                // The page URL is built from the current language and the theme's URL colour name.
                args.putString(
                    "URL_TO_SHOW",
                    SupportUrls.inheritedLanguageUrl(
                        LocalizedStrings.language2,
                        AppSettings.getInstance().currentApplicationTheme.mUrlColorName
                    )
                )
                // The web view is told, by this string key, not to allow back navigation.
                args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false)
                (fragment.activity as? MainBaseActivity)?.showFragmentWithArgs(
                    Screen.SHOW_URL, args
                )
                dialog.dismiss()
            }
            .setNegativeButton(R.string.no) { dialog, _ ->
                showReportDialog(fragment, item)
                // No means the user still wants to report, so the free-text dialog opens.
                dialog.dismiss()
            }
            .setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * The callback runs only after the update task returns no error. Choosing no or cancelling the
     * dialog ends the flow with no callback.
     */
    private fun showProfileUpdateDialog(
        fragment: Fragment, item: BaseCollectionItem,
        callback: ProfileUpdateCallback?
    ) {
        // This dialog is cancelable, unlike the other prompts in this flow.
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(R.string.profile_update_required)
            .setMessage(R.string.ask_update_title)
            .setCancelable(true)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                (fragment.activity as? MainBaseActivity)?.showWaitMessage()
                // Same single-task guard as the other task fields.
                if (profileUpdateTask == null) {
                    profileUpdateTask = ProfileUpdateTask(
                        item,
                        object : ProfileUpdateTask.ProfileUpdateCallback {
                            override fun onResult(error: String?) {
                                profileUpdateTask = null
                                (fragment.activity as? MainBaseActivity)?.dismissProgress()
                                if (fragment is BaseFragment && fragment.isUnusable) return
                                // A null or empty error means the update succeeded.
                                if (!error.isNullOrEmpty()) {
                                    (fragment.activity as? MainBaseActivity)?.showErrorMessage(error)
                                } else {
                                    callback?.onUpdated()
                                }
                            }
                        }
                    )
                    // Pool executor, as with the other tasks.
                    profileUpdateTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
                // The dialog closes at once, while the wait message stays until the task callback
                // dismisses it.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    /**
     * Not cancelable, so only OK closes it.
     */
    private fun showThanksDialog(fragment: Fragment) {
        AlertDialog.Builder(fragment.requireContext())
            .setMessage(fragment.getString(R.string.thank_for_report_promt))
            .setTitle(fragment.getString(R.string.thank_for_report_title))
            .setCancelable(false)
            .setPositiveButton(fragment.getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    /**
     * The missing-data list screen receives only the item's server id and its type.
     */
    private fun openAddMissingData(fragment: Fragment, item: BaseCollectionItem) {
        val args = Bundle()
        args.putString(
            AddMissingDataListFragment.FragmentArgument.ItemIdOnServer.name, item.idOnServer
        )
        args.putSerializable(
            AddMissingDataListFragment.FragmentArgument.ItemCollectionType.name, item.itemType
        )
        (fragment.activity as? MainBaseActivity)?.showFragmentWithArgs(
            Screen.ADD_MISSING_DATA_LIST, args
        )
    }

    /**
     * The capture target is a new random .jpg in the camera folder.
     */
    private fun launchCamera(fragment: Fragment) {
        val file = File(
            StorageManager.getCameraFolder().toString() + File.separator,
            UUID.randomUUID().toString() + ".jpg"
        )
        // The camera app writes through a content URI. The authority must match a FileProvider
        // declared in the manifest, or getUriForFile throws IllegalArgumentException.
        val fileUri: Uri = FileProvider.getUriForFile(
            fragment.requireContext(), "dk.alvelor.mymovies3forandroidfree.fileprovider", file
        )
        // Standard capture intent. With EXTRA_OUTPUT set, the image lands in the given file rather
        // than in the result intent.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
        // The path is stored before launching because the camera result is matched only by request
        // code. handleActivityResult reads the path back from here.
        imagePath = file.path
        fragment.startActivityForResult(intent, IncorrectDataReporter.CAMERA_IMAGE_ACTIVITY_REQUEST_CODE)
    }

    /**
     * Picks from external image media. The result returns under the gallery request code.
     */
    private fun launchGallery(fragment: Fragment) {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        fragment.startActivityForResult(intent, IncorrectDataReporter.GALLERY_IMAGE_ACTIVITY_REQUEST_CODE)
    }

    /**
     * Devices with a camera get a camera, library or cancel choice. Without a camera, the gallery
     * path runs directly.
     */
    private fun chooseImageSource(fragment: Fragment, item: BaseCollectionItem) {
        if (fragment.requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            val dialogBuilder = AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.get_evidence_image_from)
                .setMessage(R.string.get_evidence_image_from_prompt)
                .setCancelable(false)
                .setPositiveButton(fragment.getString(R.string.camera)) { _, _ ->
                    if (ContextCompat.checkSelfPermission(
                            fragment.requireContext(), Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Runtime requests exist only from API 23. The answer arrives in
                        // handlePermissionResult, which then launches the camera.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            fragment.requestPermissions(
                                arrayOf(Manifest.permission.CAMERA),
                                IncorrectDataReporter.CAMERA_PERMISSION_REQUEST
                            )
                        }
                    } else {
                        // The permission is already held, so the camera starts immediately.
                        launchCamera(fragment)
                    }
                }
                .setNegativeButton(fragment.getString(R.string.photo_library)) { _, _ ->
                    if (ContextCompat.checkSelfPermission(
                            fragment.requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Read and write are requested together under one code, but only the read
                        // result is checked later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            fragment.requestPermissions(
                                arrayOf(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ), IncorrectDataReporter.READ_EXTERNAL_STORAGE_PERMISSION_REQUEST
                            )
                        }
                    } else {
                        launchGallery(fragment)
                    }
                }
                .setNeutralButton(R.string.cancel) { dialog, _ ->
                    // Return to text view — reopen the report dialog
                    dialog.dismiss()
                    // Cancel returns to the report dialog with the saved description restored.
                    showReportDialog(fragment, item)
                }
            // Not cancelable, so one of the three buttons must be chosen.
            dialogBuilder.create().show()
        } else {
            // Same permission-then-gallery steps as the library button, used when the device has
            // no camera.
            if (ContextCompat.checkSelfPermission(
                    fragment.requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Runtime requests exist only from API 23, as in the camera branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fragment.requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), IncorrectDataReporter.READ_EXTERNAL_STORAGE_PERMISSION_REQUEST
                    )
                }
            } else {
                // Read access is already held, so the picker opens directly.
                launchGallery(fragment)
            }
        }
    }

    /**
     * Text watcher that enables/disables the positive button based on whether
     * the description field is empty.
     */
    private class DescriptionWatcher(private val button: Button) : TextWatcher {
        /**
         * Only onTextChanged matters, so the other two callbacks are empty.
         */
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        /**
         * s is the full new text. Done is enabled exactly when its length is above zero.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            button.isEnabled = s.isNotEmpty()
        }

        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Request codes used to match results back to this reporter. Permission and activity codes are
     * distinct, so each handler can tell which step returned.
     */
    companion object {
        private const val CAMERA_PERMISSION_REQUEST = 20
        private const val READ_EXTERNAL_STORAGE_PERMISSION_REQUEST = 21
        private const val CAMERA_IMAGE_ACTIVITY_REQUEST_CODE = 14
        private const val GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 15
    }
}
