/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A small replacement written for this app: only the members the statistics screen calls, with the
 * library's real names and signatures, drawing plain pie and line charts.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

/** The data of a line chart: one data set per line. */
public class LineData extends ChartData<ILineDataSet> {
    public LineData(List<ILineDataSet> dataSets) {
        super(dataSets);
    }
}
