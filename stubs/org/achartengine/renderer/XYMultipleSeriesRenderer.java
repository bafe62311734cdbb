/*
 * Stand-in for AChartEngine (a chart renderer, not served by any registry): 
 * the look of a line chart; the axis, grid and label settings are taken
 * and not used, but for the top of the y axis.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	private double yAxisMax = Double.NaN;

	public void setYAxisMax(double max) { yAxisMax = max; }

	public double getYAxisMax() { return yAxisMax; }

	/**
	 * These axis, grid, colour, zoom, pan and point settings are dropped here; AChartEngine
	 * applies them.
	 */
	public void setAxisTitleTextSize(float size) { }

	public void setMarginsColor(int color) { }

	public void setGridColor(int color) { }

	public void setAxesColor(int color) { }

	public void setXLabelsColor(int color) { }

	public void setZoomEnabled(boolean x, boolean y) { }

	public void setPanEnabled(boolean x, boolean y) { }

	public void setPointSize(float size) { }

	public void setYLabelsAlign(Paint.Align align) { }
}
