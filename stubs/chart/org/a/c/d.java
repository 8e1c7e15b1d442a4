/*
 * Stand-in for a class of the obfuscated chart library that the first commit calls (org.a): the
 * chart's renderer, which keeps what the chart is drawn with. Written from its callers; only what
 * they use.
 */
package org.a.c;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class d {

    public int legendHeight;
    /** Top, left, bottom and right. */
    public int[] margins = {20, 30, 10, 20};
    public int backgroundColor = Color.BLACK;
    public int axesColor = Color.LTGRAY;
    public float chartTitleTextSize = 15;
    public boolean showGrid;
    public int gridColor = Color.DKGRAY;
    public int xLabelsColor = Color.LTGRAY;
    /** One Y scale. */
    public int[] yLabelsColor = {Color.LTGRAY};
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;
    public float pointSize = 3;
    public int axisTitleColor = Color.LTGRAY;
    public float axisTitleTextSize = 12;
    public float labelsTextSize = 10;
    public boolean panX = true, panY = true;
    public boolean zoomX = true, zoomY = true;
    public String xTitle = "";
    public String yTitle = "";
    /** The number of labels along the X axis. */
    public int xLabels = 5;
    public double yMin;
    public double yMax = 1;
    public final List<e> seriesRenderers = new ArrayList<e>();

    public void b(int height) {
        legendHeight = height;
    }

    public void a(int[] topLeftBottomRight) {
        margins = topLeftBottomRight;
    }

    public void r(int color) {
        backgroundColor = color;
    }

    public void c(int color) {
        axesColor = color;
    }

    public void d(float size) {
        chartTitleTextSize = size;
    }

    public void c(boolean grid) {
        showGrid = grid;
    }

    public void s(int color) {
        gridColor = color;
    }

    public void d(int color) {
        xLabelsColor = color;
    }

    public void a(int scale, int color) {
        yLabelsColor[scale] = color;
    }

    public void a(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void e(float size) {
        pointSize = size;
    }

    public void w(int color) {
        axisTitleColor = color;
    }

    public void a(float size) {
        axisTitleTextSize = size;
    }

    public void b(float size) {
        labelsTextSize = size;
    }

    public void a(boolean x, boolean y) {
        panX = x;
        panY = y;
    }

    public void b(boolean x, boolean y) {
        zoomX = x;
        zoomY = y;
    }

    public void a(String title) {
        xTitle = title;
    }

    public void b(String title) {
        yTitle = title;
    }

    public void p(int count) {
        xLabels = count;
    }

    public void a(double min) {
        yMin = min;
    }

    public void b(double max) {
        yMax = max;
    }

    public void a(e seriesRenderer) {
        seriesRenderers.add(seriesRenderer);
    }

    /**
     * The number of series renderers.
     */
    public int c() {
        return seriesRenderers.size();
    }
}
