/*
 * Stand-in for AChartEngine (a chart renderer, not served by any registry): 
 * the look of a chart: background, title and the series' renderers; the
 * zoom, pan, click, label and margin settings are taken and not used.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean applyBackgroundColor;
	private int backgroundColor;
	private String chartTitle = "";
	private float chartTitleTextSize = 15;
	private float startAngle;
	private int labelsColor = 0xFF000000;

	public void addSeriesRenderer(SimpleSeriesRenderer r) { renderers.add(r); }

	public int getSeriesRendererCount() { return renderers.size(); }

	public SimpleSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

	public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }

	public boolean isApplyBackgroundColor() { return applyBackgroundColor; }

	public void setBackgroundColor(int color) { backgroundColor = color; }

	public int getBackgroundColor() { return backgroundColor; }

	public void setChartTitle(String title) { chartTitle = title; }

	public String getChartTitle() { return chartTitle; }

	public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }

	public float getChartTitleTextSize() { return chartTitleTextSize; }

	public void setStartAngle(float angle) { startAngle = angle; }

	public float getStartAngle() { return startAngle; }

	public void setLabelsColor(int color) { labelsColor = color; }

	public int getLabelsColor() { return labelsColor; }

	/**
	 * The label and legend sizes, margins, zoom, pan, click and legend fitting are dropped here;
	 * AChartEngine applies them when drawing.
	 */
	public void setLabelsTextSize(float size) { }

	public void setLegendTextSize(float size) { }

	public void setMargins(int[] margins) { }

	public void setZoomButtonsVisible(boolean visible) { }

	public void setZoomEnabled(boolean enabled) { }

	public void setPanEnabled(boolean enabled) { }

	public void setClickEnabled(boolean enabled) { }

	public void setFitLegend(boolean fit) { }
}
