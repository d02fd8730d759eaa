package statistics

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.SimpleDateFormat
import java.util.Locale

// Formats axis values as dates, with the year instead of the day once the visible x range exceeds 180 days.
class SecondaryDateAxisFormatter(private val chart: LineChart) : ValueFormatter() {
    /**
     * value is formatted as epoch milliseconds; Locale.US keeps month abbreviations in English
     * whatever the device locale.
     */
    override fun getAxisLabel(value: Float, axis: AxisBase?) =
        (if (chart.visibleXRange > 180f * 24 * 60 * 60 * 1000) SimpleDateFormat("MMM yyyy", Locale.US)
        else SimpleDateFormat("MMM dd", Locale.US)).format(value.toLong())
}
