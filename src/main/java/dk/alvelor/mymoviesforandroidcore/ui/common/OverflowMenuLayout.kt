/*
 * Hosts an overflow menu shown in a focusable PopupWindow at the top end of the window, just below
 * the status bar and toolbar. inflateMenu must run first: it creates the popup, inflates and
 * measures the menu content against the display size, and reads the padding. The other methods
 * that touch the popup or the menu rely on what inflateMenu set up. The context must be an
 * Activity, and show and dismiss return early once it is finishing.
 */
package dk.alvelor.mymoviesforandroidcore.ui.common

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import dk.alvelor.mymovies3forandroidfree.R

/**
 * Linear layout that shows an overflow menu in a popup window anchored below the toolbar.
 */
class OverflowMenuLayout : LinearLayout {
    private var popupWindow: PopupWindow? = null
    private var menuView: View? = null
    /**
     * Kept so that a listener set before inflateMenu is attached when the popup is created.
     */
    private var dismissListener: PopupWindow.OnDismissListener? = null
    private var menuPadding: Int = 0

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context) : super(context) {}

    fun dismiss() {
        if ((context as Activity).isFinishing) return
        popupWindow!!.dismiss()
    }

    fun inflateMenu(layoutId: Int, parent: ViewGroup?): View? {
        // Each call builds a new popup, replacing any earlier one.
        popupWindow = PopupWindow(context)
        popupWindow!!.setOnDismissListener(dismissListener)
        menuView = View.inflate(context, layoutId, parent)

        val display = (context as Activity).windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // The menu's measured size becomes the popup's width and height.
        menuView!!.measure(size.x, size.y)
        val width = menuView!!.measuredWidth
        val height = menuView!!.measuredHeight

        popupWindow!!.contentView = menuView
        popupWindow!!.width = width
        popupWindow!!.height = height
        popupWindow!!.isFocusable = true
        // Used by show as the horizontal offset from the end edge.
        menuPadding = resources.getDimensionPixelSize(R.dimen.overflow_menu_padding)

        return menuView
    }

    fun setDismissListener(dismissListener: PopupWindow.OnDismissListener) {
        this.dismissListener = dismissListener
        if (popupWindow != null) {
            popupWindow!!.setOnDismissListener(dismissListener)
        }
    }

    fun show() {
        if ((context as Activity).isFinishing) return

        val groupsItem = menuView!!.findViewById<TextView>(R.id.menu_item_groups)
        // Only menus that contain a groups item get its compound drawables' colour filters cleared
        // before showing.
        if (groupsItem != null) {
            val drawables = groupsItem.compoundDrawables
            for (drawable in drawables) {
                drawable?.colorFilter = null
            }
        }

        val rect = Rect()
        (context as Activity).window.decorView.getWindowVisibleDisplayFrame(rect)
        // The top of the visible frame gives the status bar height, so y is statusBar plus
        // toolbar. For example, 24 px plus 56 px places the popup 80 px down.
        val statusBarHeight = rect.top
        val toolbarHeight = context.resources.getDimension(R.dimen.toolbar_height).toInt()
        popupWindow!!.showAtLocation(this, Gravity.TOP or Gravity.END, menuPadding, statusBarHeight + toolbarHeight)
    }

    /**
     * Re-measures after the content changes so the popup height fits; the width is left as it was.
     */
    fun updateHeight() {
        val display = (context as Activity).windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        menuView!!.measure(size.x, size.y)
        val height = menuView!!.measuredHeight

        popupWindow!!.height = height
    }

    /** Sets the popup's width as given (inflateMenu must have run). */
    fun setMenuWidth(width: Int) {
        popupWindow!!.width = width
    }

    fun updateWidth(screenWidth: Int) {
        val popupItemWidth = resources.getDimensionPixelSize(R.dimen.overflow_menu_min_width)
        // For example, screenWidth 1000 and an item width of 300 give 3 columns with a remainder
        // of 100, so the width becomes 1200. A screenWidth of 900 gives exactly 900.
        val numColumns = screenWidth / popupItemWidth
        // Round the width up to a whole multiple of the minimum item width
        if (screenWidth % popupItemWidth != 0) {
            popupWindow!!.width = popupItemWidth * (numColumns + 1)
        } else {
            popupWindow!!.width = popupItemWidth * numColumns
        }
    }
}
