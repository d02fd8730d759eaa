/*
 * Supplies the pages of a cover-viewing pager: a single page when a box set id is set, otherwise
 * one page per entry of itemIds. Each page is inflated from a layout and given its cover info. It
 * is also kept weakly in itemViews under its item id, so flipCurrentCover can find the current
 * page and its direct neighbours and ask them to reload after the side toggles. Only the page
 * whose id equals selectedId receives the real item type; every other page gets UNDEFINED.
 */
package app.coverviewer

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import app.model.CoverInfo
import app.model.MediaType2
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.coverviewer.CoverViewerPagerItemView
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.coverviewer.CoverViewerViewPager
import java.lang.ref.WeakReference
import java.util.HashMap

class CoverPagerAdapter(
    val fragmentWeakRef: WeakReference<CoverViewerFragment>,
    private val viewPagerWeakRef: WeakReference<CoverViewerViewPager?>,
    private val boxSetId: String?,
    val itemIds: ArrayList<String>?,
    initialItemType: MediaType2,
    private val selectedId: String?,
    initialCoverSide: CoverInfo.CoverSide,
    initialCoverType: CoverInfo.CoverSize
) : PagerAdapter() {
    private val itemType: MediaType2 = initialItemType
    /**
     * Readable from outside but changed only within this class, by flipCurrentCover toggling
     * between FRONT and BACK.
     */
    var coverSide: CoverInfo.CoverSide = initialCoverSide
        private set
    private val coverType: CoverInfo.CoverSize = initialCoverType
    /**
     * Maps item id to its page. destroyItem leaves entries in place, so lookups go through get()
     * and tolerate references that have been cleared.
     */
    val itemViews: HashMap<String, WeakReference<CoverViewerPagerItemView>> = HashMap()

    fun flipCurrentCover() {
        // The side is read from whatever adapter the pager currently holds. It falls back to FRONT
        // when the pager is gone or its adapter is not a CoverPagerAdapter.
        val currentCoverSide: CoverInfo.CoverSide = viewPagerWeakRef.get()?.adapter?.let { (it as? CoverPagerAdapter)?.coverSide }
                ?: CoverInfo.CoverSide.FRONT

        viewPagerWeakRef.get()?.adapter?.let { (it as? CoverPagerAdapter)?.coverSide =
            when (currentCoverSide) {
                CoverInfo.CoverSide.FRONT -> CoverInfo.CoverSide.BACK
                CoverInfo.CoverSide.BACK -> CoverInfo.CoverSide.FRONT
            }
        }

        // Reload the current page and its neighbours so they show the new side
        viewPagerWeakRef.get()?.apply {
            itemViews[itemIds?.get(currentItem)]?.get()?.loadCover()
        }

        viewPagerWeakRef.get()?.apply {
            itemIds?.let {
                // Reloads the next page only if it exists: with 3 ids and currentItem 2, 3 > 3 is
                // false, so nothing happens.
                if (it.size > currentItem + 1) {
                    itemViews[it[currentItem + 1]]?.get()?.loadCover()
                }
            }
        }

        viewPagerWeakRef.get()?.apply {
            itemIds?.let {
                // At currentItem 0 the index would be -1, so no previous page is reloaded.
                if (currentItem - 1 >= 0) {
                    itemViews[it[currentItem - 1]]?.get()?.loadCover()
                }
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as CoverViewerPagerItemView)
    }

    override fun getCount(): Int {
        // In box set mode the pager shows exactly one page; otherwise itemIds must be non-null or
        // the !! throws.
        return if (hasBoxSetId()) {
            1
        } else itemIds!!.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView =
            layoutInflater.inflate(
                R.layout.cover_viewer_pager_item,
                container,
                false
            ) as CoverViewerPagerItemView
        // In box set mode the id stays null, so the page is not registered in itemViews and the
        // menu is not refreshed.
        val currentItemId: String? =
            if (TextUtils.isEmpty(boxSetId))
                itemIds?.get(position)
            else null

        if (currentItemId != null && currentItemId == selectedId) {
            customView.setCoverInfo(
                viewPagerWeakRef,
                boxSetId,
                currentItemId,
                itemType,
                coverType
            )
        } else {
            customView.setCoverInfo(
                viewPagerWeakRef,
                boxSetId,
                currentItemId,
                MediaType2.UNDEFINED,
                coverType
            )
        }

        customView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        container.addView(customView)

        currentItemId?.apply {
            itemViews[this] = WeakReference(customView)

            fragmentWeakRef.get()?.updateCoverMenu()
        }

        return customView
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity comparison works because instantiateItem returns the inflated view itself as
        // the page key.
        return view === obj
    }

    private fun hasBoxSetId(): Boolean {
        return !TextUtils.isEmpty(boxSetId)
    }
}
