package org.a;

import android.content.Context;

import org.a.a.c;
import org.a.b.d;

public class a_2 {

    /**
     * Builds a chart view for the given dataset and renderer.
     * @param context the view context
     * @param dataset the dataset
     * @param renderer the renderer
     * @return the chart view
     */
    public static final b_2 a(Context context, d dataset, org.a.c.d renderer) {
    	// Validates the arguments before any chart is built, so a bad pair fails here with
    	// IllegalArgumentException.
    	a(dataset, renderer);
    	c chart = new c(dataset, renderer);
        return new b_2(context, chart);
    }

	/**
	 * Checks that the dataset and renderer are not null and have the same number of series.
	 * @param dataset the dataset
	 * @param renderer the renderer
	 */
	private static void a(d dataset, org.a.c.d renderer) {
		// Null is checked first, so a() and c() are never called on a null argument.
		if (dataset == null || renderer == null || dataset.a() != renderer.c()) {
			throw new IllegalArgumentException(
					"Dataset and renderer should be not null and should have the same number of series");
		}
	}
}
