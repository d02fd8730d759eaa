/*
 * Plays a YouTube trailer inside a WebView. After inflation it picks up the web view and
 * placeholder, reads the video id from the hosting activity's intent, and waits for the first
 * global layout. It then builds an HTML page that loads the YouTube IFrame API and autoplays the
 * video at a size fitted to the screen. The placeholder stays visible until the page finishes
 * loading. An Activity must be found in the context chain, because the size calculation uses it
 * with !!.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.extendeddetails

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity

class PlayYoutubeTrailerView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), ViewTreeObserver.OnGlobalLayoutListener {
  private var webView:WebView? = null
  private var videoId:String? = null
  private var activity:Activity? = findActivity(context)
  private var loadingPlaceholder:View? = null

  /**
   * Unwraps ContextWrapper layers until an Activity turns up. Returns null when the chain ends in
   * a context that is not a wrapper.
   */
  private fun findActivity(context: Context): Activity? {
    var current: Context? = context
    while (current is ContextWrapper) {
      if (current is Activity) return current
      current = current.baseContext
    }
    return null
  }

  /**
   * The real display height minus the usable height, or 0 when they match. For example, a real
   * height of 2040 and a usable height of 1920 give 120.
   */
  private fun getNavigationBarHeight(): Int {
    val metrics = DisplayMetrics()
    activity!!.windowManager.defaultDisplay.getMetrics(metrics)
    val usableHeight = metrics.heightPixels
    activity!!.windowManager.defaultDisplay.getRealMetrics(metrics)
    val realHeight = metrics.heightPixels
    return if (realHeight > usableHeight) realHeight - usableHeight else 0
  }

  private fun loadVideo() {
    // Width in dp is the long side in pixels divided by density. For example, 1920 px at density 3
    // gives 640.
    val widthDpi = MyMoviesApp.screenLongSide / resources.displayMetrics.density
    // The ratio subtracts the bar height from the short side. For example, 1920 / (1080 − 120) =
    // 2.0, so a width of 640 gives a height of 320.
    val aspectRatio = MyMoviesApp.screenLongSide / (MyMoviesApp.screenShortSide - getNavigationBarHeight().toFloat())
    val width = widthDpi.toInt()
    val height = (width / aspectRatio).toInt()

    // When the API script arrives it calls onYouTubeIframeAPIReady, which builds the player in the
    // #player div with the computed size and videoId. onPlayerReady then starts playback.
    val html ="<!DOCTYPE html>" +
              "<html>" +
                  "    <head>" +
                    "        <style>body{margin:0px 0px 0px 0px;}</style>" +
                  "    </head>" +
                  "    <body>" +
                    "        <div id=\"player\"></div>" +

                    "        <script>" +
                      "            var tag = document.createElement('script');" +
                      "            tag.src = \"https://www.youtube.com/iframe_api\";" +
                      "            var firstScriptTag = document.getElementsByTagName('script')[0];" +
                      "            firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);" +
                      "            var playerObject;" +

                      "            function onYouTubeIframeAPIReady() {" +
                      "                playerObject = new YT.Player('player', {" +
                      "                                  width:'" + width + "'," +
                      "                                  height:'" + height + "'," +
                      "                                  videoId:'" + videoId + "'," +
                      "                                  events: { 'onReady': onPlayerReady, }" +
                      "                         });" +
                      "            }" +

                      "           function onPlayerReady(event) {" +
                      "                event.target.playVideo();" +
                      "            }" +
                    "         </script>" +
                  "    </body>" +
              "</html>"

    webView!!.webViewClient = object : WebViewClient() {
      // Returning false keeps every navigation inside this WebView.
      override fun shouldOverrideUrlLoading(view:WebView, url:String):Boolean {
        return false
      }

      override fun onPageFinished(view:WebView?, url:String?) {
        // Fires when the page has loaded, which may be before the video starts.
        loadingPlaceholder!!.visibility = View.GONE
      }
    }

    webView!!.webChromeClient = WebChromeClient()
    val webSettings = webView!!.settings
    webSettings.javaScriptEnabled = true
    // Together with JavaScript, this lets playVideo in onPlayerReady start without a tap.
    webSettings.mediaPlaybackRequiresUserGesture = false

    webView!!.loadData(html, "text/html", "utf-8")
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    webView = findViewById(R.id.web_content)
    loadingPlaceholder = findViewById(R.id.loading_placeholder)
    // The trailer player screen that sets this view as its content is started with the video id.
    videoId = activity?.intent?.getStringExtra(YoutubeTrailerPlayerActivity.EXTRA_VIDEO_ID)
    // Loading is deferred until layout.
    viewTreeObserver.addOnGlobalLayoutListener(this)
  }

  override fun onGlobalLayout() {
    // Removed first, so the page is built and loaded only once.
    viewTreeObserver.removeOnGlobalLayoutListener(this)
    loadVideo()
  }
}
