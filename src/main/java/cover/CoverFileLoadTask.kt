/*
 * Decodes an image file into a bitmap on a background thread and shows it in a pager item view
 * that is held only weakly. onPreExecute hides the image view and shows the loading placeholder.
 * doInBackground decodes the file path. onPostExecute shows the image, resets zoom and
 * size-changed state, asks the fragment behind the view pager's adapter to update its cover menu,
 * and hides the placeholder. Each step re-reads the weak reference, so it is skipped once the view
 * is gone.
 */
package cover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.View
import app.coverviewer.CoverPagerAdapter
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.coverviewer.CoverViewerPagerItemView
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.coverviewer.CoverViewerViewPager
import java.lang.ref.WeakReference

class CoverFileLoadTask(private val viewRef: WeakReference<CoverViewerPagerItemView>, private val filePath: String) :
    AsyncTask<Void, Void, Bitmap?>() {

    override fun onPostExecute(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)
        // A null result, such as a missing or undecodable file, changes nothing, so the
        // placeholder stays visible and the image stays hidden.
        bitmap?.let {
            viewRef.get()?.getCoverImageView()?.setSizeChanged(false)
            // recycle the bitmap when there is no view left to show it
            viewRef.get()?.getCoverImageView()?.setImageBitmap(it) ?: it.recycle()
            viewRef.get()?.getCoverImageView()?.visibility = View.VISIBLE
            viewRef.get()?.isZoomed = false

            val viewpagerRef = viewRef.get()?.viewPagerRef
            // The fragment is reached through several nullable hops, and a break at any one of
            // them only skips the menu update.
            val viewpager = viewpagerRef?.get() as? CoverViewerViewPager
            val adapter = viewpager?.adapter as? CoverPagerAdapter
            val fragmentReference = adapter?.fragmentWeakRef
            val fragment = fragmentReference?.get()
            fragment?.updateCoverMenu()
            viewRef.get()?.getLoadingPlaceholder()?.visibility = View.GONE
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        viewRef.get()?.getCoverImageView()?.visibility = View.GONE
        viewRef.get()?.getLoadingPlaceholder()?.visibility = View.VISIBLE
    }

    override fun doInBackground(vararg params: Void): Bitmap? {
        return BitmapFactory.decodeFile(filePath)
    }
}
