/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A small replacement written for this app: only the members the statistics screen calls, with the
 * library's real names and signatures, drawing plain pie and line charts.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import java.util.List;

/** Base of the charts: holds the data, description and legend, and draws the legend rows. */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected boolean mHighlightPerTapEnabled = true;
    protected boolean mTouchEnabled = true;
    protected OnChartValueSelectedListener mSelectionListener;
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected String mNoDataText = "No chart data available.";

    public Chart(Context context) { super(context); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }
    public Chart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public T getData() { return mData; }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public void setHighlightPerTapEnabled(boolean enabled) { mHighlightPerTapEnabled = enabled; }
    public boolean isHighlightPerTapEnabled() { return mHighlightPerTapEnabled; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }
    public void setNoDataText(String text) { mNoDataText = text; }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Draws the "no data" text when there is nothing to show; returns true then. */
    protected boolean drawNoData(Canvas canvas, boolean empty) {
        if (mData != null && !empty) return false;
        mTextPaint.setColor(Color.rgb(247, 189, 51));
        mTextPaint.setTextSize(dp(12f));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
        return true;
    }

    /** Height the legend rows take at the bottom of the view for these labels. */
    protected float legendHeight(List<String> labels) {
        if (!mLegend.isEnabled() || labels.isEmpty()) return 0f;
        return legendRows(labels) * dp(mLegend.getTextSize() + 6f) + dp(4f);
    }

    private int legendRows(List<String> labels) {
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        float x = 0f; int rows = 1; float width = getWidth();
        for (String label : labels) {
            float w = dp(mLegend.getTextSize()) + mTextPaint.measureText(label == null ? "" : label) + dp(mLegend.getXEntrySpace());
            if (x > 0f && x + w > width && mLegend.isWordWrapEnabled()) { rows++; x = 0f; }
            x += w;
        }
        return rows;
    }

    /** Draws one coloured form and label per entry, in rows at the bottom of the view. */
    protected void drawLegend(Canvas canvas, List<String> labels, List<Integer> colors) {
        if (!mLegend.isEnabled() || labels.isEmpty()) return;
        float size = dp(mLegend.getTextSize());
        mTextPaint.setTextSize(size);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(mLegend.getTextColor());
        float rowHeight = size + dp(6f);
        float y = getHeight() - legendHeight(labels) + rowHeight;
        float x = 0f;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i) == null ? "" : labels.get(i);
            float w = size + mTextPaint.measureText(label) + dp(mLegend.getXEntrySpace());
            if (x > 0f && x + w > getWidth() && mLegend.isWordWrapEnabled()) { x = 0f; y += rowHeight; }
            mPaint.setColor(colors.get(i % colors.size()));
            mPaint.setStyle(Paint.Style.FILL);
            if (mLegend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + size / 3f, y - size / 3f, size / 3f, mPaint);
            } else if (mLegend.getForm() != Legend.LegendForm.NONE) {
                canvas.drawRect(x, y - size * 2f / 3f, x + size * 2f / 3f, y, mPaint);
            }
            canvas.drawText(label, x + size, y, mTextPaint);
            x += w;
        }
    }
}
