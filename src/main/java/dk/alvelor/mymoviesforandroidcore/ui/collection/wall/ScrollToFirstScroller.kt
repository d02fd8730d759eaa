package dk.alvelor.mymoviesforandroidcore.ui.collection.wall

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * Smooth scroller of the wall that brings its target to the top of the list.
 */
class ScrollToFirstScroller(context: Context) : LinearSmoothScroller(context) {
    override fun getVerticalSnapPreference(): Int = SNAP_TO_START
}
