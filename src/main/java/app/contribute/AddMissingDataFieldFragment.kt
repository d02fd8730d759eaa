/*
 * Reads which field to edit and the item's details from the arguments in onCreate, then builds one
 * ContributeEditor for that field in onCreateView. The editor gets each lifecycle step and state
 * save forwarded to it, and reports valid input back through setDoneMenuEnabled. That flag, or an
 * optional editor, decides whether Done can be pressed. Image fields take a permission check, a
 * gallery pick and onActivityResult, and the request code picks which editor setter gets the
 * chosen path. onCreate must run before createEditor, because the editor is chosen by
 * missingDataField.
 */
package app.contribute

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.contribute2.ContributeDataFieldAsyncTask
import app.core.MediaUtils
import app.editor.AspectRatioEditor
import app.editor.AudioTracksEditor
import app.editor.BackdropEditor
import app.editor.BluRay3dEditor
import app.editor.BudgetEditor
import app.editor.CastEditor
import app.editor.ContributeEditor
import app.editor.ContributeMovieEditor
import app.editor.CoverEditor
import app.editor.CoverTypeEditor
import app.editor.CrewEditor
import app.editor.DescriptionEditor
import app.editor.DigitalCopyView
import app.editor.DiscsView
import app.editor.EditionEditor
import app.editor.GenresEditor
import app.editor.HighDynamicRangesView
import app.editor.MediaTypeEditor
import app.editor.MovieStatusView
import app.editor.OriginalTitleEditor
import app.editor.ParentalRatingEditView
import app.editor.PosterEditorView
import app.editor.ProductionCompaniesEditor
import app.editor.ProductionCountriesEditor
import app.editor.ProductionYearEditor
import app.editor.RegionCodesEditor
import app.editor.ReleaseDateEditor
import app.editor.RevenueEditor
import app.editor.RunningTimeEditor
import app.editor.SpokenLanguagesEditor
import app.editor.StudiosEditor
import app.editor.SubtitlesEditor
import app.editor.TaglineEditor
import app.editor.TitleEditor
import app.editor.VideoFormatEditor
import app.editor.WebsiteEditor
import app.editor.YoutubeTrailerEditor
import app.model.Country
import app.model.Language
import app.model.MediaType2
import app.model.MovieField
import app.util.BaseFragment
import app.util.FragmentRouter.Screen
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

/**
 * The screen that edits one missing field of a disc or movie (ADD_MISSING_DATA_FIELD). It shows the
 * field's editor, enables Done while the editor holds a valid value, sends the contribution with
 * ContributeDataFieldAsyncTask and closes with a pending result for AddMissingDataListFragment.
 */
class AddMissingDataFieldFragment : BaseFragment() {

    /**
     * The constant names are the Bundle keys of this fragment's arguments.
     */
    enum class ArgumentKey {
        /**
         * MissingDataFieldType, ItemCollectionType, ItemCountry and ItemLanguage are read back as
         * Serializable enums. ItemIdOnServer, DiscItemBarcode and DiscItemBackCoverFilePath are
         * read as strings, and DiscItemIsBluRay as a boolean.
         */
        MissingDataFieldType,
        ItemIdOnServer,
        ItemCollectionType,
        ItemCountry,
        ItemLanguage,
        DiscItemBarcode,
        DiscItemIsBluRay,
        DiscItemBackCoverFilePath
    }

    /**
     * These defaults hold until onCreate reads the arguments; a field left UNDEFINED makes
     * createEditor throw.
     */
    private var missingDataField: MovieField = MovieField.UNDEFINED
    private var itemIdOnServer: String = ""
    private var itemCollectionType: MediaType2 = MediaType2.UNDEFINED
    private var itemCountry: Country = Country.UNDEFINED
    private var itemLanguage: Language = Language.UNDEFINED
    /**
     * The barcode and back cover path stay null when absent and are passed on as is to CoverEditor
     * and DescriptionEditor.
     */
    private var discBarcode: String? = null
    private var discIsBluRay = false
    private var discBackCoverFilePath: String? = null

    /**
     * Null until onCreateView, so the lifecycle forwards below do nothing before a view exists.
     */
    private var editor: ContributeEditor? = null
    /**
     * False until the editor reports valid input through setDoneMenuEnabled.
     */
    private var doneMenuEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // With no arguments an empty Bundle is used, so every field keeps its default instead of
        // failing here.
        val args = arguments ?: Bundle()
        // The safe cast turns a missing or wrongly typed value into UNDEFINED rather than throwing
        // ClassCastException.
        missingDataField = args.getSerializable(ArgumentKey.MissingDataFieldType.name) as? MovieField ?: MovieField.UNDEFINED
        itemIdOnServer = args.getString(ArgumentKey.ItemIdOnServer.name) ?: ""
        itemCollectionType = args.getSerializable(ArgumentKey.ItemCollectionType.name) as? MediaType2 ?: MediaType2.UNDEFINED
        itemCountry = args.getSerializable(ArgumentKey.ItemCountry.name) as? Country ?: Country.UNDEFINED
        itemLanguage = args.getSerializable(ArgumentKey.ItemLanguage.name) as? Language ?: Language.UNDEFINED
        discBarcode = args.getString(ArgumentKey.DiscItemBarcode.name)
        discIsBluRay = args.getBoolean(ArgumentKey.DiscItemIsBluRay.name, false)
        discBackCoverFilePath = args.getString(ArgumentKey.DiscItemBackCoverFilePath.name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = RelativeLayout(requireContext())
        rootView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The editor is kept in the field before it is attached, so the menu and result handlers
        // can reach it.
        val fieldEditor = createEditor()
        editor = fieldEditor
        fieldEditor.attachTo(rootView)
        // Saved state is applied only after attachTo, so it reaches an editor that is already
        // attached to the root.
        if (savedInstanceState != null) {
            fieldEditor.onRestoreState(savedInstanceState)
        }
        return rootView
    }

    private fun createEditor(): ContributeEditor {
        val context = requireContext()
        // Each supported field maps to one editor, held by the fragment only through a
        // WeakReference. Only VIDEO_FORMAT, PARENTAL_RATING, COVERS, DESCRIPTION and STATUS
        // receive extra item data. Any other value, UNDEFINED included, throws
        // IllegalArgumentException out of onCreateView.
        return when (missingDataField) {
            MovieField.COVER_TYPE -> CoverTypeEditor(context, WeakReference(this))
            MovieField.MEDIA_TYPE -> MediaTypeEditor(context, WeakReference(this))
            MovieField.PRODUCTION_YEAR -> ProductionYearEditor(context, WeakReference(this))
            MovieField.DIGITAL_COPY -> DigitalCopyView(context, WeakReference(this))
            MovieField.GENRES -> GenresEditor(context, WeakReference(this))
            MovieField.STUDIOS -> StudiosEditor(context, WeakReference(this))
            MovieField.IS_BLU_RAY_3D -> BluRay3dEditor(context, WeakReference(this))
            MovieField.VIDEO_FORMAT -> VideoFormatEditor(context, discIsBluRay, WeakReference(this))
            MovieField.RUNNING_TIME -> RunningTimeEditor(context, WeakReference(this))
            MovieField.ASPECT_RATIO -> AspectRatioEditor(context, WeakReference(this))
            MovieField.REGION_CODES -> RegionCodesEditor(context, WeakReference(this))
            MovieField.HIGH_DYNAMIC_RANGES -> HighDynamicRangesView(context, WeakReference(this))
            MovieField.RELEASE_DATE -> ReleaseDateEditor(context, WeakReference(this))
            MovieField.PARENTAL_RATING -> ParentalRatingEditView(context, itemCollectionType, itemCountry, WeakReference(this))
            MovieField.COVERS -> CoverEditor(context, discBarcode, WeakReference(this))
            MovieField.DESCRIPTION -> DescriptionEditor(context, itemCollectionType, discBackCoverFilePath, WeakReference(this))
            MovieField.STATUS -> MovieStatusView(context, itemCollectionType, WeakReference(this))
            MovieField.BUDGET -> BudgetEditor(context, WeakReference(this))
            MovieField.REVENUE -> RevenueEditor(context, WeakReference(this))
            MovieField.ORIGINAL_TITLE -> OriginalTitleEditor(context, WeakReference(this))
            MovieField.PRODUCTION_COMPANIES -> ProductionCompaniesEditor(context, WeakReference(this))
            MovieField.PRODUCTION_COUNTRIES -> ProductionCountriesEditor(context, WeakReference(this))
            MovieField.SPOKEN_LANGUAGES -> SpokenLanguagesEditor(context, WeakReference(this))
            MovieField.WEBSITE -> WebsiteEditor(context, WeakReference(this))
            MovieField.TITLE -> TitleEditor(context, WeakReference(this))
            MovieField.TAGLINE -> TaglineEditor(context, WeakReference(this))
            MovieField.YOUTUBE_TRAILER_ID -> YoutubeTrailerEditor(context, WeakReference(this))
            MovieField.POSTER -> PosterEditorView(context, WeakReference(this))
            MovieField.BACKDROP -> BackdropEditor(context, WeakReference(this))
            MovieField.AUDIO_TRACKS -> AudioTracksEditor(context, WeakReference(this))
            MovieField.SUBTITLES -> SubtitlesEditor(context, WeakReference(this))
            MovieField.CAST -> CastEditor(context, WeakReference(this))
            MovieField.CREW -> CrewEditor(context, WeakReference(this))
            MovieField.EDITION -> EditionEditor(context, WeakReference(this))
            MovieField.DISCS -> DiscsView(context, WeakReference(this))
            MovieField.MOVIES -> ContributeMovieEditor(context, WeakReference(this))
            else -> throw IllegalArgumentException("No editor for $missingDataField")
        }
    }

    override fun onStart() {
        super.onStart()
        editor?.onStart()
    }

    override fun onResume() {
        super.onResume()
        editor?.onResumed()
    }

    override fun onPause() {
        // The editor is told it is hidden before the fragment itself pauses.
        editor?.onHidden()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        editor?.onSaveState(outState)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) return
        // Clearing first leaves Done as the only item on this screen.
        menu.clear()
        val done = menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // For an optional field Done stays enabled even while doneMenuEnabled is false, so an
        // empty value can still be sent.
        done.isEnabled = doneMenuEnabled || editor?.isOptional() == true
        done.setOnMenuItemClickListener {
            sendContribution()
            true
        }
    }

    /** Editors call this whenever their input becomes valid or invalid. */
    fun setDoneMenuEnabled(enabled: Boolean) {
        doneMenuEnabled = enabled
        // Invalidating the menu runs onPrepareOptionsMenu again, which recomputes the enabled
        // state of Done.
        activity?.invalidateOptionsMenu()
    }

    private fun sendContribution() {
        // Without an editor there is no state to send, so a Done click does nothing.
        val fieldEditor = editor ?: return
        (activity as? MainBaseActivity)?.hideKeyboardIfFocused()
        // buildState captures the editor's value at the moment of the click, and the task holds
        // this fragment only weakly.
        ContributeDataFieldAsyncTask(
            WeakReference(this),
            itemIdOnServer,
            itemCountry,
            itemLanguage,
            itemCollectionType,
            missingDataField,
            fieldEditor.buildState()
        ).execute()
    }

    /**
     * Called by ContributeDataFieldAsyncTask once the service accepted the contribution. A message
     * from the service is shown before the screen closes.
     */
    fun showContributionResult(message: String?) {
        val mainActivity = activity as? MainBaseActivity ?: return
        // A null or empty message skips the dialog; the screen closes in either case.
        if (!TextUtils.isEmpty(message)) {
            mainActivity.showTitledMessage(getString(R.string.contribute), message)
        }
        openMainActivityPending()
    }

    /** Closes this screen and leaves its result pending for the list below. */
    fun openMainActivityPending() {
        (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
    }

    /**
     * These four entry points differ only in their request code, which later picks the editor
     * setter for the chosen image.
     */
    fun ensureCoverPickPermission() = ensurePickPermission(REQUEST_FRONT_COVER)

    fun ensureCoverImagePickPermission() = ensurePickPermission(REQUEST_BACK_COVER)

    fun ensurePosterPickPermission() = ensurePickPermission(REQUEST_POSTER)

    fun ensureBackdropPickPermission() = ensurePickPermission(REQUEST_BACKDROP)

    /** Opens the gallery for the given image, asking for storage access first where needed. */
    private fun ensurePickPermission(requestCode: Int) {
        val context = context ?: return
        // The runtime request applies only from API 23 through 32. Below 23 the permission is
        // granted at install, and from 33 on this permission is not asked for, so the gallery
        // opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
        } else {
            pickImage(requestCode)
        }
    }

    private fun pickImage(requestCode: Int) {
        startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code passes through the permission round, so the gallery opens for the same
        // image that asked; a denial does nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage(requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick is ignored, and the editor keeps its earlier image.
        if (resultCode != Activity.RESULT_OK) return
        val path = MediaUtils.getImagePathFromIntent(activity, data)
        // The safe casts drop a result whose request code does not match the current editor's
        // type.
        when (requestCode) {
            REQUEST_FRONT_COVER -> (editor as? CoverEditor)?.setFrontPath(path)
            REQUEST_BACK_COVER -> (editor as? CoverEditor)?.setBackPath(path)
            REQUEST_POSTER -> (editor as? PosterEditorView)?.setPosterPath(path)
            REQUEST_BACKDROP -> (editor as? BackdropEditor)?.setBackdropPath(path)
        }
    }

    override fun getScreen(): Screen = Screen.ADD_MISSING_DATA_FIELD

    /**
     * The title comes from the field read in onCreate, so it is available only after onCreate has
     * run.
     */
    override fun getTitleResId(): Int = missingDataField.labelResId

    companion object {
        /**
         * The codes only need to differ from one another, because they route both permission
         * results and picker results to the right image.
         */
        private const val REQUEST_FRONT_COVER = 21
        private const val REQUEST_BACK_COVER = 22
        private const val REQUEST_POSTER = 23
        private const val REQUEST_BACKDROP = 24
    }
}
