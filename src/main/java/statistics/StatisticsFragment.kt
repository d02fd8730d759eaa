/*
 * Shows the user's statistics screen and the popups opened from it. When the view is created, a
 * stored date is compared with today's date: if they differ, PointsAndGraceTask is started; if
 * they match, populateStatistics runs at once from values already in preferences.
 * populateStatistics decides whether to show the info popup, builds the title and fills the list,
 * and each list click opens a chart popup. That popup shows either a "not enough points" message
 * or the charts plus a share button that renders them to a PNG. Month and year points, the
 * grace-period end and the info-shown flag are all read from AppSettings preferences.
 */
package statistics

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import app.core.AppSettings
import app.core.DateFormatter
import app.core.MediaUtils
import app.core.SupportUrls
import app.database.StorageManager
import app.settings.PreferenceKey
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.PopupMenuView
import app.util.ThemeUtils

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.statistics.StatisticsListLayoutManager

import statistics2.GracePeriodTask
import statistics2.PointsAndGraceTask

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.UUID

/**
 * Statistics fragment that displays user statistics charts
 */
class StatisticsFragment : BaseFragment() {

    /**
     * Holds the latest info popup created by showInfoDialog. Other classes can read it but only
     * this fragment assigns it, and onDestroy dismisses it.
     */
    var infoDialog: PopupMenuView? = null
        private set

    /**
     * Holds the most recent chart popup; each call to showStatisticsDialog replaces it.
     * closeChartDialog, openReadMoreUrl and onDestroy dismiss whichever instance it currently
     * holds.
     */
    private var chartDialog: PopupMenuView? = null
    
    private var titleView: TextView? = null
    /**
     * Exposed read-only; populateStatistics makes this visible at the same time as it hides
     * placeholderView.
     */
    var chartsContainer: LinearLayout? = null
        private set
    private var chartsList: RecyclerView? = null
    var placeholderView: LinearLayout? = null
        private set

    override fun getTitleResId(): Int {
        return R.string.statistics
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.STATISTICS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu would not be called, and the menu the activity
        // supplies would not be cleared for this screen.
        setHasOptionsMenu(true)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.statistics_fragment, container, false)

        bindViews(view)
        
        // A missing key reads as "" rather than null. When the stored date is not today's date
        // string, the points task runs; on the same day the cached values are used directly.
        val lastTakenDate: String = AppSettings.getInstance().preferences
            .getString(PreferenceKey.LAST_TIME_USER_POINTS_FOR_STATISTICS_TAKEN.name, "") ?: ""
        val currentDate = MediaUtils.currentDateString()
        
        if (lastTakenDate != currentDate) {
            // The task gets only a weak reference, so it does not keep the fragment reachable
            // after it is destroyed.
            val pointsAndGraceTask = PointsAndGraceTask(WeakReference(this))
            pointsAndGraceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            populateStatistics()
        }
        
        return view
    }

    /**
     * Both popups are dismissed so neither stays on screen after the fragment that created it is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (chartDialog != null) {
            chartDialog!!.dismiss()
        }
        if (infoDialog != null) {
            infoDialog!!.dismiss()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // If the fragment is detached, the menu is left as it is; otherwise every item is removed.
        if (activity == null) return
        menu.clear()
    }

    /**
     * This must run before populateStatistics, because that method dereferences chartsList with !!
     * and would throw while it is still null.
     */
    private fun bindViews(view: View) {
        chartsContainer = view.findViewById(R.id.statistics_charts)
        titleView = view.findViewById(R.id.title)
        placeholderView = view.findViewById(R.id.statistics_placeholder)
        chartsList = view.findViewById(R.id.statistics_charts_list)
    }

    /**
     * Populates the statistics charts
     */
    fun populateStatistics() {
        // Check if we should show info dialog
        val gracePeriodEnd = AppSettings.getInstance().preferences
            .getLong(PreferenceKey.STATISTICS_GRACE_PERIOD_ENDS.name, UNSET_GRACE_PERIOD)
        
        // With no grace period ever set, the condition reduces to "no threshold reached, or info
        // not yet shown". No threshold reached: the popup shows every time. Threshold reached and
        // flag false: it shows. Threshold reached and flag true: it is skipped. This branch never
        // sets the flag itself.
        if (gracePeriodEnd == UNSET_GRACE_PERIOD) {
            val infoWasShown = AppSettings.getInstance().preferences
                .getBoolean(PreferenceKey.STATISTICS_INFO_WAS_SHOWN.name, false)
            if (!hasReachedAnyThreshold() || (hasReachedAnyThreshold() && !infoWasShown)) {
                showInfoDialog()
            }
        } else {
            // Any stored grace-period value, even an expired one, marks the info as shown.
            // commit() writes synchronously before the list is built.
            AppSettings.getInstance().preferences.edit()
                .putBoolean(PreferenceKey.STATISTICS_INFO_WAS_SHOWN.name, true).commit()
        }
        
        titleView?.text = buildTitle()
        
        placeholderView?.visibility = View.GONE
        chartsContainer?.visibility = View.VISIBLE
        
        // Populate statistics list
        chartsList!!.adapter = StatisticsAdapter(WeakReference(this), View.OnClickListener { view -> handleStatisticsClick(view) })
        chartsList!!.layoutManager = StatisticsListLayoutManager(context, RecyclerView.VERTICAL)
        chartsList!!.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        chartsList!!.visibility = View.VISIBLE
    }
    
    
    private fun handleStatisticsClick(view: View) {
        onStatisticsItemClick(view)
    }
    
    private fun onStatisticsItemClick(view: View) {
        // Returns early when detached or when BaseFragment reports isUnusable, so no popup is
        // built without a context.
        if (activity == null || isUnusable) return

        // The clicked view's tag has to hold a StatisticsType; any other tag makes this cast throw
        // ClassCastException.
        val statisticsType = view.tag as StatisticsCharts.StatisticsType
        showStatisticsDialog(statisticsType)
    }
    
    private fun showStatisticsDialog(statisticsType: StatisticsCharts.StatisticsType) {
        chartDialog = PopupMenuView(context)

        val popupView = chartDialog!!.inflateContent(R.layout.statistics_chart_dialog, null) as LinearLayout?

        val btnClose = popupView!!.findViewById<TextView>(R.id.close_button)
        btnClose.setOnClickListener { view -> closeChartDialog(view) }
        
        // An unset end is Long.MIN_VALUE, which is always below the current time, so this is
        // false. It is true only while the stored end is at or after now.
        val hasUnlockedGracePeriod = AppSettings.getInstance().preferences
            .getLong(PreferenceKey.STATISTICS_GRACE_PERIOD_ENDS.name, UNSET_GRACE_PERIOD) >= Calendar.getInstance().timeInMillis
        
        val userPointsMonth = AppSettings.getInstance().preferences.getInt(PreferenceKey.USER_MONTH_POINTS.name, 0)
        val userPointsYear = AppSettings.getInstance().preferences.getInt(PreferenceKey.USER_YEAR_POINTS.name, 0)

        // Charts are locked only when there is no active grace period and both point totals are
        // short. Example: minValue 10, maxValue 100, month 12, year 40 → month is not below 10, so
        // the charts show. With month 3 and year 40, the locked message shows.
        if (!hasUnlockedGracePeriod && userPointsMonth < statisticsType.minValue && userPointsYear < statisticsType.maxValue) {
            val topTitle = popupView.findViewById<TextView>(R.id.top_title)
            // Format arguments are passed in this order: month requirement, year requirement,
            // month points, year points.
            topTitle.text = String.format(getString(R.string.statistics_not_enough_user_points_message), statisticsType.minValue, statisticsType.maxValue, userPointsMonth, userPointsYear)
            topTitle.visibility = View.VISIBLE
            val topSubtitle = popupView.findViewById<TextView>(R.id.top_subtitle)
            topSubtitle.visibility = View.GONE
            val bottomDescription = popupView.findViewById<TextView>(R.id.bottom_description)
            bottomDescription.visibility = View.GONE
            val pieChartContainer = popupView.findViewById<RelativeLayout>(R.id.pie_chart_container)
            pieChartContainer.visibility = View.GONE
            val lineChartContainer = popupView.findViewById<RelativeLayout>(R.id.line_chart_container)
            lineChartContainer.visibility = View.GONE
            val readMoreContainer = popupView.findViewById<LinearLayout>(R.id.read_more_container)
            readMoreContainer.visibility = View.VISIBLE
            val readMoreButton = popupView.findViewById<Button>(R.id.read_more)
            readMoreButton.setOnClickListener { view -> openReadMoreUrl(view) }
            val buttonShare = popupView.findViewById<ImageView>(R.id.share_button)
            buttonShare.visibility = View.GONE

        } else {
            val topTitle = popupView.findViewById<TextView>(R.id.top_title)
            // Each text view is hidden when its string resource is empty, so no blank line appears
            // in the popup.
            if (TextUtils.isEmpty(getString(statisticsType.titleRes))) {
                topTitle.visibility = View.GONE
            } else {
                topTitle.text = getString(statisticsType.titleRes)
                topTitle.visibility = View.VISIBLE
            }
            val topSubtitle = popupView.findViewById<TextView>(R.id.top_subtitle)
            if (TextUtils.isEmpty(getString(statisticsType.subtitleRes))) {
                topSubtitle.visibility = View.GONE
            } else {
                // The supplier's list is spread as varargs, so its size and order must match the
                // placeholders in subtitleRes.
                if (statisticsType.dataSupplier != null) {
                    topSubtitle.text = String.format(getString(statisticsType.subtitleRes), *statisticsType.dataSupplier.invoke().toTypedArray())
                } else {
                    topSubtitle.text = getString(statisticsType.subtitleRes)
                }
                topSubtitle.visibility = View.VISIBLE
            }
            val bottomDescription = popupView.findViewById<TextView>(R.id.bottom_description)
            if (TextUtils.isEmpty(getString(statisticsType.bottomDescriptionRes))) {
                bottomDescription.visibility = View.GONE
            } else {
                bottomDescription.text = getString(statisticsType.bottomDescriptionRes)
                bottomDescription.visibility = View.VISIBLE
            }
            val pieChart = popupView.findViewById<PieChart>(R.id.pie_chart)
            val pieChartContainer = popupView.findViewById<RelativeLayout>(R.id.pie_chart_container)
            val lineChart = popupView.findViewById<LineChart>(R.id.line_chart)
            val lineChartContainer = popupView.findViewById<RelativeLayout>(R.id.line_chart_container)
            
            // Lay out the charts according to the chart mode
            if (statisticsType.chartMode == StatisticsCharts.ChartMode.ONLY_PIE_CHART) {
                statisticsType.pieRenderer?.invoke(context!!, pieChart)
                val pieChartContainerLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0, 2f)
                pieChartContainer.layoutParams = pieChartContainerLayoutParams
                lineChartContainer.visibility = View.GONE
            } else if (statisticsType.chartMode == StatisticsCharts.ChartMode.ONLY_LINE_CHART) {
                statisticsType.lineRenderer?.invoke(context!!, lineChart)
                val lineChartContainerLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0, 2f)
                lineChartContainer.layoutParams = lineChartContainerLayoutParams
                pieChartContainer.visibility = View.GONE
            } else {
                statisticsType.pieRenderer?.invoke(context!!, pieChart)
                statisticsType.lineRenderer?.invoke(context!!, lineChart)
            }
            
            val readMoreContainer = popupView.findViewById<LinearLayout>(R.id.read_more_container)
            readMoreContainer.visibility = View.GONE

            // This container is the region captured into the shared image.
            val statisticsContainer = popupView.findViewById<LinearLayout>(R.id.statistics_container)
 
            // Label drawn into the shared image
            val sharedFrom = popupView.findViewById<TextView>(R.id.shared_from)
 
            val buttonShare = popupView.findViewById<ImageView>(R.id.share_button)
            // The lambda captures this popup's own container and label, so sharing always renders
            // the chart currently shown.
            buttonShare.setOnClickListener { view -> shareStatisticsFromChart(statisticsContainer, sharedFrom, view) }
            buttonShare.visibility = View.VISIBLE
        }
         
        // Set popup parameters and show
        chartDialog?.setPopupHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        chartDialog?.setPopupWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        chartDialog?.showAtLocation(Gravity.CENTER, 0, 0)
    }
    
    private fun closeChartDialog(view: View) {
        if (chartDialog != null) {
            chartDialog!!.dismiss()
        }
    }

    private fun shareStatisticsFromChart(statisticsContainer: LinearLayout, sharedFrom: TextView, view: View) {
        shareStatisticsImage(statisticsContainer, sharedFrom)
    }

    /**
     * Builds the community URL from the locale string and the theme's colour name. Navigation
     * happens only when the host is a MainBaseActivity, but the chart popup is dismissed either
     * way.
     */
    private fun openReadMoreUrl(view: View) {
        val args = Bundle()
        val baseUrl = SupportUrls.communityServiceUrl(getString(R.string.locale), AppSettings.getInstance().currentApplicationTheme.mUrlColorName)
        args.putString("URL_TO_SHOW", baseUrl)
        args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
        val activity = this.activity
        if (activity is MainBaseActivity) {
            activity.showFragmentWithArgs(FragmentRouter.Screen.SHOW_URL, args)
        }
        chartDialog?.dismiss()
    }

    /**
     * Produces an image laid out top to bottom: the container, a margin, the "shared from" text,
     * the logo at half width (aspect ratio kept), and a margin. Example: container 1000×800,
     * margin 40, text height 30, logo 400×100 → logo 500×125 at (250, 870, 750, 995), bitmap
     * 1000×1035, text baseline at y=840. A container that is not laid out has zero size, and
     * createBitmap then throws.
     */
    private fun createShareBitmap(statisticsContainer: LinearLayout, sharedFrom: TextView): Bitmap {
        val verticalMargin = resources.getDimension(R.dimen.content_vertical_huge_margin)
        val textBound = Rect()
        sharedFrom.paint.getTextBounds(getString(R.string.shared_from), 0, getString(R.string.shared_from).length, textBound)
        val logoBitmap = BitmapFactory.decodeResource(resources, R.drawable.onelinelogo)
        val logoWidth = statisticsContainer.width * 0.5f
        val logoHeight = logoWidth * logoBitmap.height / logoBitmap.width
        val logoBound = Rect(((statisticsContainer.width - logoWidth) / 2).toInt()
            , (statisticsContainer.height + verticalMargin + textBound.height()).toInt()
            , ((statisticsContainer.width - logoWidth) / 2 + logoWidth).toInt()
            , (statisticsContainer.height + verticalMargin + textBound.height() + logoHeight).toInt())

        val shareBitmap = Bitmap.createBitmap(statisticsContainer.width, (statisticsContainer.height + verticalMargin + textBound.height() + logoHeight + verticalMargin).toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(shareBitmap)
        // The theme background is filled first so that transparent parts of the views are not
        // transparent in the PNG.
        c.drawColor(ThemeUtils.getThemeColor(context, R.attr.backgroundColor))
        statisticsContainer.draw(c)
        // Text is centred horizontally using its measured bounds. The y argument passed to
        // drawText is the baseline.
        val sharedFromLeft = (c.width.toFloat() - textBound.width()) / 2
        c.drawText(getString(R.string.shared_from), sharedFromLeft, statisticsContainer.height + verticalMargin, sharedFrom.paint)

        c.drawBitmap(logoBitmap, null, logoBound, null)
        // The decoded logo is freed right away because it is only needed for this drawing.
        logoBitmap.recycle()
        return shareBitmap
    }

    /**
     * Writes the image under a random UUID name in the temp folder and offers it through a system
     * chooser. Any exception along the way is shown as an error message, but only when the host is
     * a MainBaseActivity.
     */
    private fun shareStatisticsImage(statisticsContainer: LinearLayout, sharedFrom: TextView) {
        try {
            val shareBitmap = createShareBitmap(statisticsContainer, sharedFrom)
            val filePart = StorageManager.getTempFolder() + File.separator + UUID.randomUUID() + ".png"
            val f = File(filePart)
            if (!f.exists()) {
                f.createNewFile()
            }

            val fos = FileOutputStream(f)
            shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()

            shareBitmap.recycle()

            // FileProvider turns the file into a content URI that receiving apps can read. The
            // authority must match the provider declared for this package.
            val contentUri: Uri = FileProvider.getUriForFile(context!!, MyMoviesApp.packageName + ".fileprovider", File(filePart))

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            shareIntent.putExtra(Intent.EXTRA_TEXT, "")
            activity?.startActivity(Intent.createChooser(shareIntent, getString(R.string.sharing)))
        } catch (e: Exception) {
            val activity = (activity as? MainBaseActivity)
            activity?.showErrorMessage(e.message)
        }
    }

    /**
     * Any exception while building the popup is swallowed, and no info popup is shown.
     */
    private fun showInfoDialog() {
        try {
            infoDialog = PopupMenuView(context)

            val popupView = infoDialog!!.inflateContent(R.layout.statistics_info_dialog, null) as LinearLayout?

            val btnClose = popupView!!.findViewById<TextView>(R.id.close_button)
            btnClose.setOnClickListener { view -> closeInfoDialog(view) }

            val infoText = popupView.findViewById<TextView>(R.id.info_text)
            infoText.text = buildInfoMessage()

            val startGracePeriodButton = popupView.findViewById<Button>(R.id.create_grace_period)
            // The grace-period button is offered only while no threshold has been reached, the
            // same condition under which buildInfoMessage adds the grace paragraph.
            if (hasReachedAnyThreshold()) {
                startGracePeriodButton.visibility = View.GONE
            } else {
                startGracePeriodButton.visibility = View.VISIBLE
                startGracePeriodButton.setOnClickListener { view -> startGracePeriod(view) }
            }

            val readMoreButton = popupView.findViewById<Button>(R.id.read_more)
            readMoreButton.setOnClickListener { view -> openInfoReadMoreUrl(view) }

            infoDialog?.setPopupHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            infoDialog?.setPopupWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            infoDialog?.showAtLocation(Gravity.CENTER, 0, 0)
        } catch (e: Exception) {
        }
    }

    private fun closeInfoDialog(view: View) {
        if (infoDialog != null) {
            infoDialog!!.dismiss()
        }
    }

    /**
     * Runs GracePeriodTask on the thread pool with only a weak reference to this fragment.
     */
    private fun startGracePeriod(view: View) {
        val gracePeriodTask = GracePeriodTask(WeakReference(this))
        gracePeriodTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun openInfoReadMoreUrl(view: View) {
        val args = Bundle()
        val baseUrl = SupportUrls.communityServiceUrl(getString(R.string.locale), AppSettings.getInstance().currentApplicationTheme.mUrlColorName)
        args.putString("URL_TO_SHOW", baseUrl)
        args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
        val activity = this.activity
        if (activity is MainBaseActivity) {
            activity.showFragmentWithArgs(FragmentRouter.Screen.SHOW_URL, args)
        }
        infoDialog?.dismiss()
    }

    /**
     * Joins the message parts with blank lines; the middle grace paragraph appears only when no
     * threshold has been reached.
     */
    private fun buildInfoMessage(): String {
        return getString(R.string.statistics_info_dialog_message_part1) +
                (if (hasReachedAnyThreshold()) "" else "\n\n" + getString(R.string.statistics_info_dialog_message_part_grace_period)) +
                "\n\n" + getString(R.string.statistics_info_dialog_message_part2_2)
    }

    /**
     * The grace suffix is added only when an end is stored and the current time is strictly before
     * it. At exactly the end time, showStatisticsDialog still treats the charts as unlocked, but
     * the title omits the suffix.
     */
    private fun buildTitle(): String {
        val userPointsMonth = AppSettings.getInstance().preferences.getInt(PreferenceKey.USER_MONTH_POINTS.name, 0)
        val userPointsYear = AppSettings.getInstance().preferences.getInt(PreferenceKey.USER_YEAR_POINTS.name, 0)

        var graceTitle = ""
        val gracePeriodEnd = AppSettings.getInstance().preferences
            .getLong(PreferenceKey.STATISTICS_GRACE_PERIOD_ENDS.name, UNSET_GRACE_PERIOD)
        if (gracePeriodEnd != UNSET_GRACE_PERIOD) {
            try {
                val currentTime = Calendar.getInstance().timeInMillis
                if (currentTime < gracePeriodEnd) {
                    // If formatting fails, the exception is swallowed and the title simply has no
                    // grace suffix.
                    graceTitle = "  " + String.format(getString(R.string.statistics_fragment_title_part3), DateFormatter.formatDate(gracePeriodEnd))
                }
            } catch (e: Exception) {
            }
        }

        return getString(R.string.statistics_fragment_title_part1) + "\n\n" +
                String.format(getString(R.string.statistics_fragment_title_part2), userPointsMonth, userPointsYear) +
                graceTitle
    }

    /**
     * Compares month points with the smallest minValue over all types, and year points with the
     * smallest maxValue. Example: minValues 5 and 20, maxValues 50 and 200; month 6 → true. Elvis
     * binds tighter than >=, so each minimum falls back to 0 when there are no types.
     */
    private fun hasReachedAnyThreshold(): Boolean {
        val userPointsMonth = AppSettings.getInstance().preferences.getInt(PreferenceKey.USER_MONTH_POINTS.name, 0)
        val userPointsYear = AppSettings.getInstance().preferences.getInt(PreferenceKey.USER_YEAR_POINTS.name, 0)

        return userPointsMonth >= StatisticsCharts.StatisticsType.values().map { it.minValue }.minOrNull() ?: 0 ||
                userPointsYear >= StatisticsCharts.StatisticsType.values().map { it.maxValue }.minOrNull() ?: 0
    }

    companion object {
        /**
         * This sentinel marks "never set"; every real epoch time in milliseconds is greater than
         * it.
         */
        val UNSET_GRACE_PERIOD: Long = Long.MIN_VALUE
    }
}
