/*
 * Shows a collection as a horizontal strip of covers above a details pane for one selected item,
 * with a toolbar of actions for that item. onFinishInflate must run first to look up the child
 * views. onCollectionChanged then rebuilds the strip's adapter from the database listener and
 * picks which item to show. Within this class, showItem is reached from a tap on a cover, a
 * finished sync and the collection refresh; it loads the item, inflates a details page and
 * refreshes the toolbar. The selected id is the shared state, saved to and restored from a Bundle
 * under one key, and toolbar actions go to the fragment held weakly in listenerRef.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.split

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import api.request.SyncManager
import app.collection.CollectionFragment
import app.collection.CollectionCallback
import app.collection.CollectionView
import app.itemdetails.ItemDetailsFragment
import app.itemdetails.ItemDetailsFragment.DataSource as ItemSource
import app.collections.CollectionUtils
import app.database.MovieDatabase
import app.model.BaseCollectionItem
import app.model.Country
import app.model.CoverInfo
import app.model.DataSource
import app.model.Disc
import app.model.ItemColumn
import app.model.Language
import app.model.MediaType2 as MediaType
import app.model.MovieItem
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.ui.collection.CoverCursorAdapter
import app.ui.collection.HorizontalScrollListener
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.itemdetailsview.ItemDetailsPagerItemView
import dk.alvelor.mymoviesforandroidcore.ui.common.HorizontalListView
import java.lang.ref.WeakReference

/**
 * View fields start null and are filled by onFinishInflate, so every view access uses safe calls
 * and does nothing if an id is missing from the layout.
 */
class CollectionSplitView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs),
    CollectionView, SyncManager.SyncListener {
    private var progressBar: ProgressBar? = null
    private var itemsList: HorizontalListView? = null
    private var toolbarContainer: LinearLayout? = null
    private var detailsContainer: RelativeLayout? = null
    private var shareButton: RelativeLayout? = null
    private var friendsCollectionButton: RelativeLayout? = null
    private var friendsCollectionIcon: ImageView? = null

    /**
     * Held weakly so this view does not keep the fragment alive; once the reference is cleared,
     * toolbar clicks and details inflation are skipped.
     */
    var listenerRef: WeakReference<CollectionFragment>? = null
    override var callback: CollectionCallback? = null
    override var selectedTitle: String? = null
    private var itemSource: ItemSource? = null
    /**
     * Id of the item whose details are shown; null or empty means nothing is selected. saveState
     * writes this value, and onCollectionChanged shows it again when titles exist.
     */
    private var selectedItemId: String? = null
    override var scrollPosition: Pair<Int, Int>? = null

    /**
     * One instance shared by every scroll listener created in onCollectionChanged.
     */
    private val itemSelectionListener = ItemSelectionListener()
    /**
     * Passed unchanged into each details page built by showItem, so a change only affects pages
     * built afterwards.
     */
    var collectionDataType: ItemDetailsFragment.DataSource =
        ItemDetailsFragment.DataSource.RegularCollectionData

    /**
     * Movies and discs get watched and loan buttons styled by their current state, while other
     * types have those two buttons hidden. The remaining buttons get click handlers whatever the
     * type. A null item leaves the toolbar untouched.
     */
    private fun updateToolbar(item: BaseCollectionItem?) {
        if(item==null) {
            return
        }

        toolbarContainer?.visibility = View.VISIBLE
        when (item.itemType) {
            MediaType.MOVIE, MediaType.DISC -> {
                // Deserializes the watched-events and loan columns before the watched and loan
                // state is checked below.
                item.deserialize(
                    CollectionUtils.toArrayList(
                        ItemColumn.WATCHED_EVENTS,
                        ItemColumn.LENT_TO,
                        ItemColumn.LENT_DUE
                    )
                )
                val watched = toolbarContainer?.findViewById<View>(R.id.watched_button)
                watched?.visibility = View.VISIBLE
                // The lambda captures this item, so each call replaces the listener and later
                // clicks act on the item shown last.
                watched?.setOnClickListener { this.onWatchedClicked(this, item, it) }
                val watchedText = toolbarContainer?.findViewById<TextView>(R.id.watched_text)
                // Checked uses the toolbar colour with the checked drawable, and unchecked uses
                // the normal text colour and no background. Both branches set every property, so a
                // reused view never keeps the previous item's style.
                if (item.watched) {
                    watchedText?.setTextColor(
                        ThemeUtils.getThemeColor(
                            context,
                            R.attr.toolbarColor
                        )
                    )
                    watchedText?.background = ThemeUtils.getThemeDrawable(
                        context,
                        R.attr.split_screen_toolbar_text_button_checked_drawable
                    )
                } else {
                    watchedText?.setTextColor(
                        ThemeUtils.getThemeColor(
                            context,
                            R.attr.detailspage_textColor
                        )
                    )
                    watchedText?.background = null
                }
                val loan = toolbarContainer?.findViewById<View>(R.id.loan_to_button)
                loan?.visibility = View.VISIBLE
                loan?.setOnClickListener { this.onLoanClicked(this, item, it) }
                val loanText = toolbarContainer?.findViewById<TextView>(R.id.loan_to_text)
                // Same styling rule as the watched button, driven by the loan state.
                if (item.people.loan.isLent) {
                    loanText?.setTextColor(
                        ThemeUtils.getThemeColor(
                            context,
                            R.attr.toolbarColor
                        )
                    )
                    loanText?.background = ThemeUtils.getThemeDrawable(
                        context,
                        R.attr.split_screen_toolbar_text_button_checked_drawable
                    )
                } else {
                    loanText?.setTextColor(
                        ThemeUtils.getThemeColor(
                            context,
                            R.attr.detailspage_textColor
                        )
                    )
                    loanText?.background = null
                }
            }

            // INVISIBLE rather than GONE keeps the buttons' space, so the other toolbar buttons do
            // not shift between item types.
            MediaType.TV_SERIES -> {
                toolbarContainer?.findViewById<View>(R.id.watched_button)?.let {
                    it.visibility = View.INVISIBLE
                }
                toolbarContainer?.findViewById<View>(R.id.loan_to_button)?.let {
                    it.visibility = View.INVISIBLE
                }
            }

            else -> {
                toolbarContainer?.findViewById<View>(R.id.watched_button)?.let {
                    it.visibility = View.INVISIBLE
                }
                toolbarContainer?.findViewById<View>(R.id.loan_to_button)?.let {
                    it.visibility = View.INVISIBLE
                }
            }
        }

        // Set on every call, even for types whose watched and loan buttons are hidden.
        toolbarContainer?.findViewById<View>(R.id.share_button)
            ?.setOnClickListener { this.onShareClicked(this, it) }
        toolbarContainer?.findViewById<View>(R.id.configure_button)
            ?.setOnClickListener { this.onConfigureClicked(this, it) }
        toolbarContainer?.findViewById<View>(R.id.in_friends_collection_button)
            ?.setOnClickListener { this.onFriendsClicked(this, it) }
        toolbarContainer?.findViewById<View>(R.id.delete_button)
            ?.setOnClickListener { this.onDeleteClicked(it) }
    }

    /**
     * The item's server id is passed through setTitle before the toggle, so the fragment knows
     * which item to act on.
     */
    private fun onWatchedClicked(listener: CollectionSplitView, item: BaseCollectionItem, v: View) {
        listener.listenerRef?.get()?.let {
            it.setTitle(item.idOnServer)
            it.onWatchedToggle()
        }
    }

    private fun onLoanClicked(listener: CollectionSplitView, item: BaseCollectionItem, v: View) {
        listener.listenerRef?.get()?.let {
            it.setTitle(item.idOnServer)
            // The action is chosen from the loan state at click time: a lent item asks for its
            // return, otherwise a new loan is requested.
            if (item.people.loan.isLent) {
                it.onLentReturnedRequested()
            } else {
                it.onLoanToRequested()
            }
        }
    }

    private fun onShareClicked(listener: CollectionSplitView, v: View) {
        listener.listenerRef?.get()?.let {
        }
    }

    private fun onConfigureClicked(listener: CollectionSplitView, v: View) {
        listener.listenerRef?.get()?.let {
        }
    }

    private fun onFriendsClicked(listener: CollectionSplitView, v: View) {
        listener.listenerRef?.get()?.let {
        }
    }

    private fun onDeleteClicked(v: View) {

    }

    /**
     * The id is stored before anything else, so saveState keeps it even when no fragment is
     * attached.
     */
    fun showItem(itemId: String?) {
        selectedItemId = itemId
        if(TextUtils.isEmpty(itemId)) {
            // updateToolbar returns at once for null, so the toolbar is hidden here and the
            // details pane is cleared.
            updateToolbar(null)
            toolbarContainer?.visibility = View.INVISIBLE
            detailsContainer?.removeAllViews()
        } else {
            // Details are always read from the local database here.
            val dataSource = DataSource.DB

            // UNDEFINED lets the database settle the type; the branches below cast according to
            // the type it reports.
            val item = MovieDatabase.instance.createItem(
                itemId!!,
                dataSource,
                MediaType.UNDEFINED
            )
            // Discs use their release country and the other three types their settings country;
            // any other type stays UNDEFINED.
            var settingsCountry = Country.UNDEFINED
            when (item.itemType) {
                MediaType.DISC -> settingsCountry = (item as Disc).releaseCountry
                MediaType.MOVIE -> settingsCountry = (item as MovieItem).settingsCountry
                MediaType.TV_SERIES -> settingsCountry = (item as TvSeries).settingsCountry
                MediaType.TV_SERIES_EPISODE -> settingsCountry =
                    (item as TvSeriesEpisode).settingsCountry

                else -> {}
            }

            // There is no disc branch, so a disc always gets UNDEFINED language.
            var settingsLanguage = Language.UNDEFINED
            when (item.itemType) {
                MediaType.MOVIE -> settingsLanguage = (item as MovieItem).settingsLanguage
                MediaType.TV_SERIES -> settingsLanguage = (item as TvSeries).settingsLanguage
                MediaType.TV_SERIES_EPISODE -> settingsLanguage =
                    (item as TvSeriesEpisode).settingsLanguage

                else -> {}
            }

            // Without an attached fragment the details pane keeps what it showed before, but the
            // toolbar below still updates.
            listenerRef?.get()?.let {
                val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val pagerItem =
                    li.inflate(R.layout.item_details_pager_item,
                        detailsContainer,
                        false
                    ) as ItemDetailsPagerItemView
                pagerItem.setup(
                    WeakReference(it),
                    item.idOnServer,
                    dataSource,
                    item.itemType,
                    settingsCountry,
                    settingsLanguage,
                    collectionDataType,
                    0,
                    false,
                    false,
                    CoverInfo.CoverSide.FRONT
                )
                // The tag records which item's server id this page shows.
                pagerItem.tag = item.idOnServer
                pagerItem.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

                // Only one details page exists at a time; the old one is removed before the new
                // one is added.
                detailsContainer?.removeAllViews()
                detailsContainer?.addView(pagerItem)
            }

            updateToolbar(item)
        }
    }


    /**
     * Stores the range in scrollPosition and nothing else.
     */
    fun setPageRange(range: Pair<Int, Int>?) {
        scrollPosition = range
    }

    override fun getCurrentScrollPosition(): Pair<Int, Int>? {
        return null
    }

    /**
     * Rebuilds the cover strip, then re-selects. With titles [a, b] and no selection, a is shown.
     * With no titles, the pane is cleared through showItem with an empty id. With titles and
     * selection b, b is shown again.
     */
    override fun onCollectionChanged() {
        // A new adapter is made on each call, and the strip's height is taken from the adapter's
        // cell height.
        val adapter = CoverCursorAdapter(context, MovieDatabase.instance.dbListener)
        itemsList?.adapter = adapter

        itemsList?.let { it.setScrollListener(HorizontalScrollListener(it, itemSelectionListener)) }
        itemsList?.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            adapter.cellHeight
        )
        itemsList?.setBackgroundColor( ThemeUtils.getThemeColor(context, R.attr.backgroundColor) )

        val database = MovieDatabase.instance
        // dbListener is asserted non-null, so this requires the database listener to exist before
        // the call.
        if (database.dbListener!!.titles.size > 0 && TextUtils.isEmpty(selectedItemId)) {
            showItem(database.dbListener!!.titles[0])
        } else if (database.dbListener!!.titles.size==0) {
            showItem("")
        } else {
            showItem(selectedItemId)
        }
    }

    /**
     * Stores the id in selectedTitle only; the shown item does not change.
     */
    fun setPendingItemId(itemId: String?) {
        selectedTitle = itemId
    }

    fun onResume() {
        // No implementation
    }

    fun onPause() {
        // No implementation
    }

    fun setItemSource(source: ItemSource?) {
        itemSource = source
    }


    /**
     * Shows the first synced item; an empty id list leaves the selection as it was.
     */
    override fun onDataSynced(
        result: SyncManager.SyncFinished, params: SyncManager.SyncDataRequest
    ) {
        if(params.itemIds.size>0) {
            showItem(params.itemIds[0])
        }
    }


    /**
     * A missing bundle or key yields an empty id, which onCollectionChanged treats as no selection
     * and replaces with the first title.
     */
    override fun restoreState(bundle: Bundle?) {
        selectedItemId = bundle?.getString("latestSelectedItemId") ?: ""
    }

    override fun onDetach() {
        // No implementation
    }

    /**
     * Same key as restoreState; the two must match for the selection to survive recreation.
     */
    override fun saveState(outState: Bundle) {
        outState.putString("latestSelectedItemId", selectedItemId)
    }

    /**
     * Runs once the layout's children exist, which is why all view lookups happen here rather than
     * in the constructor.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        itemsList = findViewById<HorizontalListView>(R.id.items_flow_for_split_view)
        toolbarContainer = findViewById<LinearLayout>(R.id.item_details_toolbar_for_split_view_container)
        shareButton = findViewById<RelativeLayout>(R.id.share_button)
        friendsCollectionButton = findViewById<RelativeLayout>(R.id.in_friends_collection_button)
        friendsCollectionIcon = findViewById<ImageView>(R.id.in_friends_collection_icon)
        detailsContainer = findViewById<RelativeLayout>(R.id.item_details_container)
    }

    /**
     * A tap shows an item only when the cover is a RelativeLayout whose first child is also a
     * RelativeLayout and whose tag is a non-empty String; other taps are ignored.
     */
    inner class ItemSelectionListener : HorizontalListView.ItemClickListener {
        override fun onItemClick(sender: HorizontalListView, item: View) {
            if (item is RelativeLayout && item.childCount > 0 && item.getChildAt(0) is RelativeLayout) {
                // A missing or non-String tag becomes an empty id, which the check below drops.
                val itemId = if(item.tag is String) item.tag as String else ""

                if (!TextUtils.isEmpty(itemId)) {
                    showItem(itemId)
                }
            }
        }
    }
}
