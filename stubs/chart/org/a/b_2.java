/*
 * Stand-in for a class of the obfuscated chart library that the first commit calls (org.a): the
 * View that shows a chart. Written from its callers; only what they use.
 */
package org.a;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.a.a.c;

public class b_2 extends View {

    private final c chart;

    public b_2(Context context, c chart) {
        super(context);
        this.chart = chart;
    }

    /**
     * As wide as it is given, and half as high where the height is free.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width / 2, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.a(canvas, getWidth(), getHeight());
    }

    /**
     * Redraws the chart; callable from any thread.
     */
    public void d() {
        postInvalidate();
    }
}
