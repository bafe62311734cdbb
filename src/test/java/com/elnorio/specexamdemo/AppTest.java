/*
 * Base class for the Robolectric tests. It clears the static event bus before each test and
 * provides static helpers that the tests import. until and idle run the main looper while
 * background work finishes. home, clickRow and follow move through activities, pausing the one
 * that is left. dialog, press, find and pick act on the dialog that is showing.
 */
package com.elnorio.specexamdemo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ViewSwitcher;

import com.elnorio.abcde.Abcde;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helpers that do the host's part: run the main looper while the app's background work
 * ends, move between activities as Android would (pausing the one left), press dialog buttons
 * and pick list rows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The bus is static and outlives each test's app: forget the last test's subscribers. */
	@Before
	public void clearBus() throws Exception {
		// These are the two maps Otto keeps its handlers and producers in. They are reached
		// through reflection because they are private.
		for (String name : new String[] { "handlersByType", "producersByType" }) {
			Field f = com.squareup.otto.Bus.class.getDeclaredField(name);
			f.setAccessible(true);
			((Map<?, ?>) f.get(Abcde.bus())).clear();
		}
	}

	public static void until(BooleanSupplier condition) {
		// until gives up after 120 seconds of wall-clock time. The 5 ms sleep between idles gives
		// background threads time to post their results to the looper.
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** The home screen once the question import has ended. */
	public static ActivityController<ExamActivity> home() {
		ActivityController<ExamActivity> c = Robolectric.buildActivity(ExamActivity.class).setup();
		ViewSwitcher switcher = (ViewSwitcher) c.get().findViewById(R.id.main_switcher);
		// The switcher shows child 1 once the question import has finished, so home returns only
		// after the import is done.
		until(() -> switcher.getDisplayedChild() == 1);
		return c;
	}

	public static void clickRow(Activity a, int listId, int position) {
		AbsListView list = (AbsListView) a.findViewById(listId);
		// The click is performed with no row view, and the position also serves as the row id.
		list.performItemClick(null, position, position);
		idle();
	}

	/** Starts the activity that from last started, pausing from as Android does. */
	public static <T extends Activity> ActivityController<T> follow(ActivityController<?> from, Class<T> cls) {
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		assertNotNull("no activity started", next);
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(cls.getName()));
		// The current activity is paused before the new one is set up, as Android would do, so its
		// onPause work runs first.
		from.pause();
		ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		c.windowFocusChanged(true);
		idle();
		return c;
	}

	/** The text of a TextView of the activity. */
	public static String text(Activity a, int id) { return ((android.widget.TextView) a.findViewById(id)).getText().toString(); }

	/** The message of the dialog shown. */
	public static String message() { return ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString(); }

	public static AlertDialog dialog() {
		// Idling first lets a dialog that is still queued be shown before the latest one is
		// fetched.
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		return (AlertDialog) d;
	}

	public static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	public static <V extends View> V find(View root, Class<V> cls) {
		// find searches depth-first in child order, with the root checked first. It returns the
		// first match, or null when nothing matches.
		if (cls.isInstance(root)) return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = find(((ViewGroup) root).getChildAt(i), cls);
				if (v != null) return v;
			}
		return null;
	}

	/** Taps a row of the list or grid in the dialog shown. */
	public static void pick(int position) {
		AbsListView list = find(dialog().getWindow().getDecorView(), AbsListView.class);
		list.performItemClick(null, position, position);
		idle();
	}
}
