/*
 * Covers the offline screens opened from the home list and menu: custom tests, speciality choice,
 * browsing, search, settings, resets, the info screen, the demo limit and web links. Each test
 * starts from home(), then moves on by clicking rows or menu items and following the activity that
 * gets started. optionsMenu builds the options menu the way the window does, so items added by
 * fragments are counted too.
 */
package com.elnorio.specexamdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PracticeJobsTest extends AppTest {

	@Test
	@Config(qualifiers = "xlarge-land")
	public void customTestPagesBuildTheirTestOrSayEmpty() {
		ActivityController<ExamActivity> home = home();
		clickRow(home.get(), R.id.main_list, 2);
		ActivityController<TCActivity> tc = follow(home, TCActivity.class);
		assertTrue(tc.get().hasFirstPageActionBar());
		assertEquals(1, optionsMenu(tc.get()).size());
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString("custom_nc", "3").putString("custom_nq", "20").commit();
		shadowOf(tc.get()).clickMenuItem(R.id.menu_tc);
		// With these settings the custom test has 20 questions and starts in category 3.
		QuestionActivity q = follow(tc, QuestionActivity.class).get();
		assertEquals(20, q.test.getSize());
		assertEquals(3, q.test.question().category);
		tc.resume();
		// Row 2 of the page list gives a custom test with no questions, reported as "Test Vuoto".
		clickRow(tc.get(), android.R.id.list, 2);
		shadowOf(tc.get()).clickMenuItem(R.id.menu_tc);
		assertEquals("Test Vuoto", message());
	}

	/** The options menu as the window builds it: the activity's items and its fragments'. */
	static Menu optionsMenu(Activity a) {
		Menu menu = new RoboMenu(a);
		// onCreatePanelMenu is used rather than onCreateOptionsMenu, so fragments add their items
		// as they would in the window.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	@Test
	public void onAPhoneACustomTestPageStartsItsTest() {
		ActivityController<ExamActivity> home = home();
		clickRow(home.get(), R.id.main_list, 2);
		ActivityController<TCActivity> tc = follow(home, TCActivity.class);
		// On a phone no item exists until a row opens its page.
		assertEquals(0, optionsMenu(tc.get()).size());
		clickRow(tc.get(), android.R.id.list, 0);
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString("custom_nc", "4").putString("custom_nq", "30").commit();
		// The item comes from the built menu and is passed to onMenuItemSelected, as a tap on it
		// would be.
		tc.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(tc.get()).findItem(R.id.menu_tc));
		QuestionActivity q = follow(tc, QuestionActivity.class).get();
		assertEquals(30, q.test.getSize());
		assertEquals(4, q.test.question().category);
	}

	@Test
	public void chosenSpecialityIsStoredAndShownInRowSeven() {
		ActivityController<ExamActivity> home = home();
		clickRow(home.get(), R.id.main_list, 4);
		// Index 5 in the picker is stored as curspecidx, and row 7 then shows that speciality's
		// name.
		pick(5);
		assertEquals(Integer.valueOf(5), App.permaLoad("curspecidx", Integer.class));
		ListView list = (ListView) home.get().findViewById(R.id.main_list);
		assertEquals(DB.specs[5], ((TextView) list.getAdapter().getView(7, null, list)).getText().toString());
	}

	@Test
	public void browseShowsOneQuestionWithItsAnswerAndMovesThroughTheCategory() {
		ActivityController<ExamActivity> home = home();
		clickRow(home.get(), R.id.main_list, 10);
		pick(0);
		// Progress is zero-based, so 349 opens question 350, the last of category 0; next
		// therefore goes on to question 1 of category 1.
		find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(349);
		press(AlertDialog.BUTTON_POSITIVE);
		PQActivity pq = follow(home, PQActivity.class).get();
		Question q = DB.get(0, 350);
		assertEquals(q.question, text(pq, R.id.pq_text));
		ListView choices = (ListView) pq.findViewById(R.id.pq_list);
		// The correct choice has the b4p background without any answer being given.
		assertEquals(R.drawable.b4p, shadowOf(choices.getAdapter().getView(q.getCorrect(), null, choices).getBackground()).getCreatedFromResId());
		shadowOf(pq).clickMenuItem(R.id.menu_nextp);
		assertEquals(DB.get(1, 1).question, text(pq, R.id.pq_text));
		shadowOf(pq).clickMenuItem(R.id.menu_nextp);
		assertEquals(DB.get(1, 2).question, text(pq, R.id.pq_text));
		shadowOf(pq).clickMenuItem(R.id.menu_prev);
		shadowOf(pq).clickMenuItem(R.id.menu_prev);
		assertEquals(q.question, text(pq, R.id.pq_text));
		// From question 350 of category 7, next goes to category 8 question 1, and prev comes
		// back.
		pq.showQuestion(7, 350);
		shadowOf(pq).clickMenuItem(R.id.menu_nextp);
		assertEquals(DB.get(8, 1).question, text(pq, R.id.pq_text));
		shadowOf(pq).clickMenuItem(R.id.menu_prev);
		assertEquals(DB.get(7, 350).question, text(pq, R.id.pq_text));
		// Past the last question nothing is shown: empty text and no choices.
		pq.showQuestion(0, 351);
		assertEquals("", text(pq, R.id.pq_text));
		assertEquals(0, choices.getAdapter().getCount());
	}

	@Test
	public void searchListsMatchesOpensOneAndMakesATest() {
		ActivityController<ExamActivity> home = home();
		clickRow(home.get(), R.id.main_list, 9);
		ActivityController<FinderActivity> f = follow(home, FinderActivity.class);
		ListView list = (ListView) f.get().findViewById(R.id.list_find);
		// Waits for the full list of 350 + 5400 rows before searching.
		until(() -> list.getAdapter().getCount() == 350 + 5400);
		shadowOf(f.get()).clickMenuItem(R.id.menu_search);
		((EditText) dialog().getWindow().getDecorView().findViewWithTag("text")).setText("12");
		PausedExecutorService search = new PausedExecutorService();
		// AsyncTasks go to a paused executor, so the search waits while the progress dialog is
		// checked.
		ShadowPausedAsyncTask.overrideExecutor(search);
		press(AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = dialog();
		assertTrue(find(progress.getWindow().getDecorView(), android.widget.ProgressBar.class) != null);
		// Back must not close the progress dialog while the search is pending.
		progress.onBackPressed();
		assertTrue(progress.isShowing());
		search.runAll();
		// Passing null restores the default executor for later tasks.
		ShadowPausedAsyncTask.overrideExecutor(null);
		until(() -> list.getAdapter().getCount() == 2);
		assertTrue(!progress.isShowing());
		assertEquals("Cerca: 12", f.get().getTitle().toString());
		shadowOf(f.get()).clickMenuItem(R.id.menu_search);
		((EditText) dialog().getWindow().getDecorView().findViewWithTag("text")).setText("categoria 0");
		((CheckBox) dialog().getWindow().getDecorView().findViewWithTag("whole")).setChecked(false);
		press(AlertDialog.BUTTON_POSITIVE);
		// With whole words off, "categoria 0" matches 350 rows and the title ends in "*".
		until(() -> list.getAdapter().getCount() == 350);
		assertEquals("Cerca: categoria 0*", f.get().getTitle().toString());
		clickRow(f.get(), R.id.list_find, 0);
		Intent open = shadowOf(f.get()).getNextStartedActivity();
		assertEquals(PQActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("0", open.getStringExtra("cat"));
		assertEquals("1", open.getStringExtra("qid"));
		// back from the question, the list redraws before the search runs again
		ShadowPausedAsyncTask.overrideExecutor(search);
		f.pause().stop().restart().start().resume();
		// Draws row 0 while the new search is held back, which must not fail.
		list.getAdapter().getView(0, null, list);
		search.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		shadowOf(f.get()).clickMenuItem(R.id.menu_create);
		until(() -> shadowOf(f.get()).peekNextStartedActivity() != null);
		// Building a test from the results gives one with all 350 matches.
		QuestionActivity q = follow(f, QuestionActivity.class).get();
		assertEquals(350, q.test.getSize());
	}

	@Test
	public void settingsShowTheirValuesInTheTitles() {
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
				.putString("question_delay", "1.5").putBoolean("question_click", false).putString("stats_pname", "Ippocrate").commit();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each title shows its value: the delay with its unit, the click setting as text, an unset
		// name as "Anonimo" and the pseudonym as given.
		assertEquals("1.5 secondi", s.getPreferenceScreen().findPreference("question_delay").getTitle().toString());
		assertEquals("Aspetta per continuare", s.getPreferenceScreen().findPreference("question_click").getTitle().toString());
		assertEquals("Anonimo", s.getPreferenceScreen().findPreference("stats_name").getTitle().toString());
		assertEquals("Ippocrate", s.getPreferenceScreen().findPreference("stats_pname").getTitle().toString());
		// Changing the setting while the screen is open updates its title.
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString("question_delay", "3").commit();
		assertEquals("3 secondi", s.getPreferenceScreen().findPreference("question_delay").getTitle().toString());
	}

	@Test
	public void resetStatisticsZeroesProgressAndResultsEachTime() {
		ActivityController<ExamActivity> home = home();
		for (int reset = 0; reset < 2; reset++) {
			// rows 6 then 7: the test of row 6 is kept, so a second one would first be offered again
			QuestionActivity q = QuestionActivityTest.range(home, 6 + reset, 1, 3).get();
			int cat = q.test.question().category;
			// An answer of 0 is a wrong one, so each question gets an error before the reset.
			for (int i = 0; i < 3; i++) QuestionActivityTest.answer(q, 0);
			// Saving adds a row to the test stats, which the reset must clear.
			q.test.save();
			home.resume();
			shadowOf(home.get()).clickMenuItem(R.id.menu_reset);
			press(AlertDialog.BUTTON_POSITIVE);
			until(() -> "Statistiche Azzerate".equals(message()));
			assertEquals(0, DB.get(cat, 1).errors);
			assertEquals(0, DB.get(cat, 1).answered);
			assertEquals(0, DB.getTestStats().size());
		}
	}

	@Test
	public void resetDatabaseEmptiesTheBankAndImportsItAgain() {
		ActivityController<ExamActivity> home = home();
		QuestionActivity q = QuestionActivityTest.range(home, 6, 1, 3).get();
		QuestionActivityTest.answer(q, 0);
		home.resume();
		shadowOf(home.get()).clickMenuItem(R.id.menu_reset_db);
		press(AlertDialog.BUTTON_POSITIVE);
		// Right after confirming, the switcher shows its loading child; it flips back once the
		// import ends.
		assertEquals(0, ((android.widget.ViewSwitcher) home.get().findViewById(R.id.main_switcher)).getDisplayedChild());
		until(() -> ((android.widget.ViewSwitcher) home.get().findViewById(R.id.main_switcher)).getDisplayedChild() == 1);
		// The re-import fills the table with 24650 rows, and the earlier answer is gone.
		assertEquals(24650, android.database.DatabaseUtils.queryNumEntries(DB.getDB().getReadableDatabase(), DB.TABLE));
		assertEquals(0, DB.get(55, 1).answered);
	}

	@Test
	public void aboutOpensTheInfoScreen() {
		ActivityController<ExamActivity> home = home();
		shadowOf(home.get()).clickMenuItem(R.id.menu_about);
		InfoActivity info = follow(home, InfoActivity.class).get();
		TextView tv = find(info.getWindow().getDecorView(), TextView.class);
		assertTrue(tv.getText().toString().contains("demo"));
	}

	@Test
	public void theDemoOpensTheInfoScreenAfterItsLimit() {
		// qlimit is static, so it is restored in finally to keep later tests at the usual limit.
		int limit = App.qlimit;
		App.qlimit = 2;
		try {
			ActivityController<QuestionActivity> q = QuestionActivityTest.range(home(), 6, 1, 5);
			QuestionActivityTest.answer(q.get(), 1);
			QuestionActivityTest.answer(q.get(), 1);
			// Two answers reach the limit of 2: the info screen starts and the question screen
			// finishes.
			assertEquals(InfoActivity.class.getName(), shadowOf(q.get()).getNextStartedActivity().getComponent().getClassName());
			assertTrue(q.get().isFinishing());
		} finally {
			App.qlimit = limit;
		}
	}

	@Test
	public void webLinksSendAViewIntent() {
		ExamActivity a = home().get();
		// Both items open an address through ACTION_VIEW instead of starting an activity of the
		// app.
		shadowOf(a).clickMenuItem(R.id.menu_stats);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("http://www.quizapp.example/api/specexam/allstats.php"), i.getData());
		shadowOf(a).clickMenuItem(R.id.menu_online);
		assertEquals(Uri.parse("http://www.quizapp.example/SpecializzazioneMedicina"), shadowOf(a).getNextStartedActivity().getData());
	}
}
