/*
 * Stand-in for AChartEngine (a chart renderer, not served by any registry): 
 * the labelled values of a pie chart.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
	private final String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) { this.title = title; }

	public void add(String category, double value) { categories.add(category); values.add(value); }

	public void remove(int index) { categories.remove(index); values.remove(index); }

	public int getItemCount() { return values.size(); }

	public String getCategory(int index) { return categories.get(index); }

	public double getValue(int index) { return values.get(index); }
}
