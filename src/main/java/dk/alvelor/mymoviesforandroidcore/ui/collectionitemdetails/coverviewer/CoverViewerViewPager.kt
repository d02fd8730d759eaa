/*
 * A ViewPager that stops paging while touchEnabled is false. The cover item view clears that flag
 * while its image is zoomed in and sets it again on zoom out.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.coverviewer

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class CoverViewerViewPager(context: Context, attrs:AttributeSet):ViewPager(context, attrs) {
  var touchEnabled = true

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    return if (touchEnabled) super.onInterceptTouchEvent(event) else false
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    return if (touchEnabled) super.onTouchEvent(event) else false
  }
}
