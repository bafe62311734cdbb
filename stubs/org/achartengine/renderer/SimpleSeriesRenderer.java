/*
 * Stand-in for AChartEngine (a chart renderer, not served by any registry): 
 * the colour of one series or slice.
 */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
	private int color;

	public void setColor(int color) { this.color = color; }

	public int getColor() { return color; }
}
