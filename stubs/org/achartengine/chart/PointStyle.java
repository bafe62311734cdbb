/*
 * Stand-in for AChartEngine (a chart renderer, not served by any registry): 
 * the point styles.
 */
package org.achartengine.chart;

/**
 * AChartEngine has more styles than this one.
 */
public enum PointStyle { CIRCLE }
