/*
 * Builds and refreshes the toolbar menu of an item details screen, choosing its buttons from the
 * item's media type, its DataSource (DB or SERVER), whether the device is a tablet, and two
 * reorder edit modes. A Menu must first be handed in through attachMenu. After that, rebuildMenu
 * clears it and fills it again, keeping each created MenuItem in a field so that later calls can
 * restyle those same items without a rebuild: updateWatchedButtonState, setProgressVisible,
 * updateCollectionItem, loadFriendsStatus and setSectionsDoneEnabled. On phones, several actions
 * live in a PopupMenuView drop-down that is inflated once in init; applyMenuVisibility shows or
 * hides its rows each time it opens. Every user action is reported through MenuListener.
 * FriendsStatusTask fetches friends' statuses off the UI thread, stores them in friendsStatuses
 * and turns the friends item's icon to its active drawable.
 */
package app.itemdetails

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.api.SocialRequest
import app.core.AppSettings
import app.database.MovieDatabase
import app.model.BaseCollectionItem
import app.model.DataSource
import app.model.Disc
import app.model.MediaType2
import app.model.MovieItem
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.util.PopupMenuView
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * The activity is cast to MainBaseActivity in rebuildMenu and clearMenu to reach its
 * supportActionBar, so passing any other Activity throws ClassCastException there. The listener is
 * called from click handlers on both toolbar items and drop-down rows, so it receives the same
 * callback whichever surface the user taps.
 */
class ItemMenuManager(private val activity: Activity, private val listener: MenuListener) {
    /**
     * Stays null until attachMenu supplies one. While it is null, rebuildMenu returns right after
     * its clear attempt and clearMenu returns at once, so no item fields are written.
     */
    private var menu: Menu? = null
    /**
     * Item fields are assigned only by rebuildMenu and are never reset by menu.clear(). After a
     * rebuild that skips an item, the field can still hold the item from an earlier build. The
     * methods that restyle these items read whatever is stored here.
     */
    private var watchedItem: MenuItem? = null
    private var lentItem: MenuItem? = null
    private var editItem: MenuItem? = null
    private var shareItem: MenuItem? = null
    private var configureItem: MenuItem? = null
    private var inFriendsCollectionItem: MenuItem? = null
    private var deleteItem: MenuItem? = null
    private var addToCollectionItem: MenuItem? = null
    private var fieldsDoneItem: MenuItem? = null
    private var sectionsDoneItem: MenuItem? = null
    /**
     * Present only on phone layouts, for DB items and for episodes that are in the collection; its
     * click handler opens dropDownMenu.
     */
    private var overflowItem: MenuItem? = null
    /**
     * Null until a FriendsStatusTask finds at least one status. It is written from doInBackground
     * on a worker thread and read by the friends item's click lambdas on the UI thread, which pass
     * it to onFriendsCollection as is, so the listener may get null.
     */
    private var friendsStatuses: ArrayList<HashMap<String, String>>? = null
    /**
     * Built once in init and reused for every opening, so row listeners are attached a single time
     * and only visibility and text change later.
     */
    private val dropDownMenu: PopupMenuView

    /**
     * Rows of the drop-down, all found in the one overflow layout inflated by init. The `!!` calls
     * in init throw NullPointerException if the layout lacks any of the eight ids.
     */
    private var editView: TextView? = null
    private var convertView: TextView? = null
    private var downloadView: TextView? = null
    private var loanView: TextView? = null
    private var facebookView: TextView? = null
    private var twitterView: TextView? = null
    private var configureView: TextView? = null
    private var deleteView: TextView? = null

    /**
     * Inflates the overflow content once and wires its eight rows. Each row calls its listener
     * method first and then dismisses the popup, so a listener that opens a dialog does so while
     * the popup is still showing.
     */
    init {
        dropDownMenu = PopupMenuView(activity)
        // The `!!` turns a null result from inflateContent into an immediate NullPointerException
        // during construction instead of a later failure on first use.
        val contentView = dropDownMenu.inflateContent(R.layout.drop_down_menu_item_details_overflow, null)!!
        editView = contentView.findViewById(R.id.menu_item_edit)
        editView!!.setOnClickListener {
            listener.onEdit()
            dropDownMenu.dismiss()
        }
        convertView = contentView.findViewById(R.id.menu_item_convert)
        convertView!!.setOnClickListener {
            listener.onConvert()
            dropDownMenu.dismiss()
        }
        downloadView = contentView.findViewById(R.id.menu_item_download)
        downloadView!!.setOnClickListener {
            listener.onDownload()
            dropDownMenu.dismiss()
        }
        loanView = contentView.findViewById(R.id.menu_item_loan_to)
        loanView!!.setOnClickListener {
            listener.onLoan()
            dropDownMenu.dismiss()
        }
        facebookView = contentView.findViewById(R.id.menu_item_share_facebook)
        facebookView!!.setOnClickListener {
            listener.onFacebookShare()
            dropDownMenu.dismiss()
        }
        twitterView = contentView.findViewById(R.id.menu_item_share_twitter)
        twitterView!!.setOnClickListener {
            listener.onTwitterShare()
            dropDownMenu.dismiss()
        }
        configureView = contentView.findViewById(R.id.menu_item_configure)
        configureView!!.setOnClickListener {
            listener.onConfigure()
            dropDownMenu.dismiss()
        }
        deleteView = contentView.findViewById(R.id.menu_item_delete)
        deleteView!!.setOnClickListener {
            listener.onDelete()
            dropDownMenu.dismiss()
        }
    }

    /**
     * Picks the label with the most characters among the eight drop-down labels, which is used to
     * size the popup width. maxByOrNull keeps the first of equal-length labels; for example, with
     * "Edit" (4) and "Delete" (6) the result is "Delete". The `?: ""` fallback cannot be reached
     * because the array always holds eight entries. Character count is not the same as rendered
     * width, so a shorter label of wide glyphs can be wider on screen than the one chosen.
     */
    private fun longestItemName(): String {
        val names = arrayOf(
            activity.getString(R.string.edit),
            activity.getString(R.string.convert),
            activity.getString(R.string.download),
            activity.getString(R.string.loan_to),
            activity.getString(R.string.share_facebook),
            activity.getString(R.string.share_twitter),
            activity.getString(R.string.configure),
            activity.getString(R.string.delete))
        // asSequence only wraps the array; the scan is a single pass over the eight strings.
        return names.asSequence().maxByOrNull { it.length } ?: ""
    }

    /**
     * Returns the pixel width of one drop-down row holding `name`. It inflates a throwaway row
     * from the same item layout, measures it with no size limit, and adds the left padding
     * dimension twice so both sides are covered. For example, a measured width of 180 px and a
     * padding of 16.5 px give 180 + 33 = 213; the float sum is truncated by toInt.
     */
    private fun measureItemWidth(name: String): Int {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val tv = inflater.inflate(R.layout.drop_down_menu_text_item, null, false) as TextView
        tv.text = name
        // UNSPECIFIED on both axes lets the TextView report its natural single-line size instead
        // of a width clipped by a parent.
        tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val paddingWidth = activity.resources.getDimension(R.dimen.drop_down_menu_item_left_padding)
        return (tv.measuredWidth + paddingWidth * 2).toInt()
    }

    private fun applyMenuVisibility(collectionItem: BaseCollectionItem, sourceOfItem: DataSource) {
        when (collectionItem.itemType) {
            MediaType2.DISC -> {
                // The cast relies on every DISC-typed item being a Disc instance; if one is not,
                // it throws ClassCastException before any row changes.
                val discItem = collectionItem as Disc
                // Edit is offered only when isCoversLocked is true, matching the tablet toolbar,
                // which adds its edit item under the same condition.
                editView?.visibility = if (discItem.isCoversLocked) View.VISIBLE else View.GONE

                // getString can return null; TextUtils.isEmpty treats null and "" alike, so a
                // missing preference counts as unset.
                val host = AppSettings.instance.preferences.getString("whs_host", "")
                val localHost = AppSettings.instance.preferences.getString("whs_local_host", "")
                // Convert and download appear together when at least one of the two host
                // preferences is non-empty. For example, host "" and localHost "x" make both rows
                // visible.
                val visible = !TextUtils.isEmpty(host) || !TextUtils.isEmpty(localHost)
                convertView?.visibility = if (visible) View.VISIBLE else View.GONE
                downloadView?.visibility = if (visible) View.VISIBLE else View.GONE

                loanView?.visibility = View.VISIBLE
                // The same row toggles its label between lent_returned and loan_to, while its
                // click always goes to onLoan; the listener decides what a loan tap means from the
                // item's state.
                loanView?.setText(if (collectionItem.people.loan.isLent) R.string.lent_returned else R.string.loan_to)

                facebookView?.visibility = View.VISIBLE
                twitterView?.visibility = View.VISIBLE

                // Server items cannot be deleted from this menu; only DB-sourced discs, movies and
                // series show the row.
                deleteView?.visibility = if (sourceOfItem == DataSource.DB) View.VISIBLE else View.GONE
            }
            // Movies never show edit, convert or download, whatever the host settings say.
            MediaType2.MOVIE -> {
                editView?.visibility = View.GONE
                convertView?.visibility = View.GONE
                downloadView?.visibility = View.GONE

                loanView?.visibility = View.VISIBLE
                loanView?.setText(if (collectionItem.people.loan.isLent) R.string.lent_returned else R.string.loan_to)

                facebookView?.visibility = View.VISIBLE
                twitterView?.visibility = View.VISIBLE

                deleteView?.visibility = if (sourceOfItem == DataSource.DB) View.VISIBLE else View.GONE
            }
            // Series hide loan in addition to edit, convert and download, leaving only the share
            // rows, configure and an optional delete.
            MediaType2.TV_SERIES -> {
                editView?.visibility = View.GONE
                convertView?.visibility = View.GONE
                downloadView?.visibility = View.GONE

                loanView?.visibility = View.GONE

                facebookView?.visibility = View.VISIBLE
                twitterView?.visibility = View.VISIBLE

                deleteView?.visibility = if (sourceOfItem == DataSource.DB) View.VISIBLE else View.GONE
            }
            MediaType2.TV_SERIES_EPISODE -> {
                // The cast gives access to inCollection and throws ClassCastException if a
                // TV_SERIES_EPISODE-typed item is some other class.
                val episodeItem = collectionItem as TvSeriesEpisode

                editView?.visibility = View.GONE
                convertView?.visibility = View.GONE
                downloadView?.visibility = View.GONE

                loanView?.visibility = View.GONE

                facebookView?.visibility = View.VISIBLE
                twitterView?.visibility = View.VISIBLE

                // For episodes, sourceOfItem is ignored; the delete row follows the episode's
                // inCollection flag instead.
                deleteView?.visibility = if (episodeItem.inCollection) View.VISIBLE else View.GONE
            }
            else -> TODO("Not implemented for ${collectionItem.itemType}")
        }
        // Width is taken from all eight labels, including hidden rows, so the popup keeps one
        // width however many rows are visible.
        val longestItemWidth = measureItemWidth(longestItemName())
        dropDownMenu.setPopupWidth(longestItemWidth.toInt())
        // WRAP_CONTENT lets the height follow the number of visible rows.
        dropDownMenu.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Restyles the existing add-to-collection item in place after the item's collection state
     * changes, without rebuilding the menu. It returns at once if no add item is stored, for
     * example on DB screens. Exists or queued makes a disabled item with the icon from the numeric
     * constant. Otherwise the item is enabled, any progress view is removed, and the icon follows
     * isValidForCollection. Unlike rebuildMenu, a queued item here gets the disabled icon rather
     * than a spinner.
     */
    fun updateCollectionItem(collectionItem: BaseCollectionItem) {
        val collectionAddItem = addToCollectionItem ?: return

        // The database is queried twice with idOnServer: once for whether the item is known and
        // once for whether an add is pending.
        val instance = MovieDatabase.instance
        val knownResult = instance.isItemKnown(collectionItem.idOnServer)
        // The error is checked before value is read. The comparison with true treats a missing or
        // null value as "not known".
        knownResult.hasError()
        val exists = knownResult.value == true
        // queued comes from a separate lookup than exists; either one alone is enough to disable
        // the add item below.
        val queued = instance.isPendingAdd(collectionItem.idOnServer)

        val isValidForCollection: Boolean
        var imdbId = ""
        // The id is read from Disc.imdbId for discs and from the "IMDB" entry of remotes for
        // movies and series; a missing entry keeps "". Every other type, episodes included, leaves
        // it "", so they always count as not valid.
        when (collectionItem.itemType) {
            MediaType2.DISC -> imdbId = (collectionItem as Disc).imdbId
            MediaType2.MOVIE -> imdbId = (collectionItem as MovieItem).remotes.get("IMDB") ?: imdbId
            MediaType2.TV_SERIES -> imdbId = (collectionItem as TvSeries).remotes.get("IMDB") ?: imdbId
            else -> {}
        }
        // The && short-circuits, so isImdbIdKnown is only asked about a non-empty id.
        isValidForCollection = !TextUtils.isEmpty(imdbId) && instance.isImdbIdKnown(imdbId)

        if (exists || queued) {
            // setShowAsAction ALWAYS keeps the disabled item visible in the toolbar rather than
            // moving it into the system overflow.
            collectionAddItem.setIcon(2131230814)
            collectionAddItem.isEnabled = false
            collectionAddItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else {
            // Clearing the action view removes the spinner that rebuildMenu installs for a queued
            // item; without it the new icon would stay hidden behind the progress view.
            collectionAddItem.actionView = null
            collectionAddItem.isEnabled = true
            // Both branches install the same onAddToCollection handler; only the icon differs. The
            // valid case uses the numeric constant, and the other case uses the themed
            // add_to_collection_enabled_drawable.
            if (isValidForCollection) {
                collectionAddItem.setIcon(2131230817)
                collectionAddItem.setOnMenuItemClickListener {
                    listener.onAddToCollection()
                    true
                }
                collectionAddItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            } else {
                collectionAddItem.icon = ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable)
                collectionAddItem.setOnMenuItemClickListener {
                    listener.onAddToCollection()
                    true
                }
                collectionAddItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    fun rebuildMenu(collectionItem: BaseCollectionItem?, sourceOfItem: DataSource, isSectionsOrderEditMode: Boolean, isFieldsOrderEditMode: Boolean) {
        // Clearing before the null checks means a null item still leaves an empty menu instead of
        // the previous item's buttons.
        menu?.clear()

        if (collectionItem == null) return
        if (menu == null) return

        // Sections mode is checked first, so when both flags are true only the sections done item
        // is shown and onFieldsDone is never wired.
        if (isSectionsOrderEditMode) {
            (activity as MainBaseActivity).supportActionBar!!.setTitle(R.string.sections_order)
            // Both done items use the id action_bar_btn_done. Only the stored sectionsDoneItem can
            // later be toggled through setSectionsDoneEnabled.
            sectionsDoneItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, activity.getString(R.string.done))
                    .setOnMenuItemClickListener {
                        listener.onSectionsOrderDone()
                        true
                    }
            sectionsDoneItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return
        }

        if (isFieldsOrderEditMode) {
            (activity as MainBaseActivity).supportActionBar!!.setTitle(R.string.fields_order)
            fieldsDoneItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, activity.getString(R.string.done))
                    .setOnMenuItemClickListener {
                        listener.onFieldsDone()
                        true
                    }
            fieldsDoneItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            return
        }

        val actionBar = (activity as MainBaseActivity).supportActionBar
        // The title is set to an empty string resource, which replaces any edit-mode title left
        // from an earlier rebuild.
        actionBar!!.setTitle(R.string.empty_string)

        // In short, tablets put text buttons and icons straight into the toolbar. Phones show at
        // most a watched button and the friends item, plus either an overflow item that opens the
        // drop-down or an add item. SERVER items on both get configure (tablet only), friends, and
        // an add-to-collection item.
        when (collectionItem.itemType) {
            MediaType2.DISC -> {
                // isTablet comes from a boolean resource, so the chosen layout follows the
                // resource qualifiers of the current configuration.
                val isTablet = activity.resources.getBoolean(R.bool.isTablet)
                if (isTablet) {
                    when (sourceOfItem) {
                        // Tablet DB disc: watched, lent, edit when covers are locked, share,
                        // configure, friends and delete, all forced into the toolbar.
                        DataSource.DB -> {
                            watchedItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_watched, Menu.NONE, activity.getString(R.string.watched))
                            // Each text-button item gets its own inflated toolbar_text_button
                            // view. updateWatchedButtonState and setProgressVisible later look up
                            // its "button" TextView and "placeholder" ProgressBar by id.
                            watchedItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                            // The click is attached to the inner TextView, not the MenuItem,
                            // because an item with an action view does not receive the menu's own
                            // item-click callback.
                            watchedItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onWatched() }
                            watchedItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.watched)
                            watchedItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            // This must come after the action view is set, because
                            // updateWatchedButtonState dereferences watchedItem's actionView with
                            // `!!`. Passing false paints the finished (non-progress) state at
                            // once.
                            updateWatchedButtonState(collectionItem, false)

                            lentItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_lent, Menu.NONE, activity.getString(R.string.lent))
                            lentItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                            lentItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onLoan() }
                            lentItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.lent)
                            lentItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            // With false, this paints the lent button's colours from the item's
                            // current loan state.
                            setProgressVisible(collectionItem, false)
                            // This standalone cast smart-casts collectionItem to Disc for the
                            // isCoversLocked check below; a non-Disc throws ClassCastException
                            // here, after the watched and lent items have already been added.
                            collectionItem as Disc
                            if (collectionItem.isCoversLocked) {
                                editItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_edit, Menu.NONE, activity.getString(R.string.edit))
                                editItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                                editItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onEdit() }
                                editItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.edit)
                                editItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }

                            shareItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_share, Menu.NONE, activity.getString(R.string.share))
                            shareItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                            shareItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onShare() }
                            shareItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.share)
                            shareItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            configureItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_configure, Menu.NONE, activity.getString(R.string.configure))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_settings_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                            configureItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            // Starts disabled-looking with the inactive icon; loadFriendsStatus
                            // switches it to the active icon only when a fetch returns statuses.
                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            deleteItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_delete, Menu.NONE, activity.getString(R.string.delete))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_delete_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onDelete()
                                        true
                                    }
                            deleteItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        }
                        // Tablet server disc: configure, friends and an add-to-collection item
                        // whose look depends on the local database.
                        DataSource.SERVER -> {
                            configureItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_configure, Menu.NONE, activity.getString(R.string.configure))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_settings_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                            configureItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            // These are the same exists, queued and imdbId lookups that
                            // updateCollectionItem performs, so the button built here and the one
                            // it later restyles are chosen from the same data.
                            val instance = MovieDatabase.instance
                            val knownResult = instance.isItemKnown(collectionItem.idOnServer)
                            knownResult.hasError()
                            val exists = knownResult.value == true
                            val queued = instance.isPendingAdd(collectionItem.idOnServer)

                            val isValidForCollection: Boolean
                            var imdbId = ""
                            when (collectionItem.itemType) {
                                MediaType2.DISC -> imdbId = (collectionItem as Disc).imdbId
                                MediaType2.MOVIE -> imdbId = (collectionItem as MovieItem).remotes.get("IMDB") ?: imdbId
                                MediaType2.TV_SERIES -> imdbId = (collectionItem as TvSeries).remotes.get("IMDB") ?: imdbId
                                else -> {}
                            }
                            isValidForCollection = !TextUtils.isEmpty(imdbId) && instance.isImdbIdKnown(imdbId)

                            // Order of checks: queued, then exists, then valid. For example,
                            // queued = true and exists = true gives the spinner, not the disabled
                            // icon.
                            if (queued) {
                                // A new progress view is created per build because a View can
                                // belong to only one parent.
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setActionView(createProgressView())
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (exists) {
                                // Disabled with the icon from the numeric constant; no click
                                // handler is attached.
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230814)
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (isValidForCollection) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230817)
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else {
                                // Not valid for the collection (no id, or an id unknown locally),
                                // yet still enabled and wired to onAddToCollection; only the
                                // themed icon marks the difference.
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                        }
                        else -> TODO("Not implemented for $sourceOfItem")
                    }
                } else {
                    // Phone DB disc: watched and friends in the toolbar. Lent, edit, share,
                    // configure and delete move to the drop-down, reached through the overflow
                    // item.
                    when (sourceOfItem) {
                        DataSource.DB -> {
                            watchedItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_watched, Menu.NONE, activity.getString(R.string.watched))
                            watchedItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                            watchedItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onWatched() }
                            watchedItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.watched)
                            watchedItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            updateWatchedButtonState(collectionItem, false)

                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            overflowItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_overflow_menu, Menu.NONE, activity.getString(R.string.menu))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_overflow_menu_drawable))
                                    .setOnMenuItemClickListener {
                                        // The lambda holds the collectionItem and sourceOfItem
                                        // passed to this rebuild. Row visibility is computed from
                                        // that object when tapped, so a different item object
                                        // needs another rebuildMenu.
                                        applyMenuVisibility(collectionItem, sourceOfItem)

                                        // The popup is shown only after visibility and width are
                                        // applied, so it opens already sized for the current rows.
                                        dropDownMenu.showAtTopEnd()
                                        true
                                    }
                            overflowItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        }
                        // Phone server disc: friends and the add-to-collection item only; no
                        // overflow, so the drop-down is never opened for server items.
                        DataSource.SERVER -> {
                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            val instance = MovieDatabase.instance
                            val knownResult = instance.isItemKnown(collectionItem.idOnServer)
                            knownResult.hasError()
                            val exists = knownResult.value == true
                            val queued = instance.isPendingAdd(collectionItem.idOnServer)

                            val isValidForCollection: Boolean
                            var imdbId = ""
                            when (collectionItem.itemType) {
                                MediaType2.DISC -> imdbId = (collectionItem as Disc).imdbId
                                MediaType2.MOVIE -> imdbId = (collectionItem as MovieItem).remotes.get("IMDB") ?: imdbId
                                MediaType2.TV_SERIES -> imdbId = (collectionItem as TvSeries).remotes.get("IMDB") ?: imdbId
                                else -> {}
                            }
                            isValidForCollection = !TextUtils.isEmpty(imdbId) && instance.isImdbIdKnown(imdbId)

                            if (queued) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setActionView(createProgressView())
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (exists) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230814)
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (isValidForCollection) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230817)
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                        }
                        else -> TODO("Not implemented for $sourceOfItem")
                    }
                }
            }
            // Movies follow the disc layout, except that a movie held only on disc drops some
            // buttons, and there is never an edit item in the toolbar.
            MediaType2.MOVIE -> {
                val isTablet = activity.resources.getBoolean(R.bool.isTablet)
                if (isTablet) {
                    when (sourceOfItem) {
                        DataSource.DB -> {
                            // For a movie found only on disc, the tablet layout leaves out
                            // watched, lent and delete but keeps share, configure and friends.
                            val onlyOnDisc = MovieDatabase.instance.isOnlyOnDisc(collectionItem.idOnServer)
                            if (!onlyOnDisc) {
                                watchedItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_watched, Menu.NONE, activity.getString(R.string.watched))
                                watchedItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                                watchedItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onWatched() }
                                watchedItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.watched)
                                watchedItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                updateWatchedButtonState(collectionItem, false)

                                lentItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_lent, Menu.NONE, activity.getString(R.string.lent))
                                lentItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                                lentItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onLoan() }
                                lentItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.lent)
                                lentItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                // Runs only when lentItem was just built. When onlyOnDisc is true,
                                // the field may still point at an item from an earlier build.
                                setProgressVisible(collectionItem, false)
                            }

                            shareItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_share, Menu.NONE, activity.getString(R.string.share))
                            shareItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                            shareItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onShare() }
                            shareItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.share)
                            shareItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            configureItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_configure, Menu.NONE, activity.getString(R.string.configure))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_settings_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                            configureItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            // The second check of onlyOnDisc places delete after friends, keeping
                            // the same left-to-right order as the disc branch.
                            if (!onlyOnDisc) {
                                deleteItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_delete, Menu.NONE, activity.getString(R.string.delete))
                                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_delete_drawable))
                                        .setOnMenuItemClickListener {
                                            listener.onDelete()
                                            true
                                        }
                                deleteItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                        }
                        // Tablet server movie: the same configure, friends and add-item set as a
                        // tablet server disc.
                        DataSource.SERVER -> {
                            configureItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_configure, Menu.NONE, activity.getString(R.string.configure))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_settings_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                            configureItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            val instance = MovieDatabase.instance
                            val knownResult = instance.isItemKnown(collectionItem.idOnServer)
                            knownResult.hasError()
                            val exists = knownResult.value == true
                            val queued = instance.isPendingAdd(collectionItem.idOnServer)

                            val isValidForCollection: Boolean
                            var imdbId = ""
                            when (collectionItem.itemType) {
                                MediaType2.DISC -> imdbId = (collectionItem as Disc).imdbId
                                MediaType2.MOVIE -> imdbId = (collectionItem as MovieItem).remotes.get("IMDB") ?: imdbId
                                MediaType2.TV_SERIES -> imdbId = (collectionItem as TvSeries).remotes.get("IMDB") ?: imdbId
                                else -> {}
                            }
                            isValidForCollection = !TextUtils.isEmpty(imdbId) && instance.isImdbIdKnown(imdbId)

                            // Same queued, exists, valid precedence as the other server branches.
                            if (queued) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setActionView(createProgressView())
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (exists) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230814)
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (isValidForCollection) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230817)
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                        }
                        else -> TODO("Not implemented for $sourceOfItem")
                    }
                } else {
                    // Phone movie layouts mirror the phone disc ones.
                    when (sourceOfItem) {
                        DataSource.DB -> {
                            // On phones only the watched button depends on onlyOnDisc. The
                            // drop-down rows are chosen by applyMenuVisibility, which does not
                            // consult it, so loan and (for DB items) delete still appear there.
                            val onlyOnDisc = MovieDatabase.instance.isOnlyOnDisc(collectionItem.idOnServer)
                            if (!onlyOnDisc) {
                                watchedItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_watched, Menu.NONE, activity.getString(R.string.watched))
                                watchedItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                                watchedItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onWatched() }
                                watchedItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.watched)
                                watchedItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                updateWatchedButtonState(collectionItem, false)
                            }

                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            // The overflow item also appears when onlyOnDisc is true, so the
                            // drop-down is always reachable for DB movies.
                            overflowItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_overflow_menu, Menu.NONE, activity.getString(R.string.menu))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_overflow_menu_drawable))
                                    .setOnMenuItemClickListener {
                                        applyMenuVisibility(collectionItem, sourceOfItem)

                                        dropDownMenu.showAtTopEnd()
                                        true
                                    }
                            overflowItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        }
                        // Phone server movie: friends and the add-to-collection item.
                        DataSource.SERVER -> {
                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            val instance = MovieDatabase.instance
                            val knownResult = instance.isItemKnown(collectionItem.idOnServer)
                            knownResult.hasError()
                            val exists = knownResult.value == true
                            val queued = instance.isPendingAdd(collectionItem.idOnServer)

                            val isValidForCollection: Boolean
                            var imdbId = ""
                            when (collectionItem.itemType) {
                                MediaType2.DISC -> imdbId = (collectionItem as Disc).imdbId
                                MediaType2.MOVIE -> imdbId = (collectionItem as MovieItem).remotes.get("IMDB") ?: imdbId
                                MediaType2.TV_SERIES -> imdbId = (collectionItem as TvSeries).remotes.get("IMDB") ?: imdbId
                                else -> {}
                            }
                            isValidForCollection = !TextUtils.isEmpty(imdbId) && instance.isImdbIdKnown(imdbId)

                            if (queued) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setActionView(createProgressView())
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (exists) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230814)
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (isValidForCollection) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230817)
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                        }
                        else -> TODO("Not implemented for $sourceOfItem")
                    }
                }
            }
            // Series have no watched or lent buttons in any layout; the tablet DB layout is share,
            // configure, friends and delete.
            MediaType2.TV_SERIES -> {
                val isTablet = activity.resources.getBoolean(R.bool.isTablet)
                if (isTablet) {
                    when (sourceOfItem) {
                        DataSource.DB -> {
                            shareItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_share, Menu.NONE, activity.getString(R.string.share))
                            shareItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                            shareItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onShare() }
                            shareItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.share)
                            shareItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            configureItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_configure, Menu.NONE, activity.getString(R.string.configure))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_settings_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                            configureItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            deleteItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_delete, Menu.NONE, activity.getString(R.string.delete))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_delete_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onDelete()
                                        true
                                    }
                            deleteItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        }
                        // Tablet server series: configure, friends and the add item. For series,
                        // imdbId comes from the "IMDB" entry of remotes.
                        DataSource.SERVER -> {
                            configureItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_configure, Menu.NONE, activity.getString(R.string.configure))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_settings_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                            configureItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            val instance = MovieDatabase.instance
                            val knownResult = instance.isItemKnown(collectionItem.idOnServer)
                            knownResult.hasError()
                            val exists = knownResult.value == true
                            val queued = instance.isPendingAdd(collectionItem.idOnServer)

                            val isValidForCollection: Boolean
                            var imdbId = ""
                            when (collectionItem.itemType) {
                                MediaType2.DISC -> imdbId = (collectionItem as Disc).imdbId
                                MediaType2.MOVIE -> imdbId = (collectionItem as MovieItem).remotes.get("IMDB") ?: imdbId
                                MediaType2.TV_SERIES -> imdbId = (collectionItem as TvSeries).remotes.get("IMDB") ?: imdbId
                                else -> {}
                            }
                            isValidForCollection = !TextUtils.isEmpty(imdbId) && instance.isImdbIdKnown(imdbId)

                            if (queued) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setActionView(createProgressView())
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (exists) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230814)
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (isValidForCollection) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230817)
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                        }
                        else -> TODO("Not implemented for $sourceOfItem")
                    }
                } else {
                    // Phone DB series: friends and the overflow. In the drop-down only share rows,
                    // configure and delete can show.
                    when (sourceOfItem) {
                        DataSource.DB -> {
                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            overflowItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_overflow_menu, Menu.NONE, activity.getString(R.string.menu))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_overflow_menu_drawable))
                                    .setOnMenuItemClickListener {
                                        applyMenuVisibility(collectionItem, sourceOfItem)

                                        dropDownMenu.showAtTopEnd()
                                        true
                                    }
                            overflowItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        }
                        // Phone server series: friends and the add-to-collection item, chosen by
                        // the same precedence as the other server branches.
                        DataSource.SERVER -> {
                            inFriendsCollectionItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_in_friends_collection, Menu.NONE, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollection(friendsStatuses)
                                        true
                                    }
                            inFriendsCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            val instance = MovieDatabase.instance
                            val knownResult = instance.isItemKnown(collectionItem.idOnServer)
                            knownResult.hasError()
                            val exists = knownResult.value == true
                            val queued = instance.isPendingAdd(collectionItem.idOnServer)

                            val isValidForCollection: Boolean
                            var imdbId = ""
                            when (collectionItem.itemType) {
                                MediaType2.DISC -> imdbId = (collectionItem as Disc).imdbId
                                MediaType2.MOVIE -> imdbId = (collectionItem as MovieItem).remotes.get("IMDB") ?: imdbId
                                MediaType2.TV_SERIES -> imdbId = (collectionItem as TvSeries).remotes.get("IMDB") ?: imdbId
                                else -> {}
                            }
                            isValidForCollection = !TextUtils.isEmpty(imdbId) && instance.isImdbIdKnown(imdbId)

                            if (queued) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setActionView(createProgressView())
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (exists) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230814)
                                        .setEnabled(false)
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else if (isValidForCollection) {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(2131230817)
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            } else {
                                addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                        }
                        else -> TODO("Not implemented for $sourceOfItem")
                    }
                }
            }
            // Episodes ignore sourceOfItem and never get a friends item; only inCollection picks
            // the layout.
            MediaType2.TV_SERIES_EPISODE -> {
                val episodeItem = collectionItem as TvSeriesEpisode
                val isTablet = activity.resources.getBoolean(R.bool.isTablet)
                if (isTablet) {
                    // Tablet episode in the collection: watched, share, configure and delete.
                    // Outside the collection: configure and an add item.
                    if (episodeItem.inCollection) {

                        watchedItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_watched, Menu.NONE, activity.getString(R.string.watched))
                        watchedItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                        // Here the text is set before the click listener, the reverse of other
                        // branches; the two calls are independent, so the order has no effect.
                        watchedItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.watched)
                        watchedItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onWatched() }
                        watchedItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        updateWatchedButtonState(collectionItem, false)

                        shareItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_share, Menu.NONE, activity.getString(R.string.share))
                        shareItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                        shareItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onShare() }
                        shareItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.share)
                        shareItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                        configureItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_configure, Menu.NONE, activity.getString(R.string.configure))
                                .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_settings_drawable))
                                .setOnMenuItemClickListener {
                                    listener.onConfigure()
                                    true
                                }
                        configureItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                        deleteItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_delete, Menu.NONE, activity.getString(R.string.delete))
                                .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_delete_drawable))
                                .setOnMenuItemClickListener {
                                    listener.onDelete()
                                    true
                                }
                        deleteItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    } else {
                        configureItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_configure, Menu.NONE, activity.getString(R.string.configure))
                                .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_settings_drawable))
                                .setOnMenuItemClickListener {
                                    listener.onConfigure()
                                    true
                                }
                        configureItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                        // The episode add item is always enabled with the themed icon; no exists,
                        // queued or IMDB lookup is made for episodes.
                        addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                .setOnMenuItemClickListener {
                                    listener.onAddToCollection()
                                    true
                                }
                        addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    }
                } else {
                    // Phone episode in the collection: watched plus the overflow, whose drop-down
                    // for episodes shows share, configure and delete.
                    if (episodeItem.inCollection) {
                        watchedItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_watched, Menu.NONE, activity.getString(R.string.watched))
                        watchedItem!!.actionView = activity.layoutInflater.inflate(R.layout.toolbar_text_button, null)
                        watchedItem!!.actionView.findViewById<TextView>(R.id.button).text = activity.getString(R.string.watched)
                        watchedItem!!.actionView.findViewById<TextView>(R.id.button).setOnClickListener { listener.onWatched() }
                        watchedItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        updateWatchedButtonState(collectionItem, false)

                        overflowItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_overflow_menu, Menu.NONE, activity.getString(R.string.menu))
                                .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_overflow_menu_drawable))
                                .setOnMenuItemClickListener {
                                    applyMenuVisibility(collectionItem, sourceOfItem)

                                    dropDownMenu.showAtTopEnd()
                                    true
                                }
                        overflowItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    } else {
                        // Phone episode outside the collection: only the add item, with no
                        // overflow and no watched button.
                        addToCollectionItem = menu!!.add(Menu.NONE, R.id.add_to_collection, Menu.NONE, R.string.add_button)
                                .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                .setOnMenuItemClickListener {
                                    listener.onAddToCollection()
                                    true
                                }
                        addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    }
                }
            }
            else -> TODO("Not implemented for ${collectionItem.itemType}")
        }
    }

    /**
     * Switches the watched text button between a spinner and its styled state. It requires
     * watchedItem to hold an item built with toolbar_text_button; otherwise the `!!` throws
     * NullPointerException. With isProgress true, collectionItem is not read. INVISIBLE rather
     * than GONE keeps the button's space, so the toolbar does not shift while the spinner shows.
     */
    fun updateWatchedButtonState(collectionItem: BaseCollectionItem, isProgress: Boolean) {
        if (isProgress) {
            watchedItem!!.actionView.findViewById<TextView>(R.id.button).visibility = View.INVISIBLE
            watchedItem!!.actionView.findViewById<ProgressBar>(R.id.placeholder).visibility = View.VISIBLE
        } else {
            watchedItem!!.actionView.findViewById<TextView>(R.id.button).visibility = View.VISIBLE
            watchedItem!!.actionView.findViewById<ProgressBar>(R.id.placeholder).visibility = View.INVISIBLE
            // A watched item (one with watched events) uses the selected background with
            // toolbar-coloured text.
            // Otherwise the background is plain toolbar colour.
            if (collectionItem.people.hasItems()) {
                // Text takes the toolbar colour on the selected background, so it stands out
                // against the highlighted button.
                watchedItem!!.actionView.findViewById<TextView>(R.id.button).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
                watchedItem!!.actionView.findViewById<TextView>(R.id.button).setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
            } else {
                watchedItem!!.actionView.findViewById<TextView>(R.id.button).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
                watchedItem!!.actionView.findViewById<TextView>(R.id.button).setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
            }
        }
    }

    /**
     * Same spinner and styled swap as the watched button, applied to the lent button. Every step
     * uses safe calls, so it does nothing when no lent item exists (phones, series, episodes,
     * disc-only movies). The styled state follows loan.isLent rather than watched events.
     */
    fun setProgressVisible(collectionItem: BaseCollectionItem, isProgress: Boolean) {
        if (isProgress) {
            lentItem?.actionView?.findViewById<TextView>(R.id.button)?.visibility = View.INVISIBLE
            lentItem?.actionView?.findViewById<ProgressBar>(R.id.placeholder)?.visibility = View.VISIBLE
        } else {
            lentItem?.actionView?.findViewById<TextView>(R.id.button)?.visibility = View.VISIBLE
            lentItem?.actionView?.findViewById<ProgressBar>(R.id.placeholder)?.visibility = View.INVISIBLE
            // Lent items use the selected background with toolbar-coloured text; items not lent
            // get the details text colour on a plain toolbar background.
            if (collectionItem.people.loan.isLent) {
                lentItem?.actionView?.findViewById<TextView>(R.id.button)?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
                lentItem?.actionView?.findViewById<TextView>(R.id.button)?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
            } else {
                lentItem?.actionView?.findViewById<TextView>(R.id.button)?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
                lentItem?.actionView?.findViewById<TextView>(R.id.button)?.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
            }
        }
    }

    /**
     * Starts a friends-status fetch for the current friends item, and returns at once when none
     * has been built. Call it after rebuildMenu. The context and menu item are held weakly, so the
     * task does not keep them alive. The task holds this manager strongly so that it can store
     * friendsStatuses. AsyncTask.execute has to be called on the main thread.
     */
    fun loadFriendsStatus(collectionItem: BaseCollectionItem) {
        val item = inFriendsCollectionItem ?: return
        val contextRef = WeakReference<Context>(activity)
        val menuItemRef = WeakReference<MenuItem>(item)
        FriendsStatusTask(this, contextRef, menuItemRef).execute(collectionItem)
    }

    /**
     * Has no effect unless a sections done item has been built; in fields order mode the done item
     * stays enabled.
     */
    fun setSectionsDoneEnabled(enabled: Boolean) {
        sectionsDoneItem?.isEnabled = enabled
    }

    /**
     * Stores the menu that later rebuilds fill. Passing null makes rebuildMenu and clearMenu do
     * nothing except return.
     */
    fun attachMenu(menu: Menu?) {
        this.menu = menu
    }

    /**
     * Empties the menu and blanks the action bar title without touching the stored item fields. A
     * later restyle call can therefore reach items that are no longer in the menu.
     */
    fun clearMenu() {
        val menu = menu ?: return

        menu.clear()
        (activity as MainBaseActivity).supportActionBar!!.setTitle(R.string.empty_string)
    }

    /**
     * Returns a fresh progress view on every call, since one View instance cannot be the action
     * view of several items.
     */
    private fun createProgressView(): View {
        val inflater = LayoutInflater.from(activity)
        val v = inflater.inflate(R.layout.menu_item_progress_bar, null, false)
        return v
    }

    /**
     * Receives every action from both the toolbar items and the drop-down rows. onLoan, onEdit,
     * onConfigure, onDelete and onShare-type actions can arrive from either surface depending on
     * the layout.
     */
    interface MenuListener {
        fun onDelete()
        fun onFieldsDone()
        fun onFacebookShare()
        fun onDownload()
        fun onTwitterShare()
        fun onWatched()
        fun onLoan()
        fun onConfigure()
        fun onShare()
        fun onConvert()
        fun onAddToCollection()
        /**
         * statuses is the list stored by the last successful FriendsStatusTask, or null if none
         * has found any statuses yet.
         */
        fun onFriendsCollection(statuses: ArrayList<HashMap<String, String>>?)
        fun onSectionsOrderDone()
        fun onEdit()
    }

    /**
     * Runs one friends-status fetch. onPreExecute disables the friends item and sets the inactive
     * icon. doInBackground calls the social request and stores any statuses on the manager.
     * onPostExecute re-enables the item with the active icon only on true. On false, the item
     * stays disabled with the inactive icon.
     */
    private class FriendsStatusTask(private val menuManager: ItemMenuManager, private val contextRef: WeakReference<Context>, private val itemRef: WeakReference<MenuItem>) : AsyncTask<BaseCollectionItem, Void, Boolean>() {
        /**
         * Both weak references are read again here, because the activity or item may be gone by
         * the time the result arrives; either being null skips the update.
         */
        private fun applyFriendsStatus(status: Boolean) {
            if (status) {
                val menuItem = itemRef.get()
                val context = contextRef.get()
                if (context != null && menuItem != null) {
                    menuItem.isEnabled = true
                    menuItem.icon = ThemeUtils.getThemeDrawable(context, R.attr.ic_in_friends_collections_active_drawable)
                }
            }

            // Calls AsyncTask's own onPostExecute with the result once the item update is done.
            super.onPostExecute(status)
        }

        override fun onPreExecute() {
            super.onPreExecute()

            val context = contextRef.get()
            val menuItem = itemRef.get()
            // The null check covers an activity or menu item that has already been collected
            // before the task starts.
            if (context != null && menuItem != null) {
                menuItem.isEnabled = false
                menuItem.icon = ThemeUtils.getThemeDrawable(context, R.attr.ic_in_friends_collections_inactive_drawable)
            }
        }

        override fun onPostExecute(result: Boolean) {
            applyFriendsStatus(result)
        }

        /**
         * Only Disc and MovieItem are fetched: a Disc sends "titleid" with the title command, and
         * a MovieItem sends "movieid" with the movie command, each with 30000 as the last
         * argument. A TvSeries returns false at once, and any other type skips both requests,
         * leaving result null, which also gives false. For example, an empty error plus a result
         * of {"statuses": [two maps]} stores those two maps and returns true.
         */
        override fun doInBackground(vararg params: BaseCollectionItem): Boolean {
            // Only the first argument is used; calling execute with no argument would throw
            // ArrayIndexOutOfBoundsException here.
            val param = params[0]
            if (param is TvSeries) return false

            // fetchElements receives this buffer; any text found in it after the call is treated
            // as failure, even when a result was returned.
            val error = StringBuffer()
            val socialRequest = SocialRequest()
            val args = HashMap<String, String>()
            var result: HashMap<String, ArrayList<HashMap<String, String>>>? = null
            if (param is Disc) {
                args["titleid"] = param.idOnServer
                result = socialRequest.fetchElements(SocialRequest.SocialCommand.CommandGetTitleStatusOfFriends, args, error, 30000)
            } else if (param is MovieItem) {
                args["movieid"] = param.idOnServer
                result = socialRequest.fetchElements(SocialRequest.SocialCommand.CommandGetMovieStatusOfFriends, args, error, 30000)
            }
            if (!TextUtils.isEmpty(error.toString())) return false
            // A result without the "statuses" key counts the same as no result.
            if (result == null || !result.containsKey("statuses")) return false
            val statuses = result["statuses"]!!
            // An empty list returns false, so friendsStatuses is set only when there is at least
            // one status.
            if (statuses.size <= 0) return false

            // Written from the worker thread and read later by the friends click handlers on the
            // UI thread; the assignment happens before true is returned, so the status is stored
            // before onPostExecute enables the item.
            menuManager.friendsStatuses = result["statuses"]

            return true
        }
    }
}
