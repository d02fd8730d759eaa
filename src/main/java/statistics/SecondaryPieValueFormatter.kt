package statistics

import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter

// Hides the label of a slice whose share of the total is at or below the threshold percentage.
class SecondaryPieValueFormatter(private val total: Float, private val threshold: Int) : ValueFormatter() {
    /**
     * Example: 5 of 200 is 2.5%, hidden at threshold 3.
     */
    override fun getPieLabel(value: Float, pieEntry: PieEntry?) =
        if (value * 100f / total <= threshold) ""
        else pieEntry?.value?.toInt().toString()
}
