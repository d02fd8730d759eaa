/*
 * Exposes StatisticsCharts.queryUnwatchedCount as a no-argument function returning its string
 * list.
 */
package statistics

object UnwatchedCountLabels : () -> ArrayList<String> {
    override fun invoke(): ArrayList<String> = StatisticsCharts.queryUnwatchedCount()
}
