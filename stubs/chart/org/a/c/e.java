/*
 * Stand-in for a class of the obfuscated chart library that the first commit calls (org.a): how
 * one series is drawn. Written from its callers; only what they use.
 */
package org.a.c;

import java.util.ArrayList;
import java.util.List;

public class e {

    public int color = 0xff0000ff;
    public org.a.a.d pointStyle;
    public boolean fillPoints;
    public final List<a> fills = new ArrayList<a>();

    /**
     * An area filled beside the line of the series.
     */
    public static class a {

        public enum a_2 {
            /** From the line down to the lower bound of the chart. */
            BOUNDS_ALL
        }

        public final a_2 type;
        public int color;

        public a(a_2 type) {
            this.type = type;
        }

        /**
         * Sets the fill colour.
         */
        public void a(int fillColor) {
            color = fillColor;
        }
    }

    /**
     * Sets the colour of the line and its points.
     */
    public void a(int lineColor) {
        color = lineColor;
    }

    public void a(org.a.a.d style) {
        pointStyle = style;
    }

    /**
     * Filled or outlined points.
     */
    public void a(boolean filled) {
        fillPoints = filled;
    }

    public void a(a fill) {
        fills.add(fill);
    }
}
