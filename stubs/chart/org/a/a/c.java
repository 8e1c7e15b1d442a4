/*
 * Stand-in for a class of the obfuscated chart library that the first commit calls (org.a): the
 * line chart, which draws a dataset as its renderer says. Written from its callers; only what
 * they use.
 */
package org.a.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

public class c {

    private static final int yLabels = 5;

    private final org.a.b.d dataset;
    private final org.a.c.d renderer;

    public c(org.a.b.d dataset, org.a.c.d renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * Draws the chart over the whole canvas of the given size: the axes inside the margins, the
     * Y range of the renderer, an X range that holds every point, each series as a line through
     * its points, and the axis titles.
     */
    public void a(Canvas canvas, int width, int height) {
        org.a.c.d r = renderer;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(r.backgroundColor);
        float left = r.margins[1];
        float top = r.margins[0];
        float right = width - r.margins[3];
        float bottom = height - r.margins[2];
        if (right <= left || bottom <= top) {
            return;
        }

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.a(); i++) {
            for (double[] point : dataset.getSeriesAt(i).getPoints()) {
                minX = Math.min(minX, point[0]);
                maxX = Math.max(maxX, point[0]);
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
        } else if (minX == maxX) {
            maxX = minX + 1;
        }
        float xScale = (float) ((right - left) / (maxX - minX));
        float yScale = (float) ((bottom - top) / (r.yMax - r.yMin));

        paint.setTextSize(r.labelsTextSize);
        for (int i = 0; i < yLabels; i++) {
            double value = r.yMin + (r.yMax - r.yMin) * i / (yLabels - 1);
            float y = bottom - (float) (value - r.yMin) * yScale;
            if (r.showGrid) {
                paint.setColor(r.gridColor);
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(r.yLabelsColor[0]);
            paint.setTextAlign(r.yLabelsAlign);
            float x = (r.yLabelsAlign == Paint.Align.RIGHT) ? left - 4 : left + 4;
            canvas.drawText(String.valueOf(Math.round(value)), x, y + r.labelsTextSize / 3, paint);
        }
        paint.setColor(r.xLabelsColor);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < r.xLabels; i++) {
            double value = minX + (maxX - minX) * i / Math.max(1, r.xLabels - 1);
            canvas.drawText(String.valueOf(Math.round(value)), left + (float) (value - minX) * xScale,
                    bottom + r.labelsTextSize + 4, paint);
        }
        paint.setColor(r.axesColor);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < dataset.a() && i < r.c(); i++) {
            List<double[]> points = dataset.getSeriesAt(i).getPoints();
            org.a.c.e style = r.seriesRenderers.get(i);
            if (points.isEmpty()) {
                continue;
            }
            // Screen coordinates of the points, x then y, worked out once for the line, the
            // fills and the point marks.
            float[] xy = new float[2 * points.size()];
            Path line = new Path();
            for (int p = 0; p < points.size(); p++) {
                xy[2 * p] = left + (float) (points.get(p)[0] - minX) * xScale;
                xy[2 * p + 1] = bottom - (float) (points.get(p)[1] - r.yMin) * yScale;
                if (p == 0) {
                    line.moveTo(xy[0], xy[1]);
                } else {
                    line.lineTo(xy[2 * p], xy[2 * p + 1]);
                }
            }
            for (org.a.c.e.a fill : style.fills) {
                Path area = new Path(line);
                area.lineTo(xy[xy.length - 2], bottom);
                area.lineTo(xy[0], bottom);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill.color);
                canvas.drawPath(area, paint);
            }
            paint.setColor(style.color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawPath(line, paint);
            if (style.pointStyle == d.CIRCLE) {
                paint.setStyle(style.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                for (int p = 0; p < xy.length; p += 2) {
                    canvas.drawCircle(xy[p], xy[p + 1], r.pointSize, paint);
                }
            }
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.restore();

        paint.setColor(r.axisTitleColor);
        paint.setTextSize(r.axisTitleTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(r.xTitle, (left + right) / 2, height - 4, paint);
        canvas.save();
        canvas.rotate(-90, r.axisTitleTextSize, (top + bottom) / 2);
        canvas.drawText(r.yTitle, r.axisTitleTextSize, (top + bottom) / 2, paint);
        canvas.restore();
    }
}
