/*
 * Wraps StatisticsCharts.showWatchHours as a (Context, LineChart) function object; invoking it
 * passes both arguments unchanged through a private helper.
 */
package statistics

import android.content.Context
import com.github.mikephil.charting.charts.LineChart

object WatchHoursChartInit : (Context, LineChart) -> Unit {
    override fun invoke(context: Context, chart: LineChart) = drawLineChart(context, chart)

    private fun drawLineChart(context: Context, lineChart: LineChart) {
        StatisticsCharts.showWatchHours(context, lineChart)
    }
}
