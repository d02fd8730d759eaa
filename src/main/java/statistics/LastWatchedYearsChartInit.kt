/*
 * Wraps StatisticsCharts.showLastWatchedYears as a (Context, PieChart) function object; invoking
 * it passes both arguments unchanged through a private helper.
 */
package statistics

import android.content.Context
import com.github.mikephil.charting.charts.PieChart

object LastWatchedYearsChartInit : (Context, PieChart) -> Unit {
    override fun invoke(context: Context, chart: PieChart) = drawPieChart(context, chart)

    private fun drawPieChart(context: Context, pieChart: PieChart) {
        StatisticsCharts.showLastWatchedYears(context, pieChart)
    }
}
