/*
 * Shows cover images for one or more items in a swipeable pager and lets the user flip the current
 * item between front and back (or poster and backdrop) from an action bar entry. onCreate reads
 * the arguments, which give either a single image file path or an item id with an id source and
 * cover settings. onCreateView then builds the pager, whose adapter gets the id list picked by
 * that source and opens at the given id's position. Swipes keep currentItemId in step with the
 * shared titles list from MovieDatabase.instance.dbListener, and getExtraArgs hands that id out.
 * updateCoverMenu shows the flip entry only while the current page is zoomed; a non-empty image
 * path means no entry at all.
 */
package app.coverviewer

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import app.database.MovieDatabase
import app.model.CoverInfo
import app.model.MediaType2
import app.util.BaseFragment
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.coverviewer.CoverViewerViewPager
import java.lang.ref.WeakReference

class CoverViewerFragment : BaseFragment() {

    /**
     * Bundle keys; readArguments looks each one up by its name string.
     */
    enum class ArgumentKey {
        ImageFilePath,
        ItemIdOnServer,
        CoverType,
        CoverSide,
        ItemType,
        ItemIdsSource
    }

    /**
     * Key under which getExtraArgs stores currentItemId.
     */
    enum class SavedStateKey {
        CurrentItemId,
    }

    /**
     * Picks where the pager's item ids come from; both collection sources read the same titles
     * list in the code shown.
     */
    enum class ItemIdsSource {
        SingleItemFromArguments,
        RegularCollectionData,
        MovieCollectionsData
    }

    private var viewPager: CoverViewerViewPager? = null
    private var coverMenuItem: MenuItem? = null
    private var imageFilePath: String? = null
    private var itemIdOnServer: String? = null
    /**
     * Id of the page in view: starts as itemIdOnServer and follows swipes for collection sources.
     */
    private var currentItemId: String? = null
    private var itemType: MediaType2 = MediaType2.UNDEFINED

    private var coverType: CoverInfo.CoverSize = CoverInfo.CoverSize.UNDEFINED
    private var coverSide: CoverInfo.CoverSide = CoverInfo.CoverSide.FRONT

    /**
     * Stays SingleItemFromArguments when an image file path is given, because readArguments then
     * reads no other key.
     */
    private var itemIdsSource = ItemIdsSource.SingleItemFromArguments

    private fun initPager(view: View) {
        val pager = view.findViewById<CoverViewerViewPager>(R.id.covers_view_pager)
        viewPager = pager

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) = Unit

            override fun onPageScrollStateChanged(i: Int) = Unit

            // For collection sources, maps the new position to an id in titles; a missing list or
            // a position past its end leaves currentItemId unchanged.
            override fun onPageSelected(position: Int) {
                when (itemIdsSource) {
                    ItemIdsSource.SingleItemFromArguments -> return
                    ItemIdsSource.RegularCollectionData -> {
                        val orderedElements = MovieDatabase.instance.dbListener?.titles ?: return
                        if (orderedElements.size > position) {
                            currentItemId = orderedElements[position]
                        }
                    }
                    ItemIdsSource.MovieCollectionsData -> {
                        val orderedElements = MovieDatabase.instance.dbListener?.titles ?: return
                        if (orderedElements.size > position) {
                            currentItemId = orderedElements[position]
                        }
                    }
                }
            }
        })

        // Passes the fragment and pager as weak references, with the image path, the id list
        // chosen below and the cover settings.
        pager.adapter = CoverPagerAdapter(
            WeakReference(this),
            WeakReference(pager),
            imageFilePath,
            when (itemIdsSource) {
                ItemIdsSource.SingleItemFromArguments -> {
                    // A single item gets a one-id list only when the path is empty and an id is
                    // given. For example, path null and id "a" give ["a"], while a non-empty path
                    // gives an empty list and the path is passed on its own.
                    if (TextUtils.isEmpty(imageFilePath) && !TextUtils.isEmpty(itemIdOnServer)) {
                        arrayListOf(itemIdOnServer!!)
                    } else {
                        arrayListOf()
                    }
                }
                ItemIdsSource.RegularCollectionData -> {
                    MovieDatabase.instance.dbListener?.titles ?: arrayListOf()
                }
                ItemIdsSource.MovieCollectionsData -> {
                    MovieDatabase.instance.dbListener?.titles ?: arrayListOf()
                }
            },
            itemType,
            itemIdOnServer,
            coverSide,
            coverType
        )

        // The starting page is the index of the given id in titles. For example, titles [x, y, z]
        // with id z give 2; a missing list or an absent id opens page 0.
        val currentItemPos = when (itemIdsSource) {
            ItemIdsSource.SingleItemFromArguments -> 0
            ItemIdsSource.RegularCollectionData -> {
                val ids = MovieDatabase.instance.dbListener?.titles
                if (ids != null && ids.contains(itemIdOnServer)) {
                    ids.indexOf(itemIdOnServer)
                } else {
                    0
                }
            }
            ItemIdsSource.MovieCollectionsData -> {
                val ids = MovieDatabase.instance.dbListener?.titles
                if (ids != null && ids.contains(itemIdOnServer)) {
                    ids.indexOf(itemIdOnServer)
                } else {
                    0
                }
            }
        }

        // Must come after the adapter is set, since a ViewPager without an adapter ignores this
        // request.
        pager.setCurrentItem(currentItemPos)
        pager.touchEnabled = true
    }

    /**
     * With an image path, only that path is read. Otherwise the other keys are cast to non-null
     * enum types, so each must be present with the right type or the cast throws. Called from
     * onCreate, so the fields are set before onCreateView builds the pager.
     */
    private fun readArguments() {
        arguments?.let { args ->
            if (args.containsKey(ArgumentKey.ImageFilePath.name)) {
                imageFilePath = args.getString(ArgumentKey.ImageFilePath.name)
            } else {
                itemIdOnServer = args.getString(ArgumentKey.ItemIdOnServer.name)
                itemIdsSource = args.getSerializable(ArgumentKey.ItemIdsSource.name) as ItemIdsSource
                coverType = args.getSerializable(ArgumentKey.CoverType.name) as CoverInfo.CoverSize
                coverSide = args.getSerializable(ArgumentKey.CoverSide.name) as CoverInfo.CoverSide
                itemType = args.getSerializable(ArgumentKey.ItemType.name) as MediaType2
                currentItemId = itemIdOnServer
            }
        }
    }

    /**
     * Finds the view of the page in view, then syncs the flip entry and the action bar title with
     * its zoom state and the adapter's cover side.
     */
    fun updateCoverMenu() {
        // No cover menu while a plain image file is shown
        if (!TextUtils.isEmpty(imageFilePath)) return

        val viewPager = this.viewPager ?: return

        val currentPager = when (itemIdsSource) {
            ItemIdsSource.RegularCollectionData -> {
                val titles = MovieDatabase.instance.dbListener?.titles ?: return
                // For collection sources, the page view is found in the adapter's itemViews by the
                // id at the current position; a missing list, id, adapter or cleared weak
                // reference ends the update with nothing changed.
                val currentPagerItemId = titles[viewPager.currentItem] ?: return
                viewPager.adapter.let { it as? CoverPagerAdapter }?.itemViews?.get(currentPagerItemId)?.get()
                    ?: return
            }
            ItemIdsSource.MovieCollectionsData -> {
                val titles = MovieDatabase.instance.dbListener?.titles ?: return
                val currentPagerItemId = titles[viewPager.currentItem] ?: return
                viewPager.adapter.let { it as? CoverPagerAdapter }?.itemViews?.get(currentPagerItemId)?.get()
                    ?: return
            }
            // For a single item, the first stored view is used.
            ItemIdsSource.SingleItemFromArguments -> {
                viewPager.adapter
                    .let { it as? CoverPagerAdapter }
                    ?.itemViews
                    ?.values
                    ?.firstOrNull()
                    ?.get() ?: return
            }
        }

        // The flip entry is shown only while zoomed; when not zoomed, the titles are left as they
        // were.
        coverMenuItem?.isVisible = currentPager.isZoomed

        if (currentPager.isZoomed) {
            // side currently shown by the adapter, front if unknown
            val coverSide = (viewPager.adapter)
                .let { it as? CoverPagerAdapter }
                ?.coverSide
                ?: CoverInfo.CoverSide.FRONT

            // Discs are titled front or back cover, while movies and TV series are titled poster
            // or backdrop. The menu title always names the side a flip would show, and the action
            // bar names the side being shown.
            when (currentPager.itemType) {
                MediaType2.DISC -> {
                    when (coverSide) {
                        CoverInfo.CoverSide.FRONT -> {
                            coverMenuItem?.setTitle(R.string.show_back_cover)
                            (activity as? MainBaseActivity)?.supportActionBar?.setTitle(R.string.front_cover)
                        }
                        CoverInfo.CoverSide.BACK -> {
                            coverMenuItem?.setTitle(R.string.show_front_cover)
                            (activity as? MainBaseActivity)?.supportActionBar?.setTitle(R.string.back_cover)
                        }
                        else -> {}
                    }
                }
                MediaType2.MOVIE, MediaType2.TV_SERIES -> {
                    when (coverSide) {
                        CoverInfo.CoverSide.FRONT -> {
                            coverMenuItem?.setTitle(R.string.show_backdrop)
                            (activity as? MainBaseActivity)?.supportActionBar?.setTitle(R.string.poster)
                        }
                        CoverInfo.CoverSide.BACK -> {
                            coverMenuItem?.setTitle(R.string.show_poster)
                            (activity as? MainBaseActivity)?.supportActionBar?.setTitle(R.string.backdrop)
                        }
                        else -> {}
                    }
                }
                else -> TODO("Not implemented for ${currentPager.itemType}")
            }
        }
    }

    /**
     * Puts out the tracked id, so the page last in view is reported, not the one the fragment
     * opened with.
     */
    override fun getExtraArgs(): Bundle? {
        return Bundle().apply {
            putSerializable(SavedStateKey.CurrentItemId.name, currentItemId)
        }
    }

    override fun getScreen() = FragmentRouter.Screen.COVER_VIEWER

    override fun getTitleResId() = R.string.empty_string

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onPrepareOptionsMenu is called and the flip entry can be built.
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.cover_viewer_fragment, container, false)
        initPager(view)
        return view
    }

    /**
     * Pairs with onResume: the frame is detached from the toolbar while the fragment is resumed
     * and attached again on pause.
     */
    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.attachFrameBelowToolbar()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        if (activity == null) return

        // Clearing first means repeated preparations rebuild a single flip entry instead of adding
        // more.
        menu.clear()

        if (!TextUtils.isEmpty(imageFilePath)) {
            return
        }

        // The entry starts hidden with a placeholder title, and updateCoverMenu later shows it and
        // sets its real title. The click handler returns true, so the click counts as consumed.
        coverMenuItem = menu
            .add(0, R.id.action_bar_btn_done, 0, getString(R.string.show_back_cover))
            .setOnMenuItemClickListener { item -> onCoverMenuClick(item) }
            .apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                isVisible = false
            }
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainBaseActivity)?.detachFrameFromToolbar()
    }

    private fun onCoverMenuClick(item: MenuItem): Boolean {
        flipCover()
        return true
    }

    /**
     * Delegates to the adapter; if the pager or its adapter is missing or of another type, nothing
     * happens.
     */
    private fun flipCover() {
        viewPager.let { it as? CoverViewerViewPager }
            ?.adapter
            .let { it as? CoverPagerAdapter }
            ?.flipCurrentCover()
    }
}
