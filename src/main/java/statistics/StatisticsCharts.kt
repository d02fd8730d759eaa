/*
 * Draws the statistics charts for a movie collection from its database. Each StatisticsType entry
 * bundles string resources, a chart mode, an optional text supplier and renderer functions that
 * point back into this object. Every renderer runs SQL through MovieDatabase.runQuery, turns the
 * rows into MPAndroidChart entries, assigns chart.data, applies shared styling and calls
 * invalidate. Pie renderers pass through queryPieEntries and then buildPieData, while line
 * renderers build month-bucketed LineData. The object keeps no state between calls, so renderers
 * may run in any order and each call queries the database again.
 */
package statistics

import android.content.Context
import android.graphics.Color
import app.core.AppSettings
import app.core.LocalizedStrings
import app.database.MovieDatabase
import app.database.SearchRequest
import app.model.MediaFormat
import app.util.ThemeUtils
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import dk.alvelor.mymovies3forandroidfree.R
import java.util.TreeMap

/**
 * The enum entries reference these functions as callable references, so changing a renderer's
 * (Context, PieChart) or (Context, LineChart) signature, or a supplier's () -> ArrayList<String>
 * signature, breaks the enum.
 */
object StatisticsCharts {

    /**
     * Says which chart views a type fills. In StatisticsType the mode always matches which
     * renderer is non-null: a pie renderer only, both renderers, or a line renderer only.
     */
    enum class ChartMode {
        ONLY_PIE_CHART,
        PIE_CHART_AND_LINE_CHART,
        ONLY_LINE_CHART
    }

    /**
     * Each entry pairs title, subtitle and bottom-text resource ids with its data functions. Where
     * dataSupplier is set, it computes display strings on demand: a single count, or a summary
     * plus a count. In every entry pieRenderer is non-null exactly when chartMode includes a pie
     * chart, and lineRenderer exactly when it includes a line chart. Keep that pairing when adding
     * an entry.
     */
    enum class StatisticsType(
        val titleRes: Int,
        val subtitleRes: Int,
        val dataSupplier: (() -> ArrayList<String>)?,
        val bottomDescriptionRes: Int,
        val minValue: Int,
        val maxValue: Int,
        val chartMode: ChartMode,
        val pieRenderer: ((Context, PieChart) -> Unit)?,
        val lineRenderer: ((Context, LineChart) -> Unit)?
    ) {
        /**
         * The pie comes from showItemTypes, which counts disc titles, movies and series by their
         * kind.
         */
        MediaFormats(
            titleRes = R.string.media_formats,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.statistics_bottom_description_media_formats,
            minValue = 0,
            maxValue = 0,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showItemTypes,
            lineRenderer = null
        ),
        /**
         * Gets the disc-type pie from showMediaFormats and the cumulative per-format lines from
         * showDiscFormatLines; the supplier returns the count of 3D Blu-ray discs.
         */
        DiscFormats(
            titleRes = R.string.disc_formats,
            subtitleRes = R.string.statistics_top_subtitle_disc_formats,
            dataSupplier = StatisticsCharts::queryBluRay3DCount,
            bottomDescriptionRes = R.string.empty_string,
            minValue = 0,
            maxValue = 0,
            chartMode = ChartMode.PIE_CHART_AND_LINE_CHART,
            pieRenderer = StatisticsCharts::showMediaFormats,
            lineRenderer = StatisticsCharts::showDiscFormatLines
        ),
        MediaTypes(
            titleRes = R.string.media_types,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.statistics_bottom_description_media_types,
            minValue = 25,
            maxValue = 250,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showMediaTypes,
            lineRenderer = null
        ),
        Genres(
            titleRes = R.string.details_genres,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.statistics_bottom_description_genres,
            minValue = 25,
            maxValue = 250,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showGenres,
            lineRenderer = null
        ),
        Categories(
            titleRes = R.string.categories,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.empty_string,
            minValue = 25,
            maxValue = 250,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showCategories,
            lineRenderer = null
        ),
        /**
         * The supplier returns the number of items never watched, and the pie covers only watched
         * items by the year of their latest viewing.
         */
        LastWatchedYears(
            titleRes = R.string.last_watched_years,
            subtitleRes = R.string.statistics_top_subtitle_last_watched_years,
            dataSupplier = StatisticsCharts::queryUnwatchedCount,
            bottomDescriptionRes = R.string.statistics_bottom_description_last_watched_years,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showLastWatchedYears,
            lineRenderer = null
        ),
        /**
         * The only line-only entry, so it has no pie renderer.
         */
        WatchHours(
            titleRes = R.string.watch_hours,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.statistics_bottom_description_watch_hours,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_LINE_CHART,
            pieRenderer = null,
            lineRenderer = StatisticsCharts::showWatchHours
        ),
        /**
         * The supplier returns the per-currency purchase total and the count of priced items;
         * showPurchasePrices leaves the chart without data when nothing has a price.
         */
        PurchasePrices(
            titleRes = R.string.purchase_prices,
            subtitleRes = R.string.statistics_top_subtitle_purchase_price,
            dataSupplier = StatisticsCharts::queryPurchaseSummary,
            bottomDescriptionRes = R.string.statistics_bottom_description_purchase_prices,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showPurchasePrices,
            lineRenderer = null
        ),
        PurchasePlaces(
            titleRes = R.string.purchase_places,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.empty_string,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showPurchasePlaces,
            lineRenderer = null
        ),
        PurchaseYears(
            titleRes = R.string.purchase_years,
            subtitleRes = R.string.statistics_bottom_description_purchase_years,
            dataSupplier = null,
            bottomDescriptionRes = R.string.empty_string,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showPurchaseYears,
            lineRenderer = null
        ),
        /**
         * The supplier returns per-currency value totals and the number of items that have no
         * value price.
         */
        Values(
            titleRes = R.string.values,
            subtitleRes = R.string.statistics_top_subtitle_values,
            dataSupplier = StatisticsCharts::queryValueSummary,
            bottomDescriptionRes = R.string.statistics_bottom_description_values,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showValues,
            lineRenderer = null
        ),
        /**
         * Renders through bindConditionsChart, which counts conditions of disc titles and
         * standalone movies.
         */
        Conditions(
            titleRes = R.string.conditions,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.empty_string,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::bindConditionsChart,
            lineRenderer = null
        ),
        Ratings(
            titleRes = R.string.ratings,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.statistics_bottom_description_ratings,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showRatings,
            lineRenderer = null
        ),
        PersonalRatings(
            titleRes = R.string.personal_ratings,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.statistics_bottom_description_personal_ratings,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showPersonalRatings,
            lineRenderer = null
        ),
        DiscTitleCoverTypes(
            titleRes = R.string.disc_cover_types,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.empty_string,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showCoverTypes,
            lineRenderer = null
        ),
        DiscTitleReleaseCountry(
            titleRes = R.string.disc_release_country,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.statistics_bottom_description_disc_release_countries,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showCountries,
            lineRenderer = null
        ),
        ParentalRating(
            titleRes = R.string.parental_ratings,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.statistics_bottom_description_parental_ratings,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showParentalRatings,
            lineRenderer = null
        ),
        RunningTimes(
            titleRes = R.string.running_times,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.statistics_bottom_description_running_times,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showRunningTimes,
            lineRenderer = null
        ),
        ProductionDecades(
            titleRes = R.string.production_decades,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.statistics_bottom_description_production_decades,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showProductionDecades,
            lineRenderer = null
        ),
        ProductionCountries(
            titleRes = R.string.details_production_countries,
            subtitleRes = R.string.empty_string,
            dataSupplier = null,
            bottomDescriptionRes = R.string.empty_string,
            minValue = 50,
            maxValue = 500,
            chartMode = ChartMode.ONLY_PIE_CHART,
            pieRenderer = StatisticsCharts::showProductionCountries,
            lineRenderer = null
        )
    }

    /**
     * Counts condition strings from disc titles and from movie rows with _only_on_disc_item = 0,
     * skipping NULL and empty ones. The union is grouped afterwards, so the same condition text in
     * both tables merges into one slice. LIMIT 6 keeps only the six most common.
     */
    fun bindConditionsChart(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT _condition, COUNT(*)
            FROM (
                SELECT _condition FROM disc_items WHERE IFNULL(_condition, '') <> ''
                UNION ALL
                SELECT _condition FROM movie_items WHERE _only_on_disc_item = 0 AND IFNULL(_condition, '') <> '')
            GROUP BY _condition
            ORDER BY COUNT(*) DESC LIMIT 6
            """.trimIndent()
        )))
        // Data is assigned before styling, and invalidate comes last so the redraw sees both;
        // every pie renderer here uses this order.
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Seventeen fill colors built through ThemeUtils.toColor. PieDataSet picks a slice's color by
     * its index, wrapping around past the end. Queries with a LIMIT return at most ten rows, but
     * showCountries, showMediaTypes and showParentalRatings have none, so they can reuse colors.
     */
    private fun getPaletteColors(): ArrayList<Int> {
        val result = ArrayList<Int>()
        result.add(ThemeUtils.toColor(1.0f, 0.3647059f, 0.6117647f, 0.9254902f))
        result.add(ThemeUtils.toColor(1.0f, 0.84705883f, 0.2f, 0.2901961f))
        result.add(ThemeUtils.toColor(1.0f, 0.627451f, 0.83137256f, 0.40784314f))
        result.add(ThemeUtils.toColor(1.0f, 1.0f, 0.80784315f, 0.32941177f))
        result.add(ThemeUtils.toColor(1.0f, 0.6745098f, 0.57254905f, 0.9254902f))
        result.add(ThemeUtils.toColor(1.0f, 0.9882353f, 0.43137255f, 0.31764707f))
        result.add(ThemeUtils.toColor(1.0f, 0.8f, 0.81960785f, 0.8509804f))
        result.add(ThemeUtils.toColor(1.0f, 0.9254902f, 0.5294118f, 0.7529412f))
        result.add(ThemeUtils.toColor(1.0f, 0.23529412f, 0.23137255f, 0.23921569f))
        result.add(ThemeUtils.toColor(1.0f, 0.30980393f, 0.75686276f, 0.9137255f))
        result.add(ThemeUtils.toColor(1.0f, 0.627451f, 0.80784315f, 0.79607844f))
        result.add(ThemeUtils.toColor(1.0f, 0.92941177f, 0.33333334f, 0.39607844f))
        result.add(ThemeUtils.toColor(1.0f, 0.9098039f, 0.80784315f, 0.3019608f))
        result.add(ThemeUtils.toColor(1.0f, 0.28235295f, 0.8117647f, 0.6784314f))
        result.add(ThemeUtils.toColor(1.0f, 0.5019608f, 0.40392157f, 0.7176471f))
        result.add(ThemeUtils.toColor(1.0f, 0.9607843f, 0.96862745f, 0.98039216f))
        result.add(ThemeUtils.toColor(1.0f, 0.39607844f, 0.42745098f, 0.47058824f))
        return result
    }

    /**
     * Gives every line the same look: a smoothed horizontal Bezier curve with no value text,
     * circles or tap highlight. The fill color is set but fill drawing is off, so it only matters
     * if setDrawFilled is switched on.
     */
    private fun styleLineDataSet(dataSet: LineDataSet) {
        dataSet.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
        dataSet.setDrawValues(false)
        dataSet.setHighlightEnabled(false)
        dataSet.setDrawCircles(false)
        dataSet.setDrawCircleHole(false)
        dataSet.setCircleRadius(1.0f)
        dataSet.lineWidth = 1.0f
        dataSet.setFillColor(Color.argb(127, 204, 204, 204))
        dataSet.setDrawFilled(false)
    }

    /**
     * Applies the common pie look. The entry label size is set twice and the later 0 wins, and
     * setDrawEntryLabels(false) hides slice labels anyway, so category names appear only in the
     * legend. Numbers on the slices come from the value formatter. Taps still highlight a slice,
     * but the selection listener is cleared, so nothing else reacts.
     */
    private fun stylePieChart(context: Context, chart: PieChart) {
        chart.setHoleColor(Color.TRANSPARENT)
        chart.setDrawHoleEnabled(true)
        chart.setEntryLabelTextSize(12.0f)
        chart.description.isEnabled = false
        chart.setTransparentCircleColor(Color.WHITE)
        chart.setTransparentCircleAlpha(110)
        chart.setRotationEnabled(false)
        chart.setDrawCenterText(false)
        chart.setHighlightPerTapEnabled(true)
        chart.setEntryLabelColor(Color.WHITE)
        chart.setEntryLabelTextSize(0.0f)
        chart.setOnChartValueSelectedListener(null)
        chart.setDrawEntryLabels(false)
        // The legend sits horizontally below the chart with word wrap, which lets long lists of
        // labels flow onto several rows. Its text color comes from the current theme attribute.
        val legend = chart.legend
        if (legend != null) {
            legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
            legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
            legend.orientation = Legend.LegendOrientation.HORIZONTAL
            legend.setDrawInside(false)
            legend.xEntrySpace = 7.0f
            legend.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            legend.textSize = 16.0f
            legend.form = Legend.LegendForm.CIRCLE
            legend.isWordWrapEnabled = true
        }
    }

    /**
     * Turns raw entries into styled PieData. All values are summed first, because each slice's
     * share and the formatter need the total. For example, values 5 and 195 give a total of 200.
     * The 5 is 2.5%, at or under the 3% threshold, so its label becomes "Name (5)", while 195
     * keeps its plain label. An empty list skips both loops and yields an empty data set.
     */
    private fun buildPieData(entries: ArrayList<PieEntry>): PieData {
        var total = 0.0f
        for (entry in entries) total += entry.value
        for (entry in entries) {
            // small slices also show their absolute count
            val percentage = entry.value * 100.0f / total
            if (percentage <= 3) entry.setLabel(entry.label + " (" + entry.value.toInt() + ")")
            else entry.setLabel(entry.label.toString())
        }
        val dataSet = PieDataSet(entries, "")
        dataSet.setColors(getPaletteColors())
        // The value text list has the same seventeen slots as the palette, so the number drawn on
        // a slice uses the text color at the same index as its fill color.
        dataSet.setValueTextColors(getPieColors())
        dataSet.sliceSpace = 1.0f
        dataSet.notifyDataSetChanged()
        dataSet.selectionShift = 8.0f
        val pieData = PieData(dataSet)
        pieData.setValueTextSize(16.0f)
        // The formatter gets the same total and the same threshold of 3 used for the labels, so it
        // works out each slice's share on the same basis.
        pieData.setValueFormatter(PieValueFormatter(total, 3))
        return pieData
    }

    /**
     * Reads column 0 as the slice label and column 1 as its count, in query order, so each query's
     * ORDER BY decides slice order and therefore colors. A null cursor or zero rows gives an empty
     * list, which the callers turn into an empty chart.
     */
    private fun queryPieEntries(request: SearchRequest): ArrayList<PieEntry> {
        val pairs = ArrayList<Pair<String, Int>>()
        val cursor = MovieDatabase.runQuery(request)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val value = cursor.getInt(1)
                val label = cursor.getString(0)
                pairs.add(Pair(label, value))
            }
            cursor.close()
        }
        if (pairs.size == 0) return ArrayList()
        val entries = ArrayList<PieEntry>()
        for (pair in pairs) {
            entries.add(PieEntry(pair.second.toFloat(), pair.first))
        }
        return entries
    }

    /**
     * Text colors for the numbers drawn on slices; entry i applies to the slice filled with
     * palette color i.
     */
    private fun getPieColors(): ArrayList<Int> {
        val result = ArrayList<Int>()
        result.add(Color.DKGRAY)
        result.add(Color.LTGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.LTGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.LTGRAY)
        result.add(Color.DKGRAY)
        result.add(Color.LTGRAY)
        return result
    }

    /**
     * Axis styling for the disc-format lines. The bottom axis shows dates through
     * DateAxisFormatter with about five labels, the right axis is off, and the legend is hidden,
     * so the lines differ only by color. styleMonthlyLineChart differs in its formatter and in
     * showing a legend.
     */
    private fun styleLineChart(context: Context, chart: LineChart) {
        chart.description.isEnabled = false
        chart.setTouchEnabled(true)
        chart.xAxis.enableGridDashedLine(3.0f, 3.0f, 0.0f)
        chart.xAxis.setGridColor(Color.argb(127, 204, 204, 204))
        chart.xAxis.textColor = Color.GRAY
        chart.xAxis.textSize = 12.0f
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.setValueFormatter(DateAxisFormatter(chart))
        chart.xAxis.setLabelCount(5, false)
        chart.axisRight.isEnabled = false
        chart.axisLeft.enableGridDashedLine(3.0f, 3.0f, 0.0f)
        chart.axisLeft.setGridColor(Color.argb(127, 204, 204, 204))
        chart.axisLeft.textColor = Color.GRAY
        chart.axisLeft.textSize = 12.0f
        chart.legend.isEnabled = false
    }

    /**
     * Builds one cumulative line per disc format. The query puts discs into buckets by the last
     * day of the month of their purchase date, or of their added date when there is no purchase
     * date. For each bucket it counts, per format, all discs dated on or before that day. The
     * values are running totals: 3 DVDs in one month and 2 in the next give points of 3 and 5.
     */
    private fun loadDiscFormatLines(): LineData {
        // Each TreeMap keeps a format's points sorted by x, which the line chart needs. The outer
        // HashMap decides the order of the data sets by hash order, not by the order of these
        // puts.
        val allLines = HashMap<MediaFormat, TreeMap<Float, Int>>()
        allLines[MediaFormat.DVD] = TreeMap()
        allLines[MediaFormat.BLU_RAY] = TreeMap()
        allLines[MediaFormat.HD_DVD] = TreeMap()
        allLines[MediaFormat._4K_ULTRA_HD] = TreeMap()
        allLines[MediaFormat.LASER_DISC] = TreeMap()
        // date(..., 'start of month', '+1 month', '-1 day') maps any moment to the last day of its
        // month. strftime('%s') turns that day back into seconds, and * 1000 gives milliseconds
        // for x. Stored dates are divided by 1000 first because unixepoch expects seconds. Formats
        // are matched by disc_item_types name, so each name here must match a row there; an
        // unmatched name makes its column 0.
        val request = SearchRequest(
            """
            SELECT
            strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) * 1000,
            (SELECT COUNT(*) FROM disc_items DI2 WHERE IFNULL(DI2._purchase_date / 1000, DI2._added_date / 1000) <= CAST(strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) As integer) AND disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = 'DVD')) As DVD,
            (SELECT COUNT(*) FROM disc_items DI2 WHERE IFNULL(DI2._purchase_date / 1000, DI2._added_date / 1000) <= CAST(strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) As integer) AND disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = 'HD DVD')) As HDDVD,
            (SELECT COUNT(*) FROM disc_items DI2 WHERE IFNULL(DI2._purchase_date / 1000, DI2._added_date / 1000) <= CAST(strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) As integer) AND disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = 'Blu-ray')) As Bluray,
            (SELECT COUNT(*) FROM disc_items DI2 WHERE IFNULL(DI2._purchase_date / 1000, DI2._added_date / 1000) <= CAST(strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) As integer) AND disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = '4K Ultra HD')) As UltraHD,
            (SELECT COUNT(*) FROM disc_items DI2 WHERE IFNULL(DI2._purchase_date / 1000, DI2._added_date / 1000) <= CAST(strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) As integer) AND disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = 'LaserDisc')) As LaserDisc 
            FROM disc_items DI1 GROUP BY date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000),'unixepoch','start of month','+1 month','-1 day') ORDER BY date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000),'unixepoch','start of month','+1 month','-1 day')
            """.trimIndent()
        )
        val cursor = MovieDatabase.runQuery(request)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The reads follow the SELECT column order: DVD, HD DVD, Blu-ray, 4K Ultra HD,
                // LaserDisc. That differs from the order in which the map keys were created.
                val timestamp = cursor.getLong(0)
                val dvd = cursor.getInt(1)
                val hdDvd = cursor.getInt(2)
                val blueray = cursor.getInt(3)
                val ultraHd = cursor.getInt(4)
                val laserDisc = cursor.getInt(5)
                allLines[MediaFormat.DVD]?.put(timestamp.toFloat(), dvd)
                allLines[MediaFormat.HD_DVD]?.put(timestamp.toFloat(), hdDvd)
                allLines[MediaFormat.BLU_RAY]?.put(timestamp.toFloat(), blueray)
                allLines[MediaFormat._4K_ULTRA_HD]?.put(timestamp.toFloat(), ultraHd)
                allLines[MediaFormat.LASER_DISC]?.put(timestamp.toFloat(), laserDisc)
            }
            cursor.close()
        }
        val dataSets = ArrayList<ILineDataSet>()
        // Each format's points are copied, already in ascending x order, into Entry objects for
        // its own LineDataSet, labelled with the format's label.
        for ((key, mappings) in allLines) {
            val entries = ArrayList<Entry>()
            for ((key2, value2) in mappings) {
                entries.add(Entry(key2, value2.toFloat()))
            }
            val dataSet = LineDataSet(entries, key.label)
            // the HD DVD line is only drawn when the collection ends with HD DVD discs in it
            if (key == MediaFormat.HD_DVD) {
                // mappings.values.last() is the running total for the latest month. The other four
                // formats are always added, even when every point is 0.
                if (mappings.size > 0 && mappings.values.last() > 0) {
                } else {
                    continue
                }
            }
            val color: Int
            // The else branch only completes the when over MediaFormat; the map never holds any
            // other key.
            when (key) {
                MediaFormat.DVD -> color = ThemeUtils.toColor(1.0f, 0.7f, 0.7f, 0.7f)
                MediaFormat.BLU_RAY -> color = ThemeUtils.toColor(1.0f, 0.0f, 0.443f, 0.737f)
                MediaFormat.HD_DVD -> color = ThemeUtils.toColor(1.0f, 0.588f, 0.047f, 0.047f)
                MediaFormat._4K_ULTRA_HD -> color = ThemeUtils.toColor(1.0f, 0.0f, 0.0f, 0.0f)
                MediaFormat.LASER_DISC -> color = ThemeUtils.toColor(1.0f, 0.0f, 0.0f, 0.0f)
                else -> color = Color.BLACK
            }
            dataSet.color = color
            styleLineDataSet(dataSet)
            dataSets.add(dataSet)
        }
        return LineData(dataSets)
    }

    /**
     * Pie data for showMediaFormats. The HD DVD slice is matched by the exact label "HD DVD" and
     * dropped when its count is 0; every other slice is kept, even at 0. The flag removedHDDVD is
     * set when that slice is kept, and it decides whether an extra color goes into both color
     * lists. Labels follow the same 3% rule as buildPieData, so another format with 0 discs gets
     * 0% and a label like "Name (0)".
     */
    private fun buildDiscFormatPieData(entries: ArrayList<PieEntry>): PieData {
        var removedHDDVD = false
        val filtered = ArrayList<PieEntry>()
        // HD DVD is only kept when there are HD DVD discs
        for (entry in entries) {
            if (entry.label == "HD DVD") {
                if (entry.value > 0.0f) {
                    removedHDDVD = true
                    filtered.add(entry)
                }
            } else {
                filtered.add(entry)
            }
        }
        var total = 0.0f
        for (entry in filtered) total += entry.value
        for (entry in filtered) {
            val percentage = entry.value * 100.0f / total
            if (percentage <= 3) entry.setLabel(entry.label + " (" + entry.value.toInt() + ")")
            else entry.setLabel(entry.label.toString())
        }
        val dataSet = PieDataSet(filtered, "")
        // Colors are applied by slice position and wrap past the end, so they line up with formats
        // only through the order in which showMediaFormats returns rows. The conditional third
        // slot exists only when the HD DVD slice is kept.
        val paletteColors = ArrayList<Int>()
        paletteColors.add(ThemeUtils.toColor(1.0f, 0.0f, 0.0f, 0.0f))
        paletteColors.add(ThemeUtils.toColor(1.0f, 0.0f, 0.443f, 0.737f))
        if (removedHDDVD) paletteColors.add(ThemeUtils.toColor(1.0f, 0.558f, 0.047f, 0.047f))
        paletteColors.add(ThemeUtils.toColor(1.0f, 0.7f, 0.7f, 0.7f))
        dataSet.setColors(paletteColors)
        val pieColors = ArrayList<Int>()
        pieColors.add(Color.WHITE)
        pieColors.add(Color.WHITE)
        if (removedHDDVD) pieColors.add(Color.WHITE)
        pieColors.add(Color.BLACK)
        dataSet.setValueTextColors(pieColors)
        dataSet.sliceSpace = 1.0f
        dataSet.notifyDataSetChanged()
        dataSet.selectionShift = 8.0f
        val pieData = PieData(dataSet)
        pieData.setValueTextSize(16.0f)
        // The formatter gets the total of the filtered slices, so a dropped zero slice does not
        // change any share.
        pieData.setValueFormatter(SecondaryPieValueFormatter(total, 3))
        return pieData
    }

    /**
     * Counts Blu-ray discs with is3D = 1 and returns the count as the only string in the list. A
     * null cursor or no row gives "0".
     */
    fun queryBluRay3DCount(): ArrayList<String> {
        val request = SearchRequest(
            """
            SELECT COUNT(*) 
            FROM disc_items 
            WHERE disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = 'Blu-ray') AND is3D = 1
            """.trimIndent()
        )
        val cursor = MovieDatabase.runQuery(request)
        val count = if (cursor == null) 0 else if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor?.close()
        return arrayListOf(count.toString())
    }

    /**
     * Assigns the cumulative per-format lines, styles the axes, then redraws.
     */
    fun showDiscFormatLines(context: Context, chart: LineChart) {
        chart.data = loadDiscFormatLines()
        styleLineChart(context, chart)
        chart.invalidate()
    }

    /**
     * Returns one row for every disc_item_types entry, ordered by its sort column, with a
     * correlated count of discs of that type. Types with no discs still give a row with count 0,
     * which buildDiscFormatPieData keeps or drops.
     */
    fun showMediaFormats(context: Context, chart: PieChart) {
        chart.data = buildDiscFormatPieData(queryPieEntries(SearchRequest(
            """
            SELECT name, intCount
            FROM (
                SELECT name, (SELECT COUNT(*) FROM disc_items
                WHERE disc_item_type_id = disc_item_types.ROWID) As intCount, sort
                FROM disc_item_types
            )
            ORDER BY sort
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Counts only disc titles, by non-NULL cover type, and keeps the six most common.
     */
    fun showCoverTypes(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT cover_type, COUNT(*) FROM disc_items
                WHERE cover_type IS NOT NULL
                GROUP BY cover_type
                ORDER BY COUNT(*) DESC
                LIMIT 6
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Counts disc titles by release country name with no LIMIT, so every country gets a slice.
     * Discs whose country_id matches no country all fall into one group whose name is NULL.
     */
    fun showCountries(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT (SELECT name FROM countries WHERE ROWID = country_id), COUNT(*) FROM disc_items
            GROUP BY (SELECT name FROM countries WHERE ROWID = country_id)
            ORDER BY COUNT(*) DESC
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Counts genre links from disc titles and from movies and series with _only_on_disc_item = 0,
     * and keeps the ten most frequent. UNION ALL keeps duplicates, so a genre linked to both a
     * disc and a movie counts twice. Grouping is by genre_id, and the name is looked up once per
     * group.
     */
    fun showGenres(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT (SELECT name FROM genres WHERE ROWID = genre_id), COUNT(*)
            FROM (
                SELECT genre_id FROM items_genres WHERE disc_item_id IN (SELECT ROWID FROM disc_items)
                UNION ALL
                SELECT genre_id FROM items_genres
                WHERE movie_item_id IN (SELECT ROWID FROM movie_items WHERE _only_on_disc_item = 0)
                UNION ALL
                SELECT genre_id FROM items_genres
                WHERE serie_item_id IN (SELECT ROWID FROM serie_items WHERE _only_on_disc_item = 0)
            )
            GROUP BY genre_id
            ORDER BY COUNT(*) DESC
            LIMIT 10
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Counts collection items with no watched event: discs and standalone movies with no matching
     * row, and standalone series with no watched episode. The correlated subquery returns NULL
     * when no event exists, and WHERE date IS NULL counts those rows. The result is a one-element
     * string list, and "0" when the cursor is null or empty.
     */
    fun queryUnwatchedCount(): ArrayList<String> {
        val request = SearchRequest(
            """
            SELECT COUNT(*)
            FROM (
                SELECT (SELECT date FROM watched_events WHERE disc_item_id = disc_items.ROWID) As date FROM disc_items
                UNION ALL
                SELECT (SELECT date FROM watched_events WHERE movie_item_id = movie_items.ROWID) As date FROM movie_items WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT (SELECT date FROM watched_events WHERE episode_item_id IN (SELECT ROWID FROM episode_items WHERE serie_item_id = serie_items.ROWID) ORDER BY date DESC LIMIT 1) FROM serie_items WHERE _only_on_disc_item = 0
            )
            WHERE date IS NULL
            """.trimIndent()
        )
        val cursor = MovieDatabase.runQuery(request)
        val count = if (cursor == null) 0 else if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor?.close()
        return arrayListOf(count.toString())
    }

    /**
     * Takes each item's latest watched date, turns the milliseconds into a year string and counts
     * items per year. ORDER BY year DESC with LIMIT 6 keeps the six latest years, not the six
     * largest groups. Unwatched items are left out here; queryUnwatchedCount reports them.
     */
    fun showLastWatchedYears(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT strftime('%Y',date(date / 1000, 'unixepoch')), COUNT(*)
            FROM (
                SELECT (SELECT date FROM watched_events WHERE disc_item_id = disc_items.ROWID ORDER BY date DESC LIMIT 1) As date FROM disc_items
                UNION ALL
                SELECT (SELECT date FROM watched_events WHERE movie_item_id = movie_items.ROWID ORDER BY date DESC LIMIT 1) As date FROM movie_items
                WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT (SELECT date FROM watched_events WHERE episode_item_id IN (SELECT ROWID FROM episode_items WHERE serie_item_id = serie_items.ROWID) ORDER BY date DESC LIMIT 1) FROM serie_items WHERE _only_on_disc_item = 0
            )
            WHERE date IS NOT NULL
            GROUP BY strftime('%Y',date(date / 1000, 'unixepoch'))
            ORDER BY strftime('%Y',date(date / 1000, 'unixepoch')) DESC
            LIMIT 6
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Counts each disc as "Disc Title", each movie by _type (or "Movie" when it is empty) and each
     * series by _type (or "TV Series"), then keeps the six largest groups. A movie and a series
     * with the same _type text merge into one slice.
     */
    fun showItemTypes(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT type, COUNT(*)
            FROM (
                SELECT 'Disc Title' AS type FROM disc_items
                UNION ALL
                SELECT (CASE WHEN _type IS NULL OR _type='' THEN 'Movie' ELSE _type END) AS type FROM movie_items WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT (CASE WHEN _type IS NULL OR _type='' THEN 'TV Series' ELSE _type END) AS type FROM serie_items WHERE _only_on_disc_item = 0
            )
            GROUP BY type 
            ORDER BY COUNT(*) 
            DESC LIMIT 6
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Counts the media_type of each disc, plus a fixed "Movie" or "TV Serie" for each standalone
     * movie or series. NULL and empty types are filtered out, and with no LIMIT every type gets a
     * slice.
     */
    fun showMediaTypes(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT media_type, COUNT(media_type)
            FROM (
                SELECT media_type FROM disc_items
                UNION ALL
                SELECT 'Movie' As media_type FROM movie_items WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT 'TV Serie' As media_type FROM serie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(media_type, '') <> ''
            GROUP BY media_type ORDER BY COUNT(media_type) DESC
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Groups disc ratings and the country ratings of standalone movies and series by their raw
     * value. A NULL fails the > -1 test and is dropped along with -1.
     */
    fun showParentalRatings(context: Context, chart: PieChart) {
        val entries = queryPieEntries(SearchRequest(
            """
            SELECT parental_rating, COUNT(*)
            FROM (
                SELECT parental_rating FROM disc_items
                UNION ALL
                SELECT country_parental_rating As parental_rating FROM movie_items WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT country_parental_rating As parental_rating FROM serie_items WHERE _only_on_disc_item = 0
            )
            WHERE parental_rating > -1
            GROUP BY parental_rating ORDER BY COUNT(*) DESC
            """.trimIndent()
        ))
        // The country setting chooses which label set replaces the numbers.
        val country = AppSettings.getInstance().country
        // numeric ratings are replaced by the label of the selected country
        for (entry in entries) {
            val typed = entry.label.toIntOrNull()
            // A label that parses as an integer is looked up by that number in the selected
            // country's rating labels. When there are no labels for that country, the lookup gives
            // null and the slice gets a null label. Labels that are not numbers pass through
            // unchanged.
            val name = if (typed == null) entry.label else LocalizedStrings.otherRatingLabels[country]?.get(typed)
            entry.setLabel(name)
        }
        chart.data = buildPieData(entries)
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Takes personal _rating values above 0 from standalone movies, discs and standalone series.
     * IFNULL maps NULL to -1, so unrated items drop out. The six most common values are labelled
     * with the raw stored number.
     */
    fun showPersonalRatings(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT _rating, COUNT(*) FROM (
                SELECT _rating FROM movie_items WHERE _only_on_disc_item = 0 AND IFNULL(_rating, -1) > 0
                UNION ALL
                SELECT _rating FROM disc_items WHERE IFNULL(_rating, -1) > 0
                UNION ALL
                SELECT _rating FROM serie_items WHERE IFNULL(_rating, -1) > 0 AND _only_on_disc_item = 0
            )
            GROUP BY _rating
            ORDER BY COUNT(*) DESC
            LIMIT 6
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Counts rows of production_countries by name directly, six most common; unlike the union
     * queries, it does not filter by _only_on_disc_item.
     */
    fun showProductionCountries(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            "SELECT name, COUNT(*) FROM production_countries GROUP BY name ORDER BY COUNT(*) DESC LIMIT 6"
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * With integer years, integer division floors a year to its decade: 1987 / 10 = 198, and * 10
     * gives 1980, cast to text as the label. Only standalone movies and discs are included, and
     * NULL years are dropped.
     */
    fun showProductionDecades(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT CAST((production_year / 10) * 10 As text), COUNT(*)
            FROM (
                SELECT production_year FROM movie_items WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT production_year FROM disc_items
            )
            WHERE production_year IS NOT NULL
            GROUP BY (production_year / 10)
            ORDER BY COUNT(*) DESC
            LIMIT 6
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Merges purchase places of discs and standalone movies by exact text, skipping NULL and empty
     * values, and keeps the six most common.
     */
    fun showPurchasePlaces(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT _purchase_place, COUNT(*)
            FROM (
                SELECT _purchase_place FROM disc_items WHERE IFNULL(_purchase_place, '') <> ''
                UNION ALL
                SELECT _purchase_place FROM movie_items WHERE _only_on_disc_item = 0 AND IFNULL(_purchase_place, '') <> ''
            )
            GROUP BY _purchase_place
            ORDER BY COUNT(*) DESC
            LIMIT 6
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Returns a per-currency total string and the count of priced items. Each row of the first
     * query is the rounded sum for one currency followed by its code, largest first, and the rows
     * are joined with "+". So totals of 120 and 45 become "120 <code>+45 <code>". A price counts
     * only when it is not NULL or -1 and has a currency; the count query uses the same filter.
     */
    fun queryPurchaseSummary(): ArrayList<String> {
        var summary = ""
        val cursor1 = MovieDatabase.runQuery(SearchRequest(
            """
            SELECT CAST(ROUND(SUM(_purchase_price), 0) As integer) || ' ' || _purchase_curr
            FROM (
                SELECT _purchase_price, _purchase_curr FROM disc_items
                UNION ALL
                SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
            GROUP BY _purchase_curr
            ORDER BY SUM(_purchase_price) DESC
            """.trimIndent()
        ))
        if (cursor1 != null) {
            while (cursor1.moveToNext()) {
                val value = cursor1.getString(0)
                // The empty string means nothing has been appended yet, so the first value gets no
                // leading "+"; with no rows at all, the summary falls back to "0".
                if (summary == "") summary = value
                else summary += "+$value"
            }
            cursor1.close()
        }
        if (summary == "") summary = "0"
        val cursor2 = MovieDatabase.runQuery(SearchRequest(
            """
            SELECT COUNT(*)
            FROM (
                SELECT _purchase_price, _purchase_curr FROM disc_items
                UNION ALL
                SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
            """.trimIndent()
        ))
        val count = if (cursor2 == null) 0 else if (cursor2.moveToFirst()) cursor2.getInt(0) else 0
        cursor2?.close()
        return arrayListOf(summary, count.toString())
    }

    /**
     * Picks a bucket width from the average price, then counts items per rounded price and
     * currency, keeping the ten largest buckets. The sum adds amounts of all currencies together.
     * When no item has a price, count is 0 and the chart is left untouched: no data is assigned
     * and it is not redrawn.
     */
    fun showPurchasePrices(context: Context, chart: PieChart) {
        val cursor1 = MovieDatabase.runQuery(SearchRequest(
            """
            SELECT SUM(_purchase_price)
            FROM (
                SELECT _purchase_price, _purchase_curr FROM disc_items
                UNION ALL
                SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
            """.trimIndent()
        ))
        val sum = if (cursor1 == null) 0 else if (cursor1.moveToFirst()) cursor1.getInt(0) else 0
        cursor1?.close()
        val cursor2 = MovieDatabase.runQuery(SearchRequest(
            """
            SELECT COUNT(*)
            FROM (
                SELECT _purchase_price, _purchase_curr FROM disc_items
                UNION ALL
                SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
            """.trimIndent()
        ))
        var count = 0
        if (cursor2 != null) {
            if (cursor2.moveToFirst()) count = cursor2.getInt(0)
            cursor2.close()
        }
        // sum / count is integer division. For example, 1200 over 20 items gives 60, which is
        // above 50, so steps of 10 are used; 600 over 20 gives 30, so steps of 5.
        if (count > 0) {
            // an average price above 50 is grouped in steps of 10, otherwise in steps of 5
            if (sum / count > 50) {
                // ROUND(price / 10) * 10 names each bucket: a price of 23.0 gives 2.3, which
                // rounds to 2, then 20, and reads "≈20 <currency>". A price of 4.0 rounds to 0 and
                // reads "<5 <currency>". Grouping also by currency keeps equal amounts in
                // different currencies apart.
                chart.data = buildPieData(queryPieEntries(SearchRequest(
                    """
                    SELECT CASE (ROUND(_purchase_price / 10) * 10) WHEN 0 THEN '<5'  || ' ' || _purchase_curr ELSE '≈' || CAST((ROUND(_purchase_price / 10) * 10) As integer)  || ' ' || _purchase_curr END, COUNT(*)
                    FROM (
                        SELECT _purchase_price, _purchase_curr FROM disc_items
                        UNION ALL
                        SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
                    )
                    WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
                    GROUP BY ROUND(_purchase_price / 10), _purchase_curr
                    ORDER BY COUNT(*) DESC LIMIT 10
                    """.trimIndent()
                )))
                stylePieChart(context, chart)
                chart.invalidate()
            } else {
                // Same query with steps of 5: a price of 23.0 gives 4.6, which rounds to 5 and
                // reads "≈25"; a price of 2.0 gives 0.4, which rounds to 0 and reads "<5".
                chart.data = buildPieData(queryPieEntries(SearchRequest(
                    """
                    SELECT CASE (ROUND(_purchase_price / 5) * 5) WHEN 0 THEN '<5'  || ' ' || _purchase_curr ELSE '≈' || CAST((ROUND(_purchase_price / 5) * 5) As integer)  || ' ' || _purchase_curr END, COUNT(*)
                    FROM (
                        SELECT _purchase_price, _purchase_curr FROM disc_items
                        UNION ALL
                        SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
                    )
                    WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
                    GROUP BY ROUND(_purchase_price / 5), _purchase_curr ORDER BY COUNT(*) DESC
                    LIMIT 10
                    """.trimIndent()
                )))
                stylePieChart(context, chart)
                chart.invalidate()
            }
        }
    }

    /**
     * Converts each purchase date from milliseconds to a year for discs and standalone movies with
     * a date, then keeps the six years with the most purchases.
     */
    fun showPurchaseYears(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT strftime('%Y',date(_purchase_date / 1000, 'unixepoch')), COUNT(*)
            FROM (
                SELECT _purchase_date FROM disc_items WHERE _purchase_date IS NOT NULL
                UNION ALL
                SELECT _purchase_date FROM movie_items WHERE _only_on_disc_item = 0 AND _purchase_date IS NOT NULL
            )
            GROUP BY strftime('%Y',date(_purchase_date / 1000, 'unixepoch'))
            ORDER BY COUNT(*) DESC
            LIMIT 6
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Takes ratings above 0 from standalone movies, discs and standalone series. Grouping by
     * ROUND(rating) matches the label, and the six most frequent survive.
     */
    fun showRatings(context: Context, chart: PieChart) {
        // The label is the rounded rating as a whole number: 7.6 rounds to 8.0, which gives "8".
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            """
            SELECT CAST(CAST(ROUND(rating) As integer) As text), COUNT(*)
            FROM (
                SELECT rating FROM movie_items WHERE _only_on_disc_item = 0 AND IFNULL(rating, -1) > 0
                UNION ALL
                SELECT rating FROM disc_items WHERE IFNULL(rating, -1) > 0
                UNION ALL
                SELECT rating FROM serie_items WHERE IFNULL(rating, -1) > 0 AND _only_on_disc_item = 0
            )
            GROUP BY ROUND(rating)
            ORDER BY COUNT(*) DESC
            LIMIT 6
            """.trimIndent()
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    fun showRunningTimes(context: Context, chart: PieChart) {
        // Puts running_time in minutes into buckets by integer division. For example, 97 gives 90
        // and the label "90-99", followed by the localized word from
        // LocalizedStrings.remainingMinutes, which Kotlin inserts into the SQL text. Rows with a
        // NULL running_time form one group whose label is NULL.
        chart.data = buildPieData(queryPieEntries(SearchRequest("""
                SELECT CAST(((running_time / 10) * 10) As text) || '-' || CAST((((running_time / 10) * 10) + 9) As text) || ' ${LocalizedStrings.remainingMinutes}', COUNT(*)
                FROM (
                    SELECT running_time FROM disc_items
                    UNION ALL
                    SELECT running_time FROM movie_items WHERE _only_on_disc_item = 0
                    UNION ALL
                    SELECT running_time FROM serie_items WHERE _only_on_disc_item = 0
                )
                GROUP BY (running_time / 10) * 10
                ORDER BY COUNT(*) DESC
                LIMIT 6
            """.trimIndent())
        ))
        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Builds the same per-currency summary as queryPurchaseSummary, but over _value_price and
     * _value_curr. The second element differs: it counts discs and standalone movies whose value
     * price is NULL or -1, that is, items without a value.
     */
    fun queryValueSummary(): ArrayList<String> {
        var summary = ""
        val cursor1 = MovieDatabase.runQuery(SearchRequest(
            """
            SELECT CAST(ROUND(SUM(_value_price), 0) As integer) || ' ' || _value_curr
            FROM (
                SELECT _value_price, _value_curr FROM disc_items
                UNION ALL
                SELECT _value_price, _value_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_value_price, -1) <> -1 AND _value_curr IS NOT NULL
            GROUP BY _value_curr
            ORDER BY SUM(_value_price) DESC
            """.trimIndent()
        ))
        if (cursor1 != null) {
            while (cursor1.moveToNext()) {
                val value = cursor1.getString(0)
                if (summary == "") summary = value
                else summary += "+$value"
            }
            cursor1.close()
        }
        if (summary == "") summary = "0"
        val cursor2 = MovieDatabase.runQuery(SearchRequest(
            """
            SELECT
            (SELECT COUNT(*) FROM disc_items WHERE ifnull(_value_price, -1) = -1)+
            (SELECT COUNT(*) FROM movie_items WHERE _only_on_disc_item = 0 AND ifnull(_value_price, -1) = -1)
            """.trimIndent()
        ))
        val count = if (cursor2 == null) 0 else if (cursor2.moveToFirst()) cursor2.getInt(0) else 0
        cursor2?.close()
        return arrayListOf(summary, count.toString())
    }

    /**
     * Works like showPurchasePrices over value fields. The average decides the step width, and
     * with no valued items the chart gets no data and is not redrawn.
     */
    fun showValues(context: Context, chart: PieChart) {
        val cursor1 = MovieDatabase.runQuery(SearchRequest(
            """
            SELECT SUM(_value_price)
            FROM (
                SELECT _value_price, _value_curr FROM disc_items
                UNION ALL
                SELECT _value_price, _value_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_value_price, -1) <> -1 AND _value_curr IS NOT NULL
            """.trimIndent()
        ))
        val sum = if (cursor1 == null) 0 else if (cursor1.moveToFirst()) cursor1.getInt(0) else 0
        cursor1?.close()
        val cursor2 = MovieDatabase.runQuery(SearchRequest(
            """
            SELECT COUNT(*)
            FROM (
                SELECT _value_price, _value_curr FROM disc_items
                UNION ALL
                SELECT _value_price, _value_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_value_price, -1) <> -1 AND _value_curr IS NOT NULL
            """.trimIndent()
        ))
        var count = 0
        if (cursor2 != null) {
            if (cursor2.moveToFirst()) count = cursor2.getInt(0)
            cursor2.close()
        }
        // For example, a value sum of 2000 over 25 items gives an integer average of 80, so steps
        // of 10 are used.
        if (count > 0) {
            // an average value above 50 is grouped in steps of 10, otherwise in steps of 5
            if (sum / count > 50) {
                // A value of 23.0 lands in "≈20 <currency>" here. A value that rounds to 0 reads
                // "<5 <currency>".
                chart.data = buildPieData(queryPieEntries(SearchRequest(
                    """
                    SELECT CASE (ROUND(_value_price / 10) * 10) WHEN 0 THEN '<5'  || ' ' || _value_curr ELSE '≈' || CAST((ROUND(_value_price / 10) * 10) As integer)  || ' ' || _value_curr END, COUNT(*)
                    FROM (
                        SELECT _value_price, _value_curr FROM disc_items
                        UNION ALL
                        SELECT _value_price, _value_curr FROM movie_items WHERE _only_on_disc_item = 0
                    )
                    WHERE IFNULL(_value_price, -1) <> -1 AND _value_curr IS NOT NULL
                    GROUP BY ROUND(_value_price / 10), _value_curr
                    ORDER BY COUNT(*) DESC LIMIT 10
                    """.trimIndent()
                )))
                stylePieChart(context, chart)
                chart.invalidate()
            } else {
                // With steps of 5, a value of 23.0 rounds to 25.
                chart.data = buildPieData(queryPieEntries(SearchRequest(
                    """
                    SELECT CASE (ROUND(_value_price / 5) * 5) WHEN 0 THEN '<5'  || ' ' || _value_curr ELSE '≈' || CAST((ROUND(_value_price / 5) * 5) As integer)  || ' ' || _value_curr END, COUNT(*)
                    FROM (
                        SELECT _value_price, _value_curr FROM disc_items
                        UNION ALL
                        SELECT _value_price, _value_curr FROM movie_items WHERE _only_on_disc_item = 0
                    )
                    WHERE IFNULL(_value_price, -1) <> -1 AND _value_curr IS NOT NULL
                    GROUP BY ROUND(_value_price / 5), _value_curr ORDER BY COUNT(*) DESC
                    LIMIT 10
                    """.trimIndent()
                )))
                stylePieChart(context, chart)
                chart.invalidate()
            }
        }
    }

    /**
     * Uses the same axis styling as styleLineChart, but the x axis uses SecondaryDateAxisFormatter
     * and the legend is shown below the chart, laid out like the pie legend.
     */
    private fun styleMonthlyLineChart(context: Context, chart: LineChart) {
        chart.description.isEnabled = false
        chart.setTouchEnabled(true)
        chart.xAxis.enableGridDashedLine(3.0f, 3.0f, 0.0f)
        chart.xAxis.setGridColor(Color.argb(127, 204, 204, 204))
        chart.xAxis.textColor = Color.GRAY
        chart.xAxis.textSize = 12.0f
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.setValueFormatter(SecondaryDateAxisFormatter(chart))
        chart.xAxis.setLabelCount(5, false)
        chart.axisRight.isEnabled = false
        chart.axisLeft.enableGridDashedLine(3.0f, 3.0f, 0.0f)
        chart.axisLeft.setGridColor(Color.argb(127, 204, 204, 204))
        chart.axisLeft.textColor = Color.GRAY
        chart.axisLeft.textSize = 12.0f
        val legend = chart.legend
        if (legend != null) {
            legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
            legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
            legend.orientation = Legend.LegendOrientation.HORIZONTAL
            legend.setDrawInside(false)
            legend.xEntrySpace = 7.0f
            legend.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            legend.textSize = 16.0f
            legend.form = Legend.LegendForm.CIRCLE
            legend.isWordWrapEnabled = true
        }
    }

    /**
     * Gives one point per calendar month that has watched events with a non-zero date. For each
     * month, three subqueries sum the running_time of discs, standalone movies and episodes (using
     * the parent series' running_time) that have a watched event with before = 0 in that month.
     * Each sum is divided by 60 on its own, with integer division. For example, discs totalling
     * 150 minutes and movies 90 give 2 + 1 = 3. ROWID IN counts an item watched twice in one month
     * once.
     */
    private fun queryWatchHours(): LineData {
        val entries = ArrayList<Entry>()
        // The month window runs from 'start of month' to the month's last day, both at midnight,
        // and is compared in seconds after the stored milliseconds are divided by 1000.
        val request = SearchRequest(
            """
            SELECT
            WE1.date,
            (
            (SELECT IFNULL(SUM(running_time), 0) / 60 FROM disc_items WHERE ROWID IN (SELECT disc_item_id FROM watched_events WE2 WHERE before = 0 AND  WE2.date / 1000 <= CAST(strftime('%s', date(WE1.date / 1000 , 'unixepoch','start of month','+1 month','-1 day')) As INTEGER) AND WE2.date / 1000 >= CAST(strftime('%s', date(WE1.date / 1000 , 'unixepoch','start of month')) As INTEGER)))
            +
            (SELECT IFNULL(SUM(running_time), 0) / 60 FROM movie_items WHERE _only_on_disc_item = 0 AND ROWID IN (SELECT movie_item_id FROM watched_events WE2 WHERE before = 0 AND WE2.date / 1000 <= CAST(strftime('%s', date(WE1.date / 1000, 'unixepoch','start of month','+1 month','-1 day')) As INTEGER) AND WE2.date / 1000 >= CAST(strftime('%s', date(WE1.date / 1000, 'unixepoch','start of month')) As INTEGER)))
                            +
            (SELECT IFNULL(SUM((SELECT running_time FROM serie_items WHERE ROWID = episode_items.serie_item_id)), 0) / 60 FROM episode_items WHERE ROWID IN (SELECT episode_item_id FROM watched_events WE2 WHERE before = 0 AND WE2.date / 1000 <= CAST(strftime('%s', date(WE1.date / 1000, 'unixepoch','start of month','+1 month','-1 day')) As INTEGER) AND WE2.date / 1000 >= CAST(strftime('%s', date(WE1.date / 1000, 'unixepoch','start of month')) As INTEGER)))
            ) As intWatchedMinutes
            FROM watched_events WE1 WHERE WE1.date <> 0 GROUP BY date(WE1.date / 1000,'unixepoch','start of month','+1 month','-1 day') ORDER BY date(WE1.date / 1000,'unixepoch','start of month','+1 month','-1 day')
            """.trimIndent()
        )
        val cursor = MovieDatabase.runQuery(request)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The x value is the WE1.date that SQLite returns for the month group, in
                // milliseconds. ORDER BY month keeps x ascending, as the line chart expects.
                val timestamp = cursor.getLong(0)
                val minutes = cursor.getInt(1)
                entries.add(Entry(timestamp.toFloat(), minutes.toFloat()))
            }
            cursor.close()
        }
        val dataSets = ArrayList<ILineDataSet>()
        // The label appears in the legend that styleMonthlyLineChart shows; the color comes
        // through ThemeUtils.toColor like the other line colors.
        val dataSet = LineDataSet(entries, "Monthly Watched Hours")
        val color = ThemeUtils.toColor(1.0f, 0.3647059f, 0.6117647f, 0.9254902f)
        dataSet.color = color
        styleLineDataSet(dataSet)
        dataSets.add(dataSet)
        return LineData(dataSets)
    }

    /**
     * Assigns the monthly data, styles the chart, then redraws.
     */
    fun showWatchHours(context: Context, chart: LineChart) {
        chart.data = queryWatchHours()
        styleMonthlyLineChart(context, chart)
        chart.invalidate()
    }

    /**
     * Counts rows of categories by name and keeps the six most common names.
     */
    fun showCategories(context: Context, chart: PieChart) {
        chart.data = buildPieData(queryPieEntries(SearchRequest(
            "SELECT name, COUNT(name) FROM categories GROUP BY name ORDER BY COUNT(name) DESC LIMIT 6"
        )))
        stylePieChart(context, chart)
        chart.invalidate()
    }
}
