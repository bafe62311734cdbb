/*
 * Checks StatsActivity's three charts against local results stored through Test and DB, and checks
 * that a long press shares the current chart as a JPEG. Each test reaches StatsActivity through
 * row 3 of the home list, and then reads the chart datasets out of the private mDataset array.
 */
package com.elnorio.specexamdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

/** StatsActivity's three charts of the local results, and sharing one. */
public class ChartsTest extends AppTest {

	static void simulation(int correct, int errors) {
		com.elnorio.specexamdemo.Test t = new com.elnorio.specexamdemo.Test();
		t.type = com.elnorio.specexamdemo.Test.SIMULATION;
		t.correct = correct;
		t.errors = errors;
		// Every simulation is a 60-question run, and passed holds whatever is left after the
		// correct answers and the errors.
		t.passed = 60 - correct - errors;
		t.save();
	}

	static void wrong(int cat, int id, int errors) {
		Question q = DB.get(cat, id);
		// Setting answered to errors + 1 leaves exactly one right answer for the question.
		q.answered = errors + 1;
		q.errors = errors;
		DB.put(q);
	}

	static ActivityController<StatsActivity> stats() {
		ActivityController<ExamActivity> home = home();
		clickRow(home.get(), R.id.main_list, 3);
		return follow(home, StatsActivity.class);
	}

	static Object dataset(StatsActivity a, int chart) throws Exception {
		java.lang.reflect.Field f = StatsActivity.class.getDeclaredField("mDataset");
		f.setAccessible(true);
		// The index selects the chart: 0 is the history, 1 the answers pie and 2 the errors by
		// category.
		return ((Object[]) f.get(a))[chart];
	}

	@Test
	public void historyChartShowsTheRunningMeansAndThePassLine() throws Exception {
		int[] correct = { 10, 20, 30, 40, 50, 60 };
		for (int c : correct) simulation(c, 4);
		ActivityController<StatsActivity> c = stats();
		XYMultipleSeriesDataset history = (XYMultipleSeriesDataset) dataset(c.get(), 0);
		assertEquals(5, history.getSeriesCount());
		float[] means = { 2, 6, 12, 20, 30, 40 };
		for (int i = 0; i < 6; i++) assertEquals(means[i], history.getSeriesAt(0).getY(i), 0.001);
		assertEquals(4, history.getSeriesAt(1).getY(5), 0.001);
		assertEquals((9 + 19) / 5.0, history.getSeriesAt(3).getY(1), 0.001);
		assertEquals(48, history.getSeriesAt(4).getY(5), 0);
		c.pause();
		simulation(60, 0);
		c.resume();
		// The history object is read before the pause and checked again after the resume. The
		// extra run shows up as a seventh point in that same dataset, so resuming refills the
		// existing dataset rather than replacing it.
		assertEquals(7, history.getSeriesAt(0).getItemCount());
	}

	@Test
	public void answersPieAndErrorsByCategory() throws Exception {
		ActivityController<ExamActivity> home = home();
		wrong(0, 1, 2);
		wrong(3, 1, 1);
		wrong(3, 2, 1);
		Question right = DB.get(3, 3);
		right.answered = 1;
		DB.put(right);
		clickRow(home.get(), R.id.main_list, 3);
		StatsActivity a = follow(home, StatsActivity.class).get();
		CategorySeries pie = (CategorySeries) dataset(a, 1);
		// Three questions have errors and one has only a right answer. The remaining 24650 - 4
		// questions of the imported bank count as unanswered.
		assertEquals(3, pie.getValue(0), 0);
		assertEquals(1, pie.getValue(1), 0);
		assertEquals(24650 - 4, pie.getValue(2), 0);
		CategorySeries byCategory = (CategorySeries) dataset(a, 2);
		assertEquals(2, byCategory.getItemCount());
		assertEquals(DB.categories[3], byCategory.getCategory(1));
		// Only categories 0 and 3 have errors. In category 3, two of the three answered questions
		// are wrong, which gives 2/3.
		assertEquals(2 / 3.0, byCategory.getValue(1), 0.001);
	}

	@Test
	public void swipingToAChartHidesTheRefreshItem() {
		StatsActivity a = stats().get();
		MenuBuilder menu = new MenuBuilder(a);
		a.getSupportMenuInflater().inflate(R.menu.activity_stats, menu);
		a.onPrepareOptionsMenu(menu);
		// The first item of the menu is visible on the first page and hidden once the pager has
		// moved to page 5.
		assertTrue(menu.getItem(0).isVisible());
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(5);
		idle();
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.getItem(0).isVisible());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLongPressSharesTheChartAsAJpeg() throws Exception {
		simulation(50, 2);
		StatsActivity a = stats().get();
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(5);
		idle();
		LinearLayout chart = find(a.getFragment("stat0").getView(), LinearLayout.class);
		chart.performLongClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		byte[] jpeg = a.getContentResolver().openInputStream(stream).readAllBytes();
		// A JPEG file always starts with the bytes FF D8.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		File image = new File(a.getDir("cache", Context.MODE_PRIVATE), "image.jpg");
		// The shared image file must not be writable by others.
		assertFalse(Files.getPosixFilePermissions(image.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		image.delete();
		// Replacing the file with a directory makes writing the image fail, and the failure is
		// reported with a toast.
		image.mkdir();
		chart.performLongClick();
		assertEquals("Errore di condivisione", ShadowToast.getTextOfLatestToast());
	}
}
