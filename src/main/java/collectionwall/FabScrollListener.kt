package collectionwall

import android.content.Context
import android.widget.AbsListView
import androidx.recyclerview.widget.RecyclerView
import app.core.CoverLoader
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import java.lang.ref.WeakReference

/**
 * Scroll listener of the wall (RecyclerView) and list (ListView) views. Scrolling down by more than
 * threshold pixels reports the floating buttons as opened (the add button steps aside); scrolling
 * back up by as much, or reaching the top, reports them closed. On the list it also pauses cover
 * loading while the list flings and resumes it when the list rests.
 */
class FabScrollListener private constructor(
    private val threshold: Int,
    private val fabStateListener: FloatingButtonsGroupView.FabStateListener?,
    private val coverCallback: CoverLoader.CoverCallback?,
    private val listRef: WeakReference<RecyclerView>?
) : RecyclerView.OnScrollListener(), AbsListView.OnScrollListener {

    constructor(
        context: Context,
        list: WeakReference<RecyclerView>,
        threshold: Int,
        fabStateListener: FloatingButtonsGroupView.FabStateListener?
    ) : this(threshold, fabStateListener, null, list)

    constructor(
        coverCallback: CoverLoader.CoverCallback,
        threshold: Int,
        fabStateListener: FloatingButtonsGroupView.FabStateListener?
    ) : this(threshold, fabStateListener, coverCallback, null)

    private var distance = 0
    private var hidden = false
    private var lastFirstItem = -1
    private var lastTop = 0

    /** Brings the buttons back and forgets the distance scrolled so far. */
    fun collapse(notify: Boolean) {
        distance = 0
        if (hidden) {
            hidden = false
            if (notify) fabStateListener?.onClosed()
        }
    }

    private fun onDistance(dy: Int, atTop: Boolean) {
        if (atTop) {
            collapse(true)
            return
        }
        // A change of direction starts counting again.
        if ((dy > 0 && distance < 0) || (dy < 0 && distance > 0)) distance = 0
        distance += dy
        if (!hidden && distance > threshold) {
            hidden = true
            distance = 0
            fabStateListener?.onOpened()
        } else if (hidden && distance < -threshold) {
            collapse(true)
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val list = listRef?.get() ?: recyclerView
        onDistance(dy, !list.canScrollVertically(-1))
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            coverCallback?.onCancel()
        } else {
            coverCallback?.onFinish()
        }
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val top = view.getChildAt(0)?.top ?: 0
        if (lastFirstItem >= 0) {
            val dy = when {
                firstVisibleItem > lastFirstItem -> threshold + 1
                firstVisibleItem < lastFirstItem -> -(threshold + 1)
                else -> lastTop - top
            }
            if (dy != 0) onDistance(dy, firstVisibleItem == 0 && top >= 0)
        }
        lastFirstItem = firstVisibleItem
        lastTop = top
    }
}
