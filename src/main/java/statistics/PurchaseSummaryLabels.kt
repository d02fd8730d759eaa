/*
 * Exposes StatisticsCharts.queryPurchaseSummary as a no-argument function returning its string
 * list.
 */
package statistics

object PurchaseSummaryLabels : () -> ArrayList<String> {
    override fun invoke() = StatisticsCharts.queryPurchaseSummary()
}
