/*
 * Covers ExamActivity's start-up: importing the 24650-question bank and showing the home list. It
 * also covers reporting a failed import after a pause and running the import again from the reset
 * menu, showing the what's-new dialog only once, and making back go to the home screen without
 * finishing the activity.
 */
package com.elnorio.specexamdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elnorio.abcde.AbcdeApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ExamActivityTest extends AppTest {

	@Test
	public void startsImportsTheBankAndShowsTheHomeList() {
		ExamActivity a = home().get();
		assertEquals(24650, DatabaseUtils.queryNumEntries(DB.getDB().getReadableDatabase(), DB.TABLE));
		ListAdapter rows = ((ListView) a.findViewById(R.id.main_list)).getAdapter();
		assertEquals(11, rows.getCount());
		// Rows 0, 5 and 8 are disabled and every other row is enabled.
		for (int i = 0; i < 11; i++) assertEquals("row " + i, i != 0 && i != 5 && i != 8, rows.isEnabled(i));
		assertEquals("Allergologia e immunologia clinica", ((TextView) rows.getView(7, null, null)).getText().toString());
	}

	@Test
	public void aFailedImportIsToldAfterAPauseAndTheImportCanRunAgain() {
		// Renaming the table makes the import fail. The paused executor holds the background task
		// until the activity has been paused, so the error dialog only appears after the resume.
		DB.getDB().getWritableDatabase().execSQL("ALTER TABLE OBJECTS RENAME TO KEPT");
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<ExamActivity> c = Robolectric.buildActivity(ExamActivity.class).setup();
		c.pause();
		background.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		idle();
		c.resume();
		assertEquals("Errore di Inserimento", message());
		// FirstTime is still true after the failure, so the import has not been marked as done.
		assertTrue(c.get().getSharedPreferences("tests", 0).getBoolean("FirstTime", true));
		press(AlertDialog.BUTTON_POSITIVE);
		// The table is restored before the reset, so the import run from the menu succeeds.
		DB.getDB().getWritableDatabase().execSQL("ALTER TABLE KEPT RENAME TO OBJECTS");
		shadowOf(c.get()).clickMenuItem(R.id.menu_reset_db);
		press(AlertDialog.BUTTON_POSITIVE);
		ViewSwitcher switcher = (ViewSwitcher) c.get().findViewById(R.id.main_switcher);
		until(() -> switcher.getDisplayedChild() == 1);
		assertEquals(24650, DatabaseUtils.queryNumEntries(DB.getDB().getReadableDatabase(), DB.TABLE));
	}

	@Test
	public void whatsNewShowsOnceAndOpensTheSettings() {
		ActivityController<ExamActivity> c = home();
		AlertDialog wn = dialog();
		assertEquals(AbcdeApp.getTextById(R.string.wn_title), shadowOf(wn).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(SettingsActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		int shown = ShadowDialog.getShownDialogs().size();
		c.pause().resume();
		idle();
		// Pausing and resuming shows no further dialog, so what's new appears only once.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backGoesToTheHomeScreen() {
		ExamActivity a = home().get();
		// Back starts the home-screen intent instead of finishing the activity.
		a.onBackPressed();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, i.getAction());
		assertTrue(i.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(a.isFinishing());
	}
}
