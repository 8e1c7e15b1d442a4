/*
 * Stand-in for a class of the obfuscated chart library that the first commit calls (org.a): the
 * dataset, the series that a chart draws. Written from its callers; only what they use.
 */
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class d {

    private final List<c> series = new ArrayList<c>();

    /**
     * Adds a series.
     */
    public void a(c s) {
        series.add(s);
    }

    /**
     * The number of series.
     */
    public int a() {
        return series.size();
    }

    public c getSeriesAt(int index) {
        return series.get(index);
    }
}
