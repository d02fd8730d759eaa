/*
 * Exposes StatisticsCharts.queryBluRay3DCount as a no-argument function returning its string list.
 */
package statistics

object BluRay3DCountLabels : () -> ArrayList<String> {
    override fun invoke(): ArrayList<String> = StatisticsCharts.queryBluRay3DCount()
}
