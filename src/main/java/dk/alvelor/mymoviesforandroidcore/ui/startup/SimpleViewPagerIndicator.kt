/*
 * Draws a centred row of outlined dots, one per page of the pager given to setViewPager, filling
 * the current one; a page change redraws it through refresh. Size and spacing come from a 4 dp
 * radius.
 */
package dk.alvelor.mymoviesforandroidcore.ui.startup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * The welcome pager's page dots (welcome_fragment, R.id.page_indicator): one dot per page, the
 * current page's dot filled.
 */
class SimpleViewPagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var pager: ViewPager? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF888888.toInt() }
    private val radius = 4f * resources.displayMetrics.density

    fun setViewPager(viewPager: ViewPager) {
        pager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = refresh()
        })
    }

    fun refresh() {
        // Only redraws; a new page count changes the size only at the next measure.
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = pager?.adapter?.count ?: 0
        // Each dot takes four radii, its diameter plus an equal gap: three pages with an 8 px
        // radius need 96 px plus padding.
        val width = (count * 4 * radius).toInt() + paddingLeft + paddingRight
        val height = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val count = pager?.adapter?.count ?: return
        val current = pager?.currentItem ?: 0
        // Centres the row in the view and moves on to the first dot's centre, two radii in.
        val start = (width - count * 4 * radius) / 2 + 2 * radius
        for (i in 0 until count) {
            paint.style = if (i == current) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(start + i * 4 * radius, height / 2f, radius, paint)
        }
    }
}
