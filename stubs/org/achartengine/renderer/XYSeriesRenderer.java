/*
 * Stand-in for AChartEngine (a chart renderer, not served by any registry): 
 * the line of one series.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private float lineWidth = 1;

	public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }

	public float getLineWidth() { return lineWidth; }

	/**
	 * No points are ever drawn, unlike AChartEngine.
	 */
	public void setPointStyle(PointStyle style) { }

	public void setFillPoints(boolean fill) { }
}
