/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A small replacement written for this app: only the members the statistics screen calls, with the
 * library's real names and signatures, drawing plain pie and line charts.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.ArrayList;
import java.util.List;

/** A line chart: one polyline per data set over an x axis, a left axis and a legend. */
public class LineChart extends Chart<LineData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);

    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public LineChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }

    private List<LineDataSet> lines() {
        List<LineDataSet> result = new ArrayList<>();
        if (mData != null) {
            for (ILineDataSet set : mData.getDataSets()) {
                if (set instanceof LineDataSet && set.getEntryCount() > 0) result.add((LineDataSet) set);
            }
        }
        return result;
    }

    /** The x range the chart shows: from the smallest to the largest x of its lines. */
    public float getVisibleXRange() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : lines()) {
            min = Math.min(min, set.getXMin());
            max = Math.max(max, set.getXMax());
        }
        return max >= min ? Math.abs(max - min) : 0f;
    }

    private String axisText(AxisBase axis, float value) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getAxisLabel(value, axis) : String.valueOf((int) value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<LineDataSet> sets = lines();
        if (drawNoData(canvas, sets.isEmpty())) return;
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0f, yMax = -Float.MAX_VALUE;
        for (LineDataSet set : sets) {
            labels.add(set.getLabel());
            colors.add(set.getColor());
            xMin = Math.min(xMin, set.getXMin()); xMax = Math.max(xMax, set.getXMax());
            yMin = Math.min(yMin, set.getYMin()); yMax = Math.max(yMax, set.getYMax());
        }
        if (xMax <= xMin) xMax = xMin + 1f;
        if (yMax <= yMin) yMax = yMin + 1f;
        // Only the left axis is drawn: axisRight keeps its settings but is never drawn here,
        // whereas the library draws the right axis unless it is disabled.
        float left = axisLeft.isEnabled() ? dp(40f) : dp(8f);
        float right = getWidth() - dp(8f);
        float top = dp(8f);
        float bottom = getHeight() - legendHeight(labels) - (xAxis.isEnabled() ? dp(xAxis.getTextSize() + 8f) : dp(8f));
        Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        grid.setStyle(Paint.Style.STROKE);
        int count = axisLeft.getLabelCount();
        for (int i = 0; i < count && axisLeft.isEnabled(); i++) {
            float v = yMin + (yMax - yMin) * i / (count - 1);
            float y = bottom - (bottom - top) * i / (count - 1);
            grid.setColor(axisLeft.getGridColor());
            grid.setPathEffect(axisLeft.isGridDashedLineEnabled() ? new DashPathEffect(new float[] {dp(axisLeft.getGridDashLength()), dp(axisLeft.getGridDashSpace())}, 0f) : null);
            canvas.drawLine(left, y, right, y, grid);
            mTextPaint.setColor(axisLeft.getTextColor());
            mTextPaint.setTextSize(dp(axisLeft.getTextSize()));
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(axisText(axisLeft, v), left - dp(4f), y, mTextPaint);
        }
        count = xAxis.getLabelCount();
        for (int i = 0; i < count && xAxis.isEnabled(); i++) {
            float v = xMin + (xMax - xMin) * i / (count - 1);
            float x = left + (right - left) * i / (count - 1);
            mTextPaint.setColor(xAxis.getTextColor());
            mTextPaint.setTextSize(dp(xAxis.getTextSize()));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(axisText(xAxis, v), x, bottom + dp(xAxis.getTextSize() + 4f), mTextPaint);
        }
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        // Each line is a bare path: the library's LineDataSet by default also draws a circle and a
        // value text at each entry, and this stub draws neither.
        for (LineDataSet set : sets) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = left + (right - left) * (e.getX() - xMin) / (xMax - xMin);
                float y = bottom - (bottom - top) * (e.getY() - yMin) / (yMax - yMin);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            line.setColor(set.getColor());
            line.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, line);
        }
        drawLegend(canvas, labels, colors);
    }
}
