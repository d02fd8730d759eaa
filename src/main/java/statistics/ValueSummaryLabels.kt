/*
 * Exposes StatisticsCharts.queryValueSummary as a no-argument function returning its string list.
 */
package statistics

object ValueSummaryLabels : () -> ArrayList<String> {
    override fun invoke(): ArrayList<String> = StatisticsCharts.queryValueSummary()
}
