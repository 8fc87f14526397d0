/*
 * Shared chart feeder set up by chaining with(), color() and chart(), which must have set the
 * chart before start(). Each start() reads the traffic totals and adds the difference from the
 * previous call as one new point. It then hands the data back to the chart. stop() forgets the
 * last total and empties the chart.
 */
package renz.javacodez.openvpn.view;

import android.content.Context;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

import renz.javacodez.openvpn.StatisticGraphData;

/**
 * Draws the bytes moved per call of start() as a line on the chart; stop() clears the line.
 */
public class GraphHelper {

    private static final GraphHelper helper = new GraphHelper();
    private Context context;
    private int color;
    private LineChart chart;
    private long lastTotal;

    public static GraphHelper getHelper() {
        return helper;
    }

    public GraphHelper with(Context context) {
        this.context = context;
        return this;
    }

    public GraphHelper color(int color) {
        this.color = color;
        return this;
    }

    public GraphHelper chart(LineChart chart) {
        this.chart = chart;
        return this;
    }

    /** Adds one point: the bytes moved since the last point. */
    public void start() {
        StatisticGraphData.DataTransferStats stats = StatisticGraphData.getStatisticData().getDataTransferStats();
        long total = stats.getBytesSent() + stats.getBytesReceived();
        // When the counters were zeroed by their own stop(), total falls below lastTotal and the
        // point is clamped: lastTotal 5000 and total 1200 give 0.
        long moved = Math.max(0, total - lastTotal);
        lastTotal = total;
        LineData data = chart.getData();
        // First point after a clear creates the single data set in the chosen color.
        if (data == null) {
            LineDataSet set = new LineDataSet(new ArrayList<Entry>(), "Data");
            set.setColor(color);
            data = new LineData(set);
        }
        LineDataSet set = data.getDataSetByIndex(0);
        // x is the current entry count, so points are numbered 0, 1, 2 in call order.
        set.addEntry(new Entry(set.getEntryCount(), moved));
        chart.setData(data);
    }

    public void stop() {
        // With lastTotal at 0, the first point after this shows the whole current total.
        lastTotal = 0;
        if (chart != null) chart.clear();
    }
}
