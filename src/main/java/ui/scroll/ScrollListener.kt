/*
 * Watches horizontal scrolling of a HorizontalListView. Per scroll step it tells a cover callback
 * to finish or cancel according to step size, and hides or shows a button panel according to
 * direction.
 */
package ui.scroll

import android.view.View
import android.widget.RelativeLayout

import app.core.CoverLoader

import dk.alvelor.mymoviesforandroidcore.ui.common.HorizontalListView

import kotlin.math.abs

class ScrollListener(private val parentAdapter: CoverLoader.CoverCallback, private var configuringButtonsPanel: RelativeLayout): HorizontalListView.Listener {

    companion object {
    }

    private var scrollDelta = 0
    private var lastScrollX = 0

    override fun onScrollChanged(sender: HorizontalListView, scrollX: Int) {
        // The delta is positive when scrollX decreases. For example, 500 to 420 gives 80: that is
        // under 100 so onFinish runs, and above 30 and positive so the panel shows. 500 to 650
        // gives -150, which means onCancel and the panel is hidden.
        scrollDelta = lastScrollX - scrollX
        lastScrollX = scrollX

        if (abs(scrollDelta) < 100) {
            parentAdapter.onFinish()
        } else {
            parentAdapter.onCancel()
        }

        // Steps of 30 or less leave the panel as it is.
        if (abs(scrollDelta) > 30) {
            if (scrollDelta < 0)
                configuringButtonsPanel.visibility = View.GONE
            else {
                configuringButtonsPanel.visibility = View.VISIBLE
            }
        }
    }

    override fun onPressed(item: View) {
    }

    override fun onClick(item: View) {
    }

    override fun onLongClick(item: View) {
    }

    override fun onScrollFinished(sender: HorizontalListView, position: Int) {
        (sender.adapter as? CoverLoader.CoverCallback)?.onFinish()
    }
}
