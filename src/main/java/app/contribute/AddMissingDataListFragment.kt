/*
 * Lists the fields a disc or movie still lacks and opens an editor screen for the one the user
 * taps. The item id and media type come from the fragment arguments, and each refresh reloads the
 * item from MovieDatabase into collectionItem before rebuilding the RecyclerView or showing a
 * placeholder. On a disc, a tap runs checks first (back cover files, a preference, a connected
 * series), and any of them can stop with a dialog instead. Otherwise startMissingDataField copies
 * the item's details into a Bundle and asks the hosting MainBaseActivity for the
 * ADD_MISSING_DATA_FIELD screen.
 */
package app.contribute

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.contribute2.LoadDescriptionAsyncTask
import app.core.AppSettings
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.BaseCollectionItem
import app.model.CoverInfo.CoverSide
import app.model.CoverInfo.CoverSize
import app.model.Disc
import app.model.ItemColumn
import app.model.MediaFormat
import app.model.MediaType2
import app.model.MovieField
import app.model.MovieItem
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.util.BaseFragment
import app.util.FragmentRouter.Screen
import app.util.IncorrectDataReporter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.addmissing.AddMissingDataListLayoutManager
import java.io.File
import java.lang.ref.WeakReference

class AddMissingDataListFragment : BaseFragment() {

    /**
     * Each constant's name is the Bundle key that readArguments looks up in the fragment
     * arguments.
     */
    enum class FragmentArgument {
        ItemIdOnServer,
        ItemCollectionType;
    }

    /**
     * Holds the full-size back cover path, or "" when that file is absent. It is set on a disc
     * DESCRIPTION tap or through setBackCoverFilePath, and read by startMissingDataField.
     */
    private var backCoverFilePath: String? = null
    private var itemIdOnServer: String? = null
    private var collectionItem: BaseCollectionItem? = null
    /**
     * Set after the first showContributeDialog call so later resumes skip the intro dialog. The
     * flag lives only in this instance and is not written to any state bundle here.
     */
    private var isDialogShown: Boolean = false
    private var missingDataList: RecyclerView? = null
    private var emptyPlaceholder: TextView? = null
    private var descriptionView: TextView? = null
    /**
     * Keeps the task started from confirmDownloadFullCover. The task gets only a WeakReference to
     * this fragment.
     */
    private var coverDownloadTask: LoadDescriptionAsyncTask? = null
    private var collectionItemType: MediaType2 = MediaType2.UNDEFINED
    /**
     * getExtraArgs returns this same instance, and requestItemUpdate writes the update flag into
     * it.
     */
    private val argumentsBundle = Bundle()
    private val contributionReporter = IncorrectDataReporter()

    /**
     * The name of IsNeedToUpdateItem is used as a boolean key in argumentsBundle.
     */
    enum class StateKey {
        IsNeedToUpdateItem
    }


    /**
     * The dialog text is chosen by media type, and any other type shows nothing. isDialogShown is
     * still set afterwards, so no later resume retries the dialog.
     */
    private fun showContributeDialog() {
        when (collectionItemType) {
            MediaType2.DISC -> {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.addmissingdata)
                    .setMessage(Html.fromHtml(getString(R.string.contribute_disc_text)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show()
            }

            MediaType2.MOVIE -> {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.addmissingdata)
                    .setMessage(Html.fromHtml(getString(R.string.contribute_movie_text)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show()
            }

            else -> {
            }
        }

        isDialogShown = true
    }

    /**
     * The neutral button dismisses this dialog before opening the report dialog for the same disc.
     * OK just closes it.
     */
    private fun showTvSeriesConflictDialog(disc: Disc) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.dialog_cant_contribute_movie_for_disc_with_tv_series)
            .setCancelable(false)
            .setNeutralButton(R.string.report_incorrect_data) { dialog, _ ->
                dialog.dismiss()
                contributionReporter.showReportDialog(this@AddMissingDataListFragment, disc)
            }
            .setPositiveButton(R.string.ok, null)
            .create()
            .show()
    }

    private fun showModerationNotice() {
        AlertDialog.Builder(activity)
            .setMessage(R.string.dialog_covers_contribution_will_be_moderated_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, null)
            .create()
            .show()
    }

    /**
     * On OK, the description task starts on the shared thread pool rather than AsyncTask's serial
     * default. The code needs itemIdOnServer to be non-null, because it uses !!.
     */
    private fun confirmDownloadFullCover() {
        AlertDialog.Builder(activity)
            .setMessage(R.string.dialog_contributing_description_download_full_cover)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->
                val task = LoadDescriptionAsyncTask(itemIdOnServer!!, WeakReference(
                    this
                ))

                coverDownloadTask = task
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * This dialog can be cancelled, unlike the other dialogs in this class. Its only button is the
     * negative one.
     */
    private fun showNoRearCoverDialog() {
        AlertDialog.Builder(activity)
            .setMessage(getString(R.string.dialog_contributing_description_no_rear_cover))
            .setCancelable(true)
            .setNegativeButton(R.string.ok, null)
            .create()
            .show()
    }

    /**
     * The method returns silently when the id is null or empty, or when the type is neither DISC
     * nor MOVIE. Otherwise it builds a new item object on each call, so the list matches the
     * database as it is at that moment.
     */
    private fun refreshMissingDataList() {
        if (TextUtils.isEmpty(itemIdOnServer)) {
            return
        }

        if (collectionItemType != MediaType2.DISC && collectionItemType != MediaType2.MOVIE) {
            return
        }

        when (collectionItemType) {
            MediaType2.DISC -> {
                collectionItem = Disc(itemIdOnServer!!)
                MovieDatabase.instance.loadDisc(collectionItem as Disc)
            }

            MediaType2.MOVIE -> {
                collectionItem = MovieItem(itemIdOnServer!!)
                MovieDatabase.instance.loadMovie(collectionItem as MovieItem)
            }

            else -> {
                (activity as? MainBaseActivity)
                    ?.showErrorMessage("Collection item type could be only DISC or MOVIE, current is ${collectionItemType}.")
                return
            }
        }

        // Both branches above assign collectionItem before reaching here, so the !! cannot fail.
        val item = collectionItem!!
        val missingDataFieldList = item.getMovieFields()

        // With no missing fields, the description and list are hidden and only the placeholder
        // shows.
        if (missingDataFieldList.size == 0) {
            descriptionView?.visibility = View.GONE
            missingDataList?.visibility = View.GONE
            emptyPlaceholder?.visibility = View.VISIBLE
        } else {
            descriptionView?.visibility = View.VISIBLE
            missingDataList?.visibility = View.VISIBLE
            // The listener casts each clicked view's tag to MovieField, so the rows must carry
            // that tag.
            val clickListener = View.OnClickListener {
                onMissingDataFieldClicked(it.tag as MovieField)
            }
            // A new adapter and layout manager are attached on every refresh, replacing the
            // previous ones.
            missingDataList?.adapter = ContributeListAdapter(item, missingDataFieldList, clickListener)
            val layoutManager = AddMissingDataListLayoutManager(context, RecyclerView.VERTICAL)
            missingDataList?.layoutManager = layoutManager
            emptyPlaceholder?.visibility = View.GONE
        }
    }

    /**
     * Movie fields open straight away. Disc fields may first be blocked by one of the checks
     * below.
     */
    private fun onMissingDataFieldClicked(missingDataField: MovieField) {
        when (collectionItemType) {
            MediaType2.DISC -> {
                // A description needs the full-size back cover on disk first
                if (missingDataField == MovieField.DESCRIPTION) {

                    // Example: if findCoverPath finds a back cover but no full-size file exists,
                    // the user is asked to download it. If nothing is found, the no-rear-cover
                    // dialog shows. If both exist, the tap goes on with backCoverFilePath set.
                    val coverExistsForBackSide = !TextUtils.isEmpty(StorageManager.findCoverPath(itemIdOnServer!!, CoverSide.BACK))

                    val backCoverFilePathInternal =
                        StorageManager.getCoverFilePath(itemIdOnServer!!, CoverSize.FULL_SIZE, CoverSide.BACK)

                    // When the file is absent, "" is stored so that the emptiness check below can
                    // tell the two cases apart.
                    backCoverFilePath = (if (File(backCoverFilePathInternal).exists()) backCoverFilePathInternal else "")

                    if (!coverExistsForBackSide) {
                        showNoRearCoverDialog()
                        return
                    } else if (TextUtils.isEmpty(backCoverFilePath)) {
                        confirmDownloadFullCover()
                        return
                    }
                } else if (missingDataField == MovieField.COVERS) {
                    // If this boolean preference is false, the moderation notice shows and the
                    // covers editor does not open.
                    if (!AppSettings.instance.defaultPreferences.getBoolean(SettingKey.UPDATE_PROFILES.name,
                        SettingsDefaults.showWatched)
                    ) {
                        showModerationNotice()
                        return
                    }
                } else if (missingDataField == MovieField.MOVIES) {
                    // A separate Disc is loaded with only the connected-series column, so
                    // collectionItem is left unchanged.
                    val disc = Disc(itemIdOnServer!!)
                    disc.deserialize(
                        arrayListOf(
                            ItemColumn.CONNECTED_SERIE_ITEM_ID
                        )
                    )

                    // A disc linked to a TV series cannot get movie entries, so the conflict
                    // dialog shows instead.
                    if (!TextUtils.isEmpty(disc.connectedSerieItemId)) {
                        showTvSeriesConflictDialog(disc)
                        return
                    }
                }

                startMissingDataField(missingDataField)
            }

            MediaType2.MOVIE -> {
                startMissingDataField(missingDataField)
            }

            else -> {
                (activity as? MainBaseActivity)
                    ?.showErrorMessage("Collection item type could be only DISC or MOVIE, current is ${collectionItemType}.")
                return
            }
        }
    }

    /**
     * This only acts when the activity has a pending ADD_MISSING_DATA_FIELD entry. It takes that
     * pending bundle and discards it, sets the update flag once, then reloads the list. onResume
     * reloads again right after this.
     */
    private fun requestItemUpdate() {
        val activity = activity as? MainBaseActivity
        if ((activity != null) && activity.hasPendingFragment(Screen.ADD_MISSING_DATA_FIELD)) {
            activity.takePendingBundle()
            if (!argumentsBundle.containsKey(StateKey.IsNeedToUpdateItem.name)) {
                argumentsBundle.putBoolean(StateKey.IsNeedToUpdateItem.name, true)
            }

            refreshMissingDataList()
        }
    }

    private fun bindViews(parentView: View) {
        missingDataList = parentView.findViewById(R.id.missing_data_list)
        emptyPlaceholder = parentView.findViewById(R.id.empty_placeholder)
        descriptionView = parentView.findViewById(R.id.add_missing_data_description)
    }

    /**
     * The non-null cast throws if the collection type argument is missing. A missing id only leads
     * refreshMissingDataList to return early.
     */
    private fun readArguments() {
        itemIdOnServer = arguments?.getString(FragmentArgument.ItemIdOnServer.name)
        collectionItemType = arguments?.getSerializable(FragmentArgument.ItemCollectionType.name) as MediaType2
    }

    /**
     * This needs collectionItem to have been loaded by refreshMissingDataList, because it casts
     * that item to Disc or MovieItem by type. A null barcode and a null or empty back cover path
     * are both sent as "".
     */
    fun startMissingDataField(missingDataField: MovieField) {
        val startMissingDataFieldArgs = Bundle()
        startMissingDataFieldArgs.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name,
            missingDataField
        )
        startMissingDataFieldArgs.putString(
            AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name,
            itemIdOnServer
        )
        startMissingDataFieldArgs.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name,
            collectionItemType
        )

        when (collectionItemType) {
            MediaType2.DISC -> {
                val disc = collectionItem as Disc
                startMissingDataFieldArgs.putSerializable(
                    AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name,
                    disc.releaseCountry
                )
                startMissingDataFieldArgs.putString(
                    AddMissingDataFieldFragment.ArgumentKey.DiscItemBarcode.name,
                    disc.barcode ?: ""
                )
                // The flag is true when any of the disc's types is BLU_RAY.
                startMissingDataFieldArgs.putBoolean(
                    AddMissingDataFieldFragment.ArgumentKey.DiscItemIsBluRay.name,
                    disc.discTypes.contains(MediaFormat.BLU_RAY)
                )

                startMissingDataFieldArgs.putString(
                    AddMissingDataFieldFragment.ArgumentKey.DiscItemBackCoverFilePath.name,
                    if (TextUtils.isEmpty(backCoverFilePath)) "" else backCoverFilePath
                )
            }

            MediaType2.MOVIE -> {
                val movie = collectionItem as MovieItem
                startMissingDataFieldArgs.putSerializable(
                    AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name,
                    movie.settingsCountry
                )

                startMissingDataFieldArgs.putSerializable(
                    AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name,
                    movie.settingsLanguage
                )
            }

            else -> TODO("Not implemented for $collectionItemType")
        }

        // When the host is not a MainBaseActivity, or is already gone, nothing opens.
        val activity = activity as? MainBaseActivity
        activity?.showFragmentWithArgs(Screen.ADD_MISSING_DATA_FIELD, startMissingDataFieldArgs)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Options menu callbacks are turned on only so that onPrepareOptionsMenu can empty the
        // menu.
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.add_missing_data_list_fragment, container, false)
        bindViews(rootView)
        return rootView
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) {
            return
        }

        // Clearing here leaves this screen with no menu items.
        menu.clear()
    }

    /**
     * The order is: pick up a pending update, show the intro dialog once, then rebuild the list
     * from the database.
     */
    override fun onResume() {
        super.onResume()
        requestItemUpdate()
        if (!isDialogShown) {
            showContributeDialog()
        }
        refreshMissingDataList()
    }

    /**
     * Sets the path that the next startMissingDataField call sends to the field screen.
     */
    fun setBackCoverFilePath(value: String?) {
        backCoverFilePath = value
    }

    override fun getScreen(): Screen = Screen.ADD_MISSING_DATA_LIST

    override fun getExtraArgs(): Bundle = argumentsBundle

    override fun getTitleResId(): Int = R.string.addmissingdata
}
