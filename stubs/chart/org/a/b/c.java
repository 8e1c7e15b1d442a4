/*
 * Stand-in for a class of the obfuscated chart library that the first commit calls (org.a): the
 * series, a title and its points. Written from its callers; only what they use.
 */
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class c {

    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public c(String title) {
        this.title = title;
    }

    /**
     * Adds the point (x, y).
     */
    public synchronized void a(double x, double y) {
        points.add(new double[]{x, y});
    }

    /**
     * Removes every point.
     */
    public synchronized void d() {
        points.clear();
    }

    public synchronized List<double[]> getPoints() {
        return new ArrayList<double[]>(points);
    }
}
