package app.util

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import dk.alvelor.mymovies3forandroidfree.R

/**
 * View that holds a popup window and shows it relative to itself.
 */
class PopupMenuView(context: Context?) : View(context) {

    private var toolbarHeight: Int = 0
    private var menuPadding: Int = 0
    private var popupWindow: PopupWindow? = null
    private var contentView: View? = null
    private var anchorOffset: Int = 0

    /**
     * Call this first. The other methods dereference popupWindow with !! and throw before it
     * exists, except dismiss and setDismissListener. The context must be an Activity.
     */
    fun inflateContent(contentLayoutResId: Int, parent: ViewGroup?): View? {
        // Setup the popup window
        popupWindow = PopupWindow(context)
        contentView = View.inflate(context, contentLayoutResId, parent)

        val display = (context as Activity).windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        // Calculate the size of the menu
        contentView!!.measure(size.x, size.y)
        val menuWidth = contentView!!.measuredWidth
        val menuHeight = contentView!!.measuredHeight

        popupWindow!!.contentView = contentView
        popupWindow!!.width = menuWidth
        popupWindow!!.height = menuHeight
        popupWindow!!.isFocusable = true

        // Determine padding etc
        menuPadding = resources.getDimensionPixelSize(R.dimen.overflow_menu_padding)
        toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height)

        // Determine the difference between the status bar and anchor offset
        val rect = Rect()
        val window = (context as Activity).window
        window.decorView.getWindowVisibleDisplayFrame(rect)
        val statusBarHeight = rect.top
        val anchor = window.findViewById<View>(android.R.id.content)
        // Vertical distance from the status bar to the content view. Its absolute value is added
        // below the toolbar in showAtTopEnd.
        anchorOffset = anchor.top - statusBarHeight

        return contentView
    }

    /**
     * Example with minWidth 56: 130 gives 130/56 = 2, so the width is (2+1)*56 = 168. Exactly 56
     * stays 56. An exact multiple above it still gains a step, so 112 becomes 168.
     */
    fun setRoundedWidth(dynamicPopUpMenuWidth: Int) {

        // Determine the min width of the menu
        val minWidth = resources.getDimensionPixelSize(R.dimen.overflow_menu_min_width)

        // Calculate the default rounded width which would be a multiple of the min width
        val roundedWidth = dynamicPopUpMenuWidth / minWidth

        // Adjust the popup menu width to the new rounded width
        if (dynamicPopUpMenuWidth != minWidth) {
            popupWindow!!.width = (roundedWidth + 1) * minWidth
        } else {
            popupWindow!!.width = roundedWidth * minWidth
        }
    }

    fun dismiss() {
        if(popupWindow!=null) {
            popupWindow!!.dismiss()
        }
    }

    fun setPopupHeight(height: Int) {
        popupWindow!!.height = height
    }

    fun setPopupWidth(width: Int) {
        popupWindow!!.width = width
    }

    fun setDismissListener(listener: PopupWindow.OnDismissListener) {
        if(popupWindow!=null) {
            popupWindow!!.setOnDismissListener(listener)
        }
    }

    fun showAtTopEnd() {
        // With END gravity, menuPadding is the x offset measured from the end edge.
        popupWindow!!.showAtLocation(this, Gravity.TOP or Gravity.END, menuPadding, toolbarHeight + Math.abs(anchorOffset))
    }

    fun showAtLocation(at: Int, xPos: Int, yPos: Int) {
        popupWindow!!.showAtLocation(this, at, xPos, yPos)
    }
}
