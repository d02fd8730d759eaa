/*
 * One page of the cover viewer. After inflation it finds its placeholder and zoomable image view,
 * registers for zoom callbacks, and waits for the first global layout before starting a background
 * load of the cover. setCoverInfo has to be called before that layout, because loadCover reads the
 * URLs, type and size it stores, and coverUrl is required with !! when there is no zoomable URL.
 * When the user tries to zoom a cover that has no zoomable file and is below full size, a yes/no
 * prompt offers to fetch the full-size image. Zoom changes are passed to the owning pager, which
 * stops paging while the image is zoomed in.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.coverviewer

import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog

import app.coverviewer.CoverPagerAdapter
import app.model.CoverInfo
import app.model.MediaType2

import cover.CoverLoadTask
import cover.CoverFileLoadTask

import dk.alvelor.mymovies3forandroidfree.R

import java.lang.ref.WeakReference

class CoverViewerPagerItemView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), ViewTreeObserver.OnGlobalLayoutListener, ZoomableImageView.ZoomListener {
  /**
   * Held weakly, and every use goes through get(). A cleared reference skips the pager update and
   * makes loadCover fall back to the front side.
   */
  var viewPagerRef: WeakReference<CoverViewerViewPager?>? = null
    private set
  private var dialog:AlertDialog? = null

  private var loadingPlaceholder: LinearLayout? = null
  fun getLoadingPlaceholder(): LinearLayout? {
    return loadingPlaceholder
  }

  private var coverImageView:ZoomableImageView? = null
  fun getCoverImageView(): ZoomableImageView? {
    return coverImageView
  }

  private var zoomableUrl: String? = null
  private var coverUrl: String? = null
  var itemType: MediaType2 = MediaType2.UNDEFINED
  private var coverType: CoverInfo.CoverSize =
    CoverInfo.CoverSize.UNDEFINED
  var isZoomed = false

  private fun showZoomPrompt() {
    // Allows at most one prompt at a time. The field is cleared only by the cancel listener, and
    // both buttons reach it through cancel(), since setCancelable(false) blocks back and outside
    // taps.
    if (dialog != null) {
      return
    }

    dialog = AlertDialog.Builder(context)
      .setTitle(R.string.load_zoomable_title)
      .setMessage(R.string.load_zoomable_prompt)
      .setCancelable(false)
      .setOnCancelListener(DialogInterface.OnCancelListener {
        dialog = null
      })
      .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { dialog, which ->
        coverType = CoverInfo.CoverSize.FULL_SIZE
        loadCover()
        dialog.cancel()
      })
      .setNegativeButton(R.string.no, DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
      .create()
    dialog!!.show()
  }

  override fun canStartZoom(zoomImageView: ZoomableImageView?):Boolean {
    // Compares by the enum's declaration order. Zoom is allowed when there is a zoomable file, or
    // when the cover is already FULL_SIZE or a later size.
    if (TextUtils.isEmpty(zoomableUrl) && coverType < CoverInfo.CoverSize.FULL_SIZE) {
      showZoomPrompt()
      return false
    }

    return true
  }

  fun setCoverInfo(viewPagerRef: WeakReference<CoverViewerViewPager?>?, zoomableUrl: String?, coverUrl: String?, itemType: MediaType2, coverType: CoverInfo.CoverSize) {
    this.viewPagerRef = viewPagerRef
    this.zoomableUrl = zoomableUrl
    this.coverUrl = coverUrl
    this.itemType = itemType
    this.coverType = coverType
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    loadingPlaceholder = findViewById(R.id.loading_placeholder)
    coverImageView = findViewById(R.id.cover_image_view)
    coverImageView?.setListener(this)
    coverImageView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
  }

  override fun onGlobalLayout() {
    // Removed at once, so the cover loads only on the first layout pass.
    coverImageView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
    loadCover()
  }

  fun loadCover() {
    // A zoomable URL takes precedence and is loaded as a file. Both tasks hold this view only
    // weakly and run on the shared thread pool, so a reload from the prompt can overlap an earlier
    // load.
    if (TextUtils.isEmpty(zoomableUrl)) {
      // The side comes from the pager's adapter, front when it is not known
      val side = (viewPagerRef?.get()?.adapter as? CoverPagerAdapter)?.coverSide ?: CoverInfo.CoverSide.FRONT
      val task = CoverLoadTask(WeakReference(this), coverUrl!!, itemType, coverType, side)
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    } else {
      val task = CoverFileLoadTask(WeakReference(this), zoomableUrl!!)
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
  }

  override fun onZoomChanged(zoomedIn: Boolean) {
    val pager:CoverViewerViewPager? = viewPagerRef?.get()
    if (pager != null) {
      // While zoomed in, swipes are disabled so that drags stay with the image; zooming out
      // restores paging.
      pager!!.touchEnabled = !zoomedIn
    }
  }
}
