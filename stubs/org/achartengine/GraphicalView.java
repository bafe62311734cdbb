/*
 * Stand-in for AChartEngine (a chart renderer, not served by any registry): 
 * the chart view. It draws the background and the title, then the line
 * series as lines (scaled to the largest value or the renderer's y maximum) or the pie's values as
 * slices from the start angle, each in its renderer's colour.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset lines;
	private final CategorySeries pie;
	private final DefaultRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset lines, CategorySeries pie, DefaultRenderer renderer) {
		super(context);
		this.lines = lines;
		this.pie = pie;
		this.renderer = renderer;
	}

	public void repaint() { invalidate(); }

	/** The chart drawn at the view's size (or 600 x 400 before layout). */
	public Bitmap toBitmap() {
		int w = getWidth() > 0 ? getWidth() : 600, h = getHeight() > 0 ? getHeight() : 400;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		draw(new Canvas(b), w, h);
		return b;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		draw(canvas, getWidth(), getHeight());
	}

	/**
	 * Unlike AChartEngine, no axes, grid, labels, legend or point markers are drawn: only the
	 * background, the title and the lines or slices.
	 */
	private void draw(Canvas canvas, int w, int h) {
		if (renderer.isApplyBackgroundColor()) canvas.drawColor(renderer.getBackgroundColor());
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(renderer.getChartTitleTextSize());
		float top = renderer.getChartTitleTextSize() * 2;
		canvas.drawText(renderer.getChartTitle(), 10, renderer.getChartTitleTextSize() * 1.5f, paint);
		RectF area = new RectF(10, top, Math.max(w - 10, 11), Math.max(h - 10, top + 1));
		if (lines != null) drawLines(canvas, area);
		else drawPie(canvas, area);
	}

	/**
	 * Both axes start at zero here, where AChartEngine by default starts them at the data's
	 * minimum; for y values from 5 to 8, this y axis spans 0 to 8, not 5 to 8.
	 */
	private void drawLines(Canvas canvas, RectF area) {
		double maxX = 1, maxY = 0;
		for (int s = 0; s < lines.getSeriesCount(); s++) {
			XYSeries series = lines.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				maxX = Math.max(maxX, series.getX(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		double yMax = renderer instanceof XYMultipleSeriesRenderer ? ((XYMultipleSeriesRenderer) renderer).getYAxisMax() : Double.NaN;
		if (!Double.isNaN(yMax)) maxY = yMax;
		if (maxY <= 0) maxY = 1;
		paint.setStyle(Paint.Style.STROKE);
		for (int s = 0; s < lines.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
			XYSeries series = lines.getSeriesAt(s);
			XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(s);
			paint.setColor(r.getColor());
			paint.setStrokeWidth(r.getLineWidth());
			for (int i = 1; i < series.getItemCount(); i++) {
				canvas.drawLine(x(area, series.getX(i - 1), maxX), y(area, series.getY(i - 1), maxY),
						x(area, series.getX(i), maxX), y(area, series.getY(i), maxY), paint);
			}
		}
	}

	private static float x(RectF area, double x, double maxX) { return (float) (area.left + area.width() * x / maxX); }

	private static float y(RectF area, double y, double maxY) { return (float) (area.bottom - area.height() * y / maxY); }

	private void drawPie(Canvas canvas, RectF area) {
		double total = 0;
		for (int i = 0; i < pie.getItemCount(); i++) total += pie.getValue(i);
		if (total <= 0) return;
		float size = Math.min(area.width(), area.height());
		RectF oval = new RectF(area.centerX() - size / 2, area.centerY() - size / 2, area.centerX() + size / 2, area.centerY() + size / 2);
		float angle = renderer.getStartAngle();
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < pie.getItemCount() && i < renderer.getSeriesRendererCount(); i++) {
			float sweep = (float) (360 * pie.getValue(i) / total);
			paint.setColor(renderer.getSeriesRendererAt(i).getColor());
			canvas.drawArc(oval, angle, sweep, true, paint);
			angle += sweep;
		}
	}
}
