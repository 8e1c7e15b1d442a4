/*
 * Builds a chart series, dataset and renderer for one line of integer samples, configured for
 * either heart rate or temperature. The constructor creates and links all three objects. getView
 * turns the dataset and renderer into a view for the caller to attach, while addPoint and reset
 * act only on the series. The heart rate and thermometer profiles call addPoint with the sample
 * count or history index as x.
 */
package com.alvotra.bluetoothlevalidation.characteristicviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import org.a.a_2;
import org.a.b_2;

public class SensorChart {
	
	public enum ChartType{
		HR,
		HT
	};
	private org.a.b.c series;
	private org.a.b.d dataset;
	private org.a.c.d renderer;
	
	public SensorChart(ChartType type){
		
		// The chart type selects the series title, Heart Rate or Temperature.
		switch(type){
			case HR: 
				series =  new org.a.b.c("Heart Rate");
				break;
			case HT: 
				series =  new org.a.b.c("Temperature");
				break;
		}
		
		// Built with BOUNDS_ALL and given its own color before being attached to the series
		// renderer.
		org.a.c.e.a range = new org.a.c.e.a(org.a.c.e.a.a_2.BOUNDS_ALL);
		
		org.a.c.e seriesRenderer = new org.a.c.e();
        dataset = new org.a.b.d();
        renderer = new org.a.c.d();

        // The dataset holds this single series, so every point goes to one line.
        dataset.a(series);
        seriesRenderer.a(Color.BLUE);//Color of the graph
        seriesRenderer.a(org.a.a.d.CIRCLE);//Style of the point
        seriesRenderer.a(true);
        range.a(Color.CYAN);
        seriesRenderer.a(range);
        
		renderer.b(0);
		renderer.a(new int[]{50, 65, 40, 5}); // margins
		renderer.r(Color.argb(0, 1, 1, 1)); // transparent background
		renderer.c(Color.BLUE);
		
		renderer.d(24.0F);
		renderer.c(true);
		
		renderer.s(Color.LTGRAY);
		renderer.d(Color.BLUE);
		renderer.a(0, Color.BLUE);
		renderer.a(Paint.Align.RIGHT);
		renderer.e(4.0F);
		renderer.w(Color.BLUE);
		
		renderer.a(20.0F);
		renderer.b(20.0F);
		renderer.a(false, false);
		renderer.b(false, false);

		renderer.a("    Time");
		renderer.p(0);
		
		
		// The type also sets the vertical label and the two numbers passed to the renderer: 60 and
		// 100 for HR, 34 and 45 for HT.
		switch(type){
			case HR:
				renderer.b("               BPM");
				renderer.a(60.0);
				renderer.b(100.0);
				break;
			case HT: 
				renderer.b("               \u2103");
				renderer.a(34.0);
				renderer.b(45.0);
				break;
		}
		renderer.a(seriesRenderer);
	}
	
	public b_2 getView(Context context){
		return a_2.a(context, dataset, renderer);
	}
	
	public void reset(){
		series.d();
	}
	
	public void addPoint(int x, int y){
		series.a(x, y);
	}
}
