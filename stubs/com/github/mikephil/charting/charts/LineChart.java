// Stand-in for the chart library's line chart (a renderer, not served): it keeps its data and
// draws the points as a plain line scaled to the view.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        setData(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        LineDataSet set = data == null ? null : data.getDataSetByIndex(0);
        // With no data this stub draws nothing, where MPAndroidChart writes its no-data text
        // instead. A single point also draws nothing here.
        if (set == null || set.getEntryCount() < 2) return;
        float maxX = set.getEntryForIndex(set.getEntryCount() - 1).getX(), maxY = 1;
        for (int i = 0; i < set.getEntryCount(); i++) {
            maxY = Math.max(maxY, set.getEntryForIndex(i).getY());
        }
        paint.setColor(set.getColor());
        float w = getWidth(), h = getHeight();
        for (int i = 1; i < set.getEntryCount(); i++) {
            float x0 = set.getEntryForIndex(i - 1).getX(), y0 = set.getEntryForIndex(i - 1).getY();
            float x1 = set.getEntryForIndex(i).getX(), y1 = set.getEntryForIndex(i).getY();
            canvas.drawLine(w * x0 / maxX, h - h * y0 / maxY, w * x1 / maxX, h - h * y1 / maxY, paint);
        }
    }
}
