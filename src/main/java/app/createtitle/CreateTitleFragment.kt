/*
 * Runs a form screen that either builds a new Disc or edits a Disc passed in as an argument, then
 * saves it through a collection sync followed by an upload. readArguments picks the mode and the
 * disc. bindViews wires each input so every edit writes straight into that shared disc, and the
 * update*View methods redraw labels from it. Pickers, dialogs and other screens (IMDb lookup, text
 * editor, groups) also change the disc, and the other screens' results are read from the
 * activity's pending bundle in onResume. Saving validates the disc, starts a sync tagged
 * CREATE_CUSTOM_DISC, and the sync callback then starts TitleUploadTask with the disc and both
 * cover paths.
 */
package app.createtitle

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

import api.request.SyncManager
import api.request.SyncManager.SyncListener
import api.request.SyncManager.SyncRequest
import api.request.SyncManager.SyncSummary
import api.request.SyncManager.SyncTrigger

import app.core.BarcodeUtils
import app.core.CoverImageUtils
import app.core.DateFormatter
import app.core.MediaUtils

import app.database.MovieDatabase
import app.database.StorageManager

import app.groups.GroupConfigManager
import app.groups.GroupsFragment

import app.imagepick.ImdbLookup

import app.customization.DetailsCustomization.DetailsField

import app.model.AspectRatio
import app.model.Country
import app.model.CoverInfo
import app.model.Disc
import app.model.MediaFormat
import app.model.MovieDetails
import app.model.OwnershipStatus
import app.model.VideoStandard

import app.titleupload.TitleUploadTask

import app.util.BaseFragment
import app.util.DialogHelper
import app.util.EditTextFragment
import app.util.FragmentRouter
import app.util.ThemeUtils

import purchase.PurchaseManager

import java.io.File
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.UUID

/**
 * Listens to SyncManager only between onResume and onPause, so sync callbacks arrive only while
 * the screen is resumed. The disc field is the single model that every watcher, picker and label
 * update reads or writes.
 */
class CreateTitleFragment : BaseFragment(), SyncListener {
    /**
     * Sets the screen title and the done label, decides whether existing covers are looked up by
     * server id, and decides whether the first-visit warning appears. A missing argument means
     * Create.
     */
    enum class Mode {
        Create,
        Edit
    }

    private var mode: Mode = Mode.Create
    /**
     * Working copy that is edited in place. readArguments sets it once, either from the arguments
     * or from createDefaultDisc, and saving hands it to TitleUploadTask.
     */
    private var disc: Disc? = null
    /**
     * Kept so updateDoneMenuItem can enable or disable the item as fields change. It stays null
     * until onPrepareOptionsMenu has run, and until then updateDoneMenuItem does nothing.
     */
    private var doneMenuItem: MenuItem? = null
    private var frontCoverImage: ImageView? = null
    private var frontCoverLabel: TextView? = null
    private var frontCoverRemoveLabel: LinearLayout? = null
    private var backCoverImage: ImageView? = null
    private var backCoverLabel: TextView? = null
    private var backCoverRemoveLabel: LinearLayout? = null
    /**
     * File path of the chosen front cover; null or empty means there is none. During a camera
     * capture it holds the capture target file. It is written to the saved state, so a recreated
     * fragment still knows that target when the result arrives.
     */
    private var frontCoverPath: String? = null
    private var backCoverPath: String? = null
    /**
     * Long style in the default locale, used only to render releaseDate.
     */
    private val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.LONG)
    private var releaseDateLabel: TextView? = null
    private var titleInput: EditText? = null
    private var originalTitleInput: EditText? = null
    private var sortTitleInput: EditText? = null
    private var editionInput: EditText? = null
    private var barcodeInput: EditText? = null
    private var countryFlag: ImageView? = null
    private var countryLabel: TextView? = null
    private var runningTimeInput: EditText? = null
    private var discCountInput: EditText? = null
    private var imdbInput: EditText? = null
    private var productionYearInput: EditText? = null
    private var videoStandardLabel: TextView? = null
    private var aspectRatioLabel: TextView? = null
    private var parentalRatingLabel: TextView? = null
    private var descriptionLabel: TextView? = null
    private var extraFeaturesLabel: TextView? = null
    private var columnNumberInput: EditText? = null
    /**
     * Returned as-is from getExtraArgs.
     */
    private var savedState: Bundle? = null
    /**
     * Set once the create warning has been shown. It is saved under the key
     * descriptionDialogWasShown, so recreating the fragment does not show the warning again.
     */
    private var dialogShown = false
    /**
     * Vertical scroll offset, captured in onPause, written to the saved state and reapplied in
     * onResume.
     */
    private var scrollPosition = 0
    /**
     * Permission request codes 1 to 4 arrive in onRequestPermissionsResult. Each one encodes both
     * the source (camera or storage) and the cover side, because that callback gets nothing else
     * to tell them apart.
     */
    private val cameraBackRequestCode = 1
    private val cameraFrontRequestCode = 2
    private val storageBackRequestCode = 3
    private val storageFrontRequestCode = 4
    /**
     * Activity result codes 10 to 13 are passed to startActivityForResult. onActivityResult
     * switches on them to learn which cover side and which source returned.
     */
    private val frontCameraResultCode = 10
    private val backCameraResultCode = 11
    private val frontGalleryResultCode = 12
    private val backGalleryResultCode = 13
    private var scrollContainer: ScrollView? = null
    private var typeLabel: TextView? = null
    private var groupImage: ImageView? = null
    private var groupLabel: TextView? = null

    /**
     * Shows a progress message whenever any sync starts. isUnusable is checked again inside the
     * posted block, because the fragment can become unusable between posting the block and its run
     * on the UI thread.
     */
    override fun onRequestStarted(params: SyncRequest) {
        super.onRequestStarted(params)
        if (!isUnusable) {
            activity?.runOnUiThread {
                if (!isUnusable) {
                    (activity as? MainBaseActivity)?.showProgressMessage(getString(R.string.checking_sync_state))
                }
            }
        }
    }

    /**
     * Handles the end of a collection sync on the UI thread, with the same double isUnusable check
     * as onRequestStarted.
     */
    override fun onCollectionResult(result: SyncSummary, params: SyncRequest) {
        super.onCollectionResult(result, params)
        if (!isUnusable) {
            activity?.runOnUiThread {
                if (isUnusable) {
                    return@runOnUiThread
                }
                // The upload starts only for a result with no error message, not cancelled, and
                // carrying the message tag set in saveDisc; that tag tells this screen's request
                // apart from other syncs. Every other result dismisses the progress. The upload
                // branch does not dismiss it.
                if (TextUtils.isEmpty(result.errorMessage) && !result.isCancelled &&
                    params.message == DiscAction.CREATE_CUSTOM_DISC.name) {
                    // The task gets the fragment through a WeakReference, so a running task on the
                    // thread pool does not keep the fragment reachable. The task also receives the
                    // current cover paths, which may be null or empty.
                    TitleUploadTask(WeakReference(this), disc!!, frontCoverPath, backCoverPath)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    (activity as? MainBaseActivity)?.dismissProgress()
                }
            }
        }
    }

    override fun getExtraArgs(): Bundle? {
        return savedState
    }

    /**
     * Title follows the mode: create_title for Create, edit_title for Edit.
     */
    override fun getTitleResId(): Int {
        return when (mode) {
            Mode.Create -> R.string.create_title
            Mode.Edit -> R.string.edit_title
        }
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.CUSTOM_DISC_TITLE
    }

    /**
     * Cancelled or failed results are ignored, so the covers stay as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // The camera wrote into the file chosen by launchCameraCapture. That file is copied to
            // a new random .jpg in the camera folder and the path moves to the copy. For example,
            // a capture into a.jpg ends with frontCoverPath pointing at a fresh b.jpg.
            frontCameraResultCode -> {
                val newPath = StorageManager.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg"
                MediaUtils.copyImage(frontCoverPath!!, newPath)
                frontCoverPath = newPath
                updateFrontCoverView()
            }
            backCameraResultCode -> {
                val newPath = StorageManager.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg"
                MediaUtils.copyImage(backCoverPath!!, newPath)
                backCoverPath = newPath
                updateBackCoverView()
            }
            // A gallery pick returns the image in the data intent, and MediaUtils.getImagePath
            // derives the path from it.
            frontGalleryResultCode -> {
                frontCoverPath = MediaUtils.getImagePath(activity, data)
                updateFrontCoverView()
            }
            backGalleryResultCode -> {
                backCoverPath = MediaUtils.getImagePath(activity, data)
                updateBackCoverView()
            }
        }
    }

    /**
     * Arguments are read here, before onCreateView, so mode and disc exist when the views are
     * populated. Saved state restores the warning flag, the scroll offset and both cover paths,
     * including a camera target chosen before the fragment was recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu would not be called and the done action would never
        // appear.
        setHasOptionsMenu(true)
        readArguments()
        if (savedInstanceState != null) {
            dialogShown = savedInstanceState.getBoolean("descriptionDialogWasShown", false)
            scrollPosition = savedInstanceState.getInt("scrollContainerPosition", 0)
            frontCoverPath = savedInstanceState.getString("frontCoverPath", null)
            backCoverPath = savedInstanceState.getString("backCoverPath", null)
        }
    }

    /**
     * Views are bound before populateFields because it writes into them. disc is copied to a local
     * to get a non-null value. populateFields is skipped only if disc is null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.create_title, container, false)
        bindViews(view)
        val source = disc
        if (source != null) {
            populateFields(source)
        }
        return view
    }

    /**
     * Unregisters from SyncManager so no sync callback runs while the screen is paused, and
     * records the scroll offset for onResume.
     */
    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(this)
        val container = scrollContainer
        scrollPosition = container?.scrollY ?: 0
    }

    /**
     * Rebuilds the menu on every call, clearing it first so the done item is not added twice.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (activity == null) {
            return
        }
        menu.clear()
        val label = when (mode) {
            Mode.Create -> getString(R.string.create)
            Mode.Edit -> getString(R.string.update)
        }
        // A single always-shown item whose label follows the mode. A click runs saveDisc and
        // reports the click as handled. updateDoneMenuItem then sets its enabled state right away.
        doneMenuItem = menu.add(0, R.id.action_bar_btn_done, 0, label).apply {
            setOnMenuItemClickListener {
                saveDisc()
                true
            }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        updateDoneMenuItem()
    }

    /**
     * Each request code maps to one side and one source. When permission is granted, the matching
     * launcher runs; otherwise an error message is shown. For storage requests only the first
     * result, the read permission, is checked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            cameraBackRequestCode -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCameraCapture(CoverInfo.CoverSide.BACK)
                } else {
                    (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.dialog_camera_permission_denied))
                }
            }
            cameraFrontRequestCode -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCameraCapture(CoverInfo.CoverSide.FRONT)
                } else {
                    (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.dialog_camera_permission_denied))
                }
            }
            storageBackRequestCode -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGalleryPick(CoverInfo.CoverSide.BACK)
                } else {
                    (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.dialog_storage_permission_denied))
                }
            }
            storageFrontRequestCode -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGalleryPick(CoverInfo.CoverSide.FRONT)
                } else {
                    (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.dialog_storage_permission_denied))
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Registers for sync callbacks, then applies any result left by the IMDb, text-editor or group
     * screens. Each handler takes the pending bundle only when the activity reports its own screen
     * as the pending one. After that, the warning is shown and the scroll position is restored.
     */
    override fun onResume() {
        super.onResume()
        SyncManager.addListener(this)
        handleImdbResult()
        handleEditTextResult()
        handleGroupResult()
        showCreateWarning()
        // Reapplies the offset captured in onPause or restored in onCreate. It has no effect on
        // the first resume, before any layout has scrolled.
        scrollContainer?.let { it.scrollTo(0, scrollPosition) }
    }

    /**
     * Persists the warning flag, the scroll offset and both cover paths; onCreate reads them back
     * under the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("descriptionDialogWasShown", dialogShown)
        outState.putInt("scrollContainerPosition", scrollPosition)
        outState.putString("frontCoverPath", frontCoverPath)
        outState.putString("backCoverPath", backCoverPath)
    }

    private fun updateImdbInput() {
        // A null id clears the field. setText fires the IMDb watcher, which stores null again for
        // empty text.
        imdbInput?.setText(disc?.imdbId ?: "")
    }

    /**
     * Enabled only when sortTitle is non-empty, collectionNumber is above zero and there is at
     * least one physical disc. Example: title "A", collection number 0 and one disc gives
     * disabled; typing 5 as the number gives enabled.
     */
    private fun updateDoneMenuItem() {
        val item = doneMenuItem
        if (item != null) {
            val enabled = !TextUtils.isEmpty(disc?.sortTitle) &&
                (disc?.people?.collectionNumber ?: 0) > 0 &&
                (disc?.physicalDiscs?.size ?: 0) > 0
            item.isEnabled = enabled
        }
    }

    /**
     * Whole-string match of "tt" followed by 7 or 8 digits. "tt1234567" and "tt12345678" pass;
     * "tt123456" and "tt1234567x" fail.
     */
    private fun isValidImdbId(id: String): Boolean {
        val regex = Regex("tt[0-9]{7,8}")
        return regex.matches(id)
    }

    /**
     * Shown only in Create mode and only once per saved fragment state. The dialog cannot be
     * cancelled, so it has to be closed with OK.
     */
    private fun showCreateWarning() {
        if (mode != Mode.Create || dialogShown) {
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.create_title)
            .setMessage(R.string.create_title_warning)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
        dialogShown = true
    }

    /**
     * Writes the returned id into disc and then mirrors it in the input. A missing key yields
     * null, which clears the field.
     */
    private fun handleImdbResult() {
        val currentActivity = activity as? MainBaseActivity
        if (currentActivity != null && currentActivity.hasPendingFragment(FragmentRouter.Screen.GET_IMDB_ID)) {
            val result = currentActivity.takePendingBundle()
            if (result != null) {
                disc?.imdbId = result.getString(ImdbLookup.ResultKey.ImdbId.name)
                updateImdbInput()
            }
        }
    }

    /**
     * A cancelled edit leaves disc untouched. Otherwise the Tag sent out by openTextEditor selects
     * the property to overwrite, and any other tag is ignored.
     */
    private fun handleEditTextResult() {
        val currentActivity = activity as? MainBaseActivity
        if (currentActivity != null && currentActivity.hasPendingFragment(FragmentRouter.Screen.EDIT_TEXT)) {
            val result = currentActivity.takePendingBundle()
            if (result != null) {
                if (result.getBoolean(EditTextFragment.ResultKey.Cancelled.name)) {
                    return
                }
                val text = result.getString(EditTextFragment.ResultKey.ResultText.name)
                val field = result.getSerializable(EditTextFragment.ResultKey.Tag.name) as DetailsField?
                when (field) {
                    DetailsField.DESCRIPTION -> {
                        disc?.description = text
                        updateDescriptionView()
                    }
                    DetailsField.EXTRA_FEATURES -> {
                        disc?.extraFeatures = text
                        updateExtraFeaturesView()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Unless the result is cancelled, the returned group replaces the disc's group. A failing cast
     * is caught and shown as an error message instead of ending the flow.
     */
    private fun handleGroupResult() {
        val currentActivity = activity as MainBaseActivity?
        if (currentActivity != null && currentActivity.hasPendingFragment(FragmentRouter.Screen.GROUPS)) {
            val result = currentActivity.takePendingBundle()
            if (!result!!.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)) {
                try {
                    val group = result.getSerializable(GroupsFragment.ResultKey.ResultGroup.name) as OwnershipStatus
                    disc?.people?.group = group
                    updateGroupView()
                } catch (e: Exception) {
                    (activity as? MainBaseActivity)?.showErrorMessage(e.message)
                }
            }
        }
    }

    /**
     * On a device with a camera, a dialog offers the camera (positive button) or the photo library
     * (negative button); without a camera it goes straight to the library. Each path checks
     * permission first. If the permission is missing, it is requested with a code for the side,
     * and onRequestPermissionsResult resumes the launch; if it is granted, the launch happens at
     * once.
     */
    private fun showCoverSourceDialog(side: CoverInfo.CoverSide) {
        val currentActivity = requireActivity()
        if (currentActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            AlertDialog.Builder(currentActivity)
                .setTitle(R.string.get_cover_from)
                .setMessage(R.string.get_cover_from_prompt)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.camera)) { _, _ ->
                    val host = requireActivity()
                    if (ContextCompat.checkSelfPermission(host, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Runtime permission requests exist only from Android M onward, so the
                        // request is made only there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(
                                arrayOf(Manifest.permission.CAMERA),
                                if (side == CoverInfo.CoverSide.FRONT) cameraFrontRequestCode else cameraBackRequestCode
                            )
                        }
                    } else {
                        launchCameraCapture(side)
                    }
                }
                .setNegativeButton(getString(R.string.photo_library)) { _, _ ->
                    val host = requireActivity()
                    if (ContextCompat.checkSelfPermission(host, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Read and write storage are requested together under one code per
                            // side.
                            requestPermissions(
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                if (side == CoverInfo.CoverSide.FRONT) storageFrontRequestCode else storageBackRequestCode
                            )
                        }
                    } else {
                        launchGalleryPick(side)
                    }
                }
                .create()
                .show()
        } else {
            val host = requireActivity()
            if (ContextCompat.checkSelfPermission(host, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        if (side == CoverInfo.CoverSide.FRONT) storageFrontRequestCode else storageBackRequestCode
                    )
                }
            } else {
                launchGalleryPick(side)
            }
        }
    }

    /**
     * The camera app is told, through EXTRA_OUTPUT, to write into a new random .jpg in the camera
     * folder, exposed through FileProvider. The cover path is set to that file before the launch,
     * so onActivityResult knows where the photo is.
     */
    private fun launchCameraCapture(side: CoverInfo.CoverSide) {
        val tempFile = File(StorageManager.getCameraFolder() + File.separator, UUID.randomUUID().toString() + ".jpg")
        val host = requireActivity()
        val photoUri = FileProvider.getUriForFile(host, "dk.alvelor.mymovies3forandroidfree.fileprovider", tempFile)
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        }
        when (side) {
            CoverInfo.CoverSide.FRONT -> {
                frontCoverPath = tempFile.path
                startActivityForResult(captureIntent, frontCameraResultCode)
            }
            CoverInfo.CoverSide.BACK -> {
                backCoverPath = tempFile.path
                startActivityForResult(captureIntent, backCameraResultCode)
            }
        }
    }

    private fun launchGalleryPick(side: CoverInfo.CoverSide) {
        // Opens the system picker on external images; the side is carried only by the result code.
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        when (side) {
            CoverInfo.CoverSide.FRONT -> startActivityForResult(pickIntent, frontGalleryResultCode)
            CoverInfo.CoverSide.BACK -> startActivityForResult(pickIntent, backGalleryResultCode)
        }
    }

    /**
     * Missing or wrongly typed arguments fall back to Create and a fresh default disc. An Edit
     * argument without a disc therefore also gets a default disc.
     */
    private fun readArguments() {
        mode = (arguments?.getSerializable(ArgumentKey.Mode.name) as? Mode) ?: Mode.Create
        disc = arguments?.getSerializable(ArgumentKey.Disc.name) as? Disc ?: createDefaultDisc()
    }

    /**
     * Builds a disc that meets every done check except the title, provided the next collection
     * number is positive. It gets that number, the OWNED_FOR_KEEPS group, a single DVD type and
     * one physical disc entry.
     */
    private fun createDefaultDisc(): Disc {
        val newDisc = Disc("")
        newDisc.people.collectionNumber = MovieDatabase.getNextCollectionNumber()
        newDisc.people.group = OwnershipStatus.OWNED_FOR_KEEPS
        // The default locale's country name, rendered in US English, is matched to a Country; a
        // German locale, for example, gives "Germany". A name with no match falls back to the
        // United States.
        var country = Country.fromName(Locale.getDefault().getDisplayCountry(Locale.US))
        if (country == Country.UNDEFINED) {
            country = Country.UNITED_STATES
        }
        newDisc.releaseCountry = country
        newDisc.discTypes.clear()
        newDisc.discTypes.add(MediaFormat.DVD)
        newDisc.physicalDiscs.clear()
        newDisc.physicalDiscs.add(MovieDetails())
        return newDisc
    }

    /**
     * Fills every view from source. In Edit mode the covers are looked up by server id, which
     * replaces any paths restored in onCreate. Setting text fires the watchers, which write the
     * values back into disc.
     */
    private fun populateFields(source: Disc) {
        if (mode == Mode.Edit) {
            frontCoverPath = StorageManager.findCoverPath(source.idOnServer, CoverInfo.CoverSide.FRONT)
            backCoverPath = StorageManager.findCoverPath(source.idOnServer, CoverInfo.CoverSide.BACK)
        }
        updateFrontCoverView()
        updateBackCoverView()
        columnNumberInput?.setText(source.people.collectionNumber.toString())
        updateGroupView()
        // titleInput is paired with sortTitle and sortTitleInput with tagline; the watchers in
        // bindViews use the same pairing.
        titleInput?.setText(source.sortTitle)
        originalTitleInput?.setText(source.originalTitle)
        sortTitleInput?.setText(source.tagline)
        editionInput?.setText(source.edition)
        barcodeInput?.setText(source.barcode)
        updateCountryView()
        updateTypeView()
        // count is the value behind the running time input. Zero or less shows as an empty field,
        // and the empty text then makes its watcher store -1.
        if (source.count > 0) {
            runningTimeInput?.setText(source.count.toString())
        } else {
            runningTimeInput?.setText(null)
        }
        // Same rule as count: a year of 0 or -1 shows as empty, and the watcher then stores -1.
        if (source.productionYear > 0) {
            productionYearInput?.setText(source.productionYear.toString())
        } else {
            productionYearInput?.setText(null)
        }
        updateReleaseDateView()
        updateAspectRatioLabel()
        updateVideoStandardView()
        updateParentalRatingView()
        // A size above zero becomes the disc count text. Because the watcher finds the same size,
        // it keeps the existing MovieDetails entries rather than rebuilding them.
        if (source.physicalDiscs.size > 0) {
            discCountInput?.setText(source.physicalDiscs.size.toString())
        } else {
            discCountInput?.setText(null)
        }
        imdbInput?.setText(source.imdbId)
        updateDescriptionView()
        updateExtraFeaturesView()
    }

    private fun updateGroupView() {
        groupImage?.visibility = View.VISIBLE
        groupImage?.setImageResource(disc?.people?.group?.themedIcon ?: -1)
        // A missing group falls back to UNDEFINED, so the configured-name lookup still gets a
        // value.
        val group = disc?.people?.group ?: OwnershipStatus.UNDEFINED
        groupLabel?.text = GroupConfigManager.getConfiguredName(context, group)
        groupLabel?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    private fun updateTypeView() {
        typeLabel?.text = disc?.discItemType?.label
        typeLabel?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    private fun updateCountryView() {
        countryFlag?.visibility = View.VISIBLE
        countryFlag?.setImageResource(disc?.releaseCountry?.flagResId ?: -1)
        // With no country, the empty string resource is shown.
        countryLabel?.text = getString(disc?.releaseCountry?.nameResId ?: R.string.empty_string)
        countryLabel?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    /**
     * A set date shows in long format in the primary text color. No date shows the not-required
     * hint in the dimmer text_3 color. The video standard, aspect ratio, rating, description and
     * extra features labels follow the same two-state pattern.
     */
    private fun updateReleaseDateView() {
        if (disc?.releaseDate != null) {
            releaseDateLabel?.text = dateFormat.format(Date(disc?.releaseDate ?: 0L))
            releaseDateLabel?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        } else {
            releaseDateLabel?.text = getString(R.string.not_required)
            releaseDateLabel?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        }
    }

    private fun updateVideoStandardView() {
        // UNDEFINED is the unset state for the video standard.
        if (disc?.videoStandard == VideoStandard.UNDEFINED) {
            videoStandardLabel?.text = getString(R.string.not_required)
            videoStandardLabel?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            videoStandardLabel?.text = disc?.videoStandard?.value
            videoStandardLabel?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    private fun updateAspectRatioLabel() {
        // An empty or null ratio string counts as unset.
        if (TextUtils.isEmpty(disc?.aspectRatio)) {
            aspectRatioLabel?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
            aspectRatioLabel?.setText(R.string.not_required)
        } else {
            aspectRatioLabel?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            aspectRatioLabel?.text = disc?.aspectRatio
        }
    }

    private fun updateParentalRatingView() {
        // A rating value of -1 is the unset state.
        val notRequired = disc?.parentalRating?.value == -1
        if (notRequired) {
            parentalRatingLabel?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
            parentalRatingLabel?.setText(R.string.not_required)
        } else {
            parentalRatingLabel?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            parentalRatingLabel?.text = disc?.parentalRating?.description
        }
    }

    /**
     * Releases the previous bitmap first, so repeated updates do not keep old images in the view.
     * An empty path shows the add label and hides the remove label. Otherwise the image is loaded
     * scaled to the cover dimension resources and the two labels swap. The container's click
     * handler uses the remove label's visibility to choose between picking a cover and clearing
     * it.
     */
    private fun updateFrontCoverView() {
        CoverImageUtils.recycleImageView(frontCoverImage)
        if (TextUtils.isEmpty(frontCoverPath)) {
            frontCoverLabel!!.visibility = View.VISIBLE
            frontCoverRemoveLabel!!.visibility = View.GONE
        } else {
            val width = resources.getDimension(R.dimen.create_title_cover_width).toInt()
            val height = resources.getDimension(R.dimen.create_title_cover_height).toInt()
            val bitmap = DateFormatter.loadScaledBitmap(frontCoverPath, width, height)
            frontCoverImage!!.setImageBitmap(bitmap)
            frontCoverLabel!!.visibility = View.GONE
            frontCoverRemoveLabel!!.visibility = View.VISIBLE
        }
    }

    /**
     * Same steps as updateFrontCoverView, for the back cover.
     */
    private fun updateBackCoverView() {
        CoverImageUtils.recycleImageView(backCoverImage)
        if (TextUtils.isEmpty(backCoverPath)) {
            backCoverLabel!!.visibility = View.VISIBLE
            backCoverRemoveLabel!!.visibility = View.GONE
        } else {
            val width = resources.getDimension(R.dimen.create_title_cover_width).toInt()
            val height = resources.getDimension(R.dimen.create_title_cover_height).toInt()
            val bitmap = DateFormatter.loadScaledBitmap(backCoverPath, width, height)
            backCoverImage!!.setImageBitmap(bitmap)
            backCoverLabel!!.visibility = View.GONE
            backCoverRemoveLabel!!.visibility = View.VISIBLE
        }
    }

    /**
     * Passes the current group, or UNDEFINED, as the preselection. The choice comes back through
     * handleGroupResult on the next resume.
     */
    private fun openGroupSelection() {
        val args = Bundle().apply {
            putSerializable(GroupsFragment.ArgumentKey.SelectedGroup.name, disc?.people?.group ?: OwnershipStatus.UNDEFINED)
        }
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.GROUPS, args)
    }

    /**
     * The id chosen on that screen is applied by handleImdbResult on the next resume.
     */
    private fun openImdbSearch() {
        val args = Bundle().apply {
            putSerializable(ImdbLookup.ArgumentKey.Mode.name, ImdbLookup.Mode.GETTING_MOVIE_IMDB_ID)
            putInt(ImdbLookup.ArgumentKey.Title.name, R.string.create_title)
        }
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.GET_IMDB_ID, args)
    }

    /**
     * The field goes out as Tag and comes back with the result, which is how handleEditTextResult
     * knows which property to set.
     */
    private fun openTextEditor(field: DetailsField, initialText: String, titleRes: Int) {
        val args = Bundle().apply {
            putSerializable(EditTextFragment.ArgumentKey.Tag.name, field)
            putString(EditTextFragment.ArgumentKey.InitialText.name, initialText)
            putInt(EditTextFragment.ArgumentKey.FragmentTitleStringResId.name, titleRes)
        }
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.EDIT_TEXT, args)
    }

    /**
     * The dialog opens on the current country, or UNDEFINED.
     */
    private fun showCountryPicker() {
        val country = disc?.releaseCountry ?: Country.UNDEFINED
        DialogHelper.showCountryListDialog(context, country, false) { selected ->
            disc?.releaseCountry = selected
            updateCountryView()
            // The rating is cleared whenever a country is chosen, because showParentalRatingPicker
            // offers ratings for the disc's current country.
            disc?.parentalRating?.clear()
            updateParentalRatingView()
        }
    }

    private fun showVideoStandardPicker() {
        val standard = disc?.videoStandard ?: VideoStandard.UNDEFINED
        DialogHelper.showRegionDialog(context, standard) { selected ->
            disc?.videoStandard = selected
            updateVideoStandardView()
        }
    }

    private fun showAspectRatioPicker() {
        // The dialog always opens with UNDEFINED preselected rather than the stored ratio. Only
        // the selection's ratio string is stored.
        DialogHelper.showAspectRatioDialog(context, AspectRatio.UNDEFINED) { selected ->
            disc?.aspectRatio = selected.ratio
            updateAspectRatioLabel()
        }
    }

    private fun showParentalRatingPicker() {
        val country = disc?.releaseCountry ?: Country.UNDEFINED
        // The stored rating value is passed as the preselected index, or 0 with no rating. Both
        // the chosen index and its description are stored.
        val index = disc?.parentalRating?.value ?: 0
        DialogHelper.showParentRatingDialog(context, country, index) { selectedIndex, description ->
            disc?.parentalRating?.value = selectedIndex
            disc?.parentalRating?.description = description
            updateParentalRatingView()
        }
    }

    private fun showTypePicker() {
        val mediaFormat = disc?.discItemType ?: MediaFormat.UNDEFINED
        // The selection replaces every disc type, so the disc ends with exactly one type.
        DialogHelper.showContentFilterDialog(context, mediaFormat, false) { selected ->
            disc?.discTypes?.clear()
            disc?.discTypes?.add(selected)
            updateTypeView()
        }
    }

    /**
     * Runs only when there is a title, a collection number of zero or more, and at least one
     * physical disc; otherwise the click does nothing. Next, a non-empty IMDb id must pass
     * isValidImdbId and a non-empty barcode must pass BarcodeUtils. The first check that fails
     * shows a message and stops.
     */
    private fun saveDisc() {
        if (!TextUtils.isEmpty(disc?.sortTitle) &&
            (disc?.people?.collectionNumber ?: -1) >= 0 &&
            disc?.physicalDiscs?.isEmpty() != true) {
            val imdb = disc?.imdbId ?: ""
            if (!TextUtils.isEmpty(imdb) && !isValidImdbId(imdb)) {
                (activity as? MainBaseActivity)?.showTitledMessage(getString(R.string.wrong_imdb_promt_2), getString(R.string.wrong_imdb_title))
                return
            }
            if (!TextUtils.isEmpty(disc?.barcode) && !BarcodeUtils.isValidBarcode(disc?.barcode)) {
                (activity as? MainBaseActivity)?.showTitledMessage(getString(R.string.input_barcode), getString(R.string.wrong_barcode_title))
                return
            }
            // When PurchaseManager reports upgrade eligibility, the limit message is shown instead
            // of saving.
            if (PurchaseManager.isEligibleForUpgrade()) {
                (activity as? MainBaseActivity)?.showTitledMessage(getString(R.string.limit_reached_prompt_new), getString(R.string.limit_reached_title))
            } else {
                val currentDisc = disc
                if (currentDisc != null) {
                    // The disc itself is uploaded in onRequestFinished once this sync completes
                    val request = SyncRequest(SyncTrigger.CHANGING_COLLECTION).apply {
                        // onCollectionResult checks for this tag before starting TitleUploadTask.
                        message = DiscAction.CREATE_CUSTOM_DISC.name
                    }
                    // onRequestStarted shows the progress message once this sync begins.
                    SyncManager.startCollectionSync(request)
                }
            }
        }
    }

    /**
     * An empty string counts as no cover for the TextUtils.isEmpty checks. The bitmap is released
     * and the labels are reset directly, without going through updateFrontCoverView.
     */
    private fun clearFrontCover() {
        frontCoverPath = ""
        CoverImageUtils.recycleImageView(frontCoverImage)
        frontCoverLabel!!.visibility = View.VISIBLE
        frontCoverRemoveLabel!!.visibility = View.GONE
    }

    private fun clearBackCover() {
        backCoverPath = ""
        CoverImageUtils.recycleImageView(backCoverImage)
        backCoverLabel!!.visibility = View.VISIBLE
        backCoverRemoveLabel!!.visibility = View.GONE
    }

    /**
     * Looks up every view and attaches its listener. Text inputs write into disc on every change
     * and store null for empty text. Numeric inputs store -1 when the text is not an integer. The
     * inputs that feed the done checks then call updateDoneMenuItem.
     */
    private fun bindViews(root: View) {
        scrollContainer = root.findViewById(R.id.scroll_container)
        frontCoverImage = root.findViewById(R.id.front_cover)
        frontCoverLabel = root.findViewById(R.id.front_cover_label)
        frontCoverRemoveLabel = root.findViewById(R.id.front_cover_remove_label)
        root.findViewById<View>(R.id.front_cover_container).setOnClickListener {
            // The remove label is visible only while a cover is set, so a tap either opens the
            // source dialog or clears the cover.
            if (frontCoverRemoveLabel?.visibility == View.GONE) {
                showCoverSourceDialog(CoverInfo.CoverSide.FRONT)
            } else {
                clearFrontCover()
            }
        }
        backCoverImage = root.findViewById(R.id.back_cover)
        backCoverLabel = root.findViewById(R.id.back_cover_label)
        backCoverRemoveLabel = root.findViewById(R.id.back_cover_remove_label)
        root.findViewById<View>(R.id.back_cover_container).setOnClickListener {
            if (backCoverRemoveLabel!!.visibility == View.GONE) {
                showCoverSourceDialog(CoverInfo.CoverSide.BACK)
            } else {
                clearBackCover()
            }
        }
        columnNumberInput = root.findViewById(R.id.et_col_num)
        columnNumberInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                try {
                    // Empty or non-numeric text throws and stores -1, which keeps done disabled.
                    // For example, "12" stores 12, while "" or "1a" stores -1.
                    disc?.people?.collectionNumber = s.toString().toInt()
                } catch (e: Exception) {
                    disc?.people?.collectionNumber = -1
                }
                updateDoneMenuItem()
            }
        })
        groupImage = root.findViewById(R.id.group_img)
        groupLabel = root.findViewById(R.id.tv_group)
        root.findViewById<RelativeLayout>(R.id.group_container).setOnClickListener { openGroupSelection() }
        titleInput = root.findViewById(R.id.et_title)
        titleInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Empty text becomes null, so the emptiness checks in updateDoneMenuItem and
                // saveDisc see no title.
                if (s.isEmpty()) {
                    disc?.sortTitle = null
                } else {
                    disc?.sortTitle = s.toString()
                }
                updateDoneMenuItem()
            }
        })
        originalTitleInput = root.findViewById(R.id.et_originalTitle)
        originalTitleInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    disc?.originalTitle = null
                } else {
                    disc?.originalTitle = s.toString()
                }
            }
        })
        sortTitleInput = root.findViewById(R.id.et_sortTitle)
        sortTitleInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    disc?.tagline = null
                } else {
                    disc?.tagline = s.toString()
                }
            }
        })
        editionInput = root.findViewById(R.id.et_edition)
        editionInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    disc?.edition = null
                } else {
                    disc?.edition = s.toString()
                }
            }
        })
        barcodeInput = root.findViewById(R.id.et_barcode)
        barcodeInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    disc?.barcode = null
                } else {
                    disc?.barcode = s.toString()
                }
            }
        })
        countryFlag = root.findViewById(R.id.country_flag)
        countryLabel = root.findViewById(R.id.tv_country)
        root.findViewById<RelativeLayout>(R.id.country_container).setOnClickListener { showCountryPicker() }
        typeLabel = root.findViewById(R.id.tv_type)
        root.findViewById<RelativeLayout>(R.id.type_container).setOnClickListener { showTypePicker() }
        runningTimeInput = root.findViewById(R.id.et_runningTime)
        runningTimeInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                try {
                    // A failed parse gives -1, which populateFields later shows as an empty field.
                    disc?.count = s.toString().toInt()
                } catch (e: Exception) {
                    disc?.count = -1
                }
            }
        })
        productionYearInput = root.findViewById(R.id.et_productionYear)
        productionYearInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                try {
                    disc?.productionYear = s.toString().toInt()
                } catch (e: Exception) {
                    disc?.productionYear = -1
                }
            }
        })
        releaseDateLabel = root.findViewById(R.id.tv_releaseDate)
        // The date picker opens on the stored date, or on today when none is set.
        root.findViewById<RelativeLayout>(R.id.releaseDate_container).setOnClickListener {
            val calendar = Calendar.getInstance()
            if (disc?.releaseDate != null) {
                calendar.timeInMillis = disc?.releaseDate ?: 0L
            }
            DatePickerDialog(
                requireActivity(),
                { _, year, month, day ->
                    val selected = GregorianCalendar(year, month, day)
                    disc?.releaseDate = selected.timeInMillis
                    updateReleaseDateView()
                },
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH]
            ).show()
        }
        aspectRatioLabel = root.findViewById(R.id.tv_aspectRatio)
        root.findViewById<RelativeLayout>(R.id.aspectRatio_container).setOnClickListener { showAspectRatioPicker() }
        videoStandardLabel = root.findViewById(R.id.tv_videoStd)
        root.findViewById<RelativeLayout>(R.id.videoStd_container).setOnClickListener { showVideoStandardPicker() }
        parentalRatingLabel = root.findViewById(R.id.tv_parentalRaiting)
        root.findViewById<RelativeLayout>(R.id.parentalRaiting_container).setOnClickListener { showParentalRatingPicker() }
        discCountInput = root.findViewById(R.id.et_disc)
        discCountInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // When the count differs from the list size, the list is rebuilt with one fresh
            // MovieDetails per counted disc, so "3" gives three entries. "0", a negative number or
            // non-numeric input leaves it empty and disables done.
            override fun afterTextChanged(s: Editable) {
                try {
                    val count = s.toString().toInt()
                    // When the typed count equals the current size, the existing entries are kept,
                    // so their contents survive a retyped value.
                    if (count != disc?.physicalDiscs?.size) {
                        disc?.physicalDiscs?.clear()
                        for (i in 0 until count) {
                            disc?.physicalDiscs?.add(MovieDetails())
                        }
                    }
                } catch (e: Exception) {
                    disc?.physicalDiscs?.clear()
                }
                updateDoneMenuItem()
            }
        })
        // The search button opens the IMDb lookup screen; typing in the field edits the id
        // directly.
        root.findViewById<ImageView>(R.id.search_IMDB).setOnClickListener { openImdbSearch() }
        imdbInput = root.findViewById(R.id.et_IMDB)
        imdbInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    disc?.imdbId = null
                } else {
                    disc?.imdbId = s.toString()
                }
            }
        })
        descriptionLabel = root.findViewById(R.id.tv_description)
        // Opens the text editor with the current description, or empty text if there is none. The
        // edited text returns through handleEditTextResult.
        root.findViewById<RelativeLayout>(R.id.description_container).setOnClickListener {
            val text = disc?.description ?: ""
            openTextEditor(DetailsField.DESCRIPTION, text, R.string.details_description)
        }
        extraFeaturesLabel = root.findViewById(R.id.tv_extraFeatures)
        // Same flow as the description, tagged EXTRA_FEATURES so the result lands in
        // extraFeatures.
        root.findViewById<RelativeLayout>(R.id.extraFeatures_container).setOnClickListener {
            val text = disc?.extraFeatures ?: ""
            openTextEditor(DetailsField.EXTRA_FEATURES, text, R.string.details_extra_features)
        }
    }

    private fun updateDescriptionView() {
        if (TextUtils.isEmpty(disc?.description)) {
            descriptionLabel?.text = getString(R.string.not_required)
            descriptionLabel?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            descriptionLabel?.text = disc?.description
            descriptionLabel?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    private fun updateExtraFeaturesView() {
        if (TextUtils.isEmpty(disc?.extraFeatures)) {
            extraFeaturesLabel?.text = getString(R.string.not_required)
            extraFeaturesLabel?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            extraFeaturesLabel?.text = disc?.extraFeatures
            extraFeaturesLabel?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Argument keys, used by name, for the Mode and the Disc passed to this fragment;
     * readArguments reads both.
     */
    enum class ArgumentKey {
        Mode,
        Disc
    }

    /**
     * Names of this enum are used as SyncRequest.message. saveDisc sets CREATE_CUSTOM_DISC and
     * onCollectionResult compares against it.
     */
    enum class DiscAction {
        CREATE_CUSTOM_DISC,
        EDIT_CUSTOM_DISC
    }
}
