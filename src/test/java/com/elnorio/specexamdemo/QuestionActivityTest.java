/*
 * Drives the question screen: simulations, range tests, answering, skipping, stars, resuming a
 * test, review and retries. answer taps a choice or the skip item and then moves on, idling the
 * main looper after each step so posted work runs. range opens a test from home row 6 or 7 through
 * its two pickers. Choice positions 0 to 4 map to views qb_1 to qb_5, while qb_0 holds the
 * question text.
 */
package com.elnorio.specexamdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuestionActivityTest extends AppTest {

	static View choice(QuestionActivity a, int position) { return a.findViewById(App.getId("qb_" + (position + 1))); }

	/** Answers the question shown: right, wrong, or (-1) skips it; then goes on as a second click does. */
	static void answer(QuestionActivity a, int how) {
		Question q = a.test.question();
		if (how < 0) shadowOf(a).clickMenuItem(R.id.menu_next);
		else choice(a, how > 0 ? q.getCorrect() : (q.getCorrect() + 1) % 5).performClick();
		idle();
		if (how < 0) shadowOf(a).clickMenuItem(R.id.menu_next);
		else choice(a, 0).performClick();
		idle();
	}

	/**
	 * The drawable a background was built from tells the marks apart: b4p for right, b3p for a
	 * wrong choice given, q_bck for unmarked.
	 */
	static int background(View v) { return shadowOf(v.getBackground()).getCreatedFromResId(); }

	/** Rows 6 and 7: the two pickers give a test of the range from..to. */
	static ActivityController<QuestionActivity> range(ActivityController<ExamActivity> home, int row, int from, int to) {
		clickRow(home.get(), R.id.main_list, row);
		// The pickers count from zero, so a start of 10 needs progress 9. The second picker counts
		// from the first, so an end of 14 needs progress 4, giving a five-question test.
		find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(from - 1);
		press(AlertDialog.BUTTON_POSITIVE);
		find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(to - from);
		press(AlertDialog.BUTTON_POSITIVE);
		return follow(home, QuestionActivity.class);
	}

	@Test
	public void simulationOfSixtyQuestionsGivesTheResultAndAStatsRow() {
		ActivityController<ExamActivity> home = home();
		clickRow(home.get(), R.id.main_list, 1);
		ActivityController<QuestionActivity> c = follow(home, QuestionActivity.class);
		QuestionActivity a = c.get();
		var t = a.test;
		assertEquals(60, t.getSize());
		// Time is in seconds: 90 minutes.
		assertEquals(90 * 60, t.time);
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < 60; i++) {
			// The first 40 questions come from category 55 and the other 20 from category 0, and
			// no category/id pair repeats.
			assertEquals(i < 40 ? 55 : 0, t.categories[i]);
			assertTrue(seen.add(t.categories[i] + "/" + t.ids[i]));
		}
		// 50 right, 8 wrong and 2 skipped.
		for (int i = 0; i < 60; i++) answer(a, i < 50 ? 1 : i < 58 ? 0 : -1);
		assertEquals(1, ((ViewSwitcher) a.findViewById(R.id.q_switcher)).getDisplayedChild());
		assertEquals("Superato!", text(a, R.id.res_sim));
		assertEquals("Punteggio: 48.0", text(a, R.id.res_score));
		// 50, 8 and 2 out of 60 are 83.3, 13.3 and 3.3 percent, shown without decimals.
		assertEquals("83%", text(a, R.id.res_ok));
		assertEquals("13%", text(a, R.id.res_ko));
		assertEquals("3%", text(a, R.id.res_pass));
		List<float[]> stats = DB.getTestStats();
		assertEquals(1, stats.size());
		assertEquals(48f, stats.get(0)[0], 0f);
		// In the stats row, index 0 holds the score 48 and index 3 must hold 2 for this mix.
		assertEquals(2f, stats.get(0)[3], 0f);
		// the result stays, and is saved once, when the window regains focus or the 90 minutes pass
		c.windowFocusChanged(true);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(91));
		assertEquals(1, ((ViewSwitcher) a.findViewById(R.id.q_switcher)).getDisplayedChild());
		assertEquals(1, DB.getTestStats().size());
	}

	@Test
	public void aSimulationOutOfTimeRetriesJustItsWrongAndLeftQuestions() {
		ActivityController<ExamActivity> home = home();
		clickRow(home.get(), R.id.main_list, 1);
		ActivityController<QuestionActivity> c = follow(home, QuestionActivity.class);
		var t = c.get().test;
		// Cloned to keep the original order for comparison with the retry.
		int[] cats = t.categories.clone(), ids = t.ids.clone();
		answer(c.get(), 0);
		answer(c.get(), -1);
		answer(c.get(), 1);
		// Idling past the 90 minutes ends the simulation; only the one wrong and the one skipped
		// question count, not the 57 never reached.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(91));
		assertEquals(1, ((ViewSwitcher) c.get().findViewById(R.id.q_switcher)).getDisplayedChild());
		assertEquals("Errori: 1", text(c.get(), R.id.res_error));
		assertEquals("Lasciate: 1", text(c.get(), R.id.res_passed));
		c.get().findViewById(R.id.err_btn).performClick();
		t = follow(c, QuestionActivity.class).get().test;
		// The retry holds the wrong and the skipped question, in their original order.
		assertEquals(2, t.getSize());
		for (int i = 0; i < 2; i++) {
			assertEquals(cats[i], t.categories[i]);
			assertEquals(ids[i], t.ids[i]);
		}
	}

	@Test
	public void answeringMarksTheChoicesMovesTheCountersAndStoresProgress() {
		QuestionActivity a = range(home(), 6, 1, 3).get();
		assertEquals("1/3", text(a, R.id.q_1));
		Question q = a.test.question();
		int wrong = (q.getCorrect() + 1) % 5;
		choice(a, wrong).performClick();
		// b3p marks the wrong choice given and b4p the correct one.
		assertEquals(R.drawable.b3p, background(choice(a, wrong)));
		assertEquals(R.drawable.b4p, background(choice(a, q.getCorrect())));
		// The question's own count shows it answered once and wrong once; the position stays at
		// 1/3 until the next tap.
		assertEquals("Q: 1/1", text(a, R.id.q_4));
		assertEquals("1/3", text(a, R.id.q_1));
		Question stored = DB.get(55, 1);
		assertEquals(1, stored.answered);
		assertEquals(1, stored.errors);
		choice(a, 0).performClick();
		assertEquals("2/3", text(a, R.id.q_1));
		assertEquals("E: 1 C:0", text(a, R.id.q_2));
	}

	@Test
	public void withClickToContinueOffTheNextQuestionComesAfterTheDelay() {
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
				.putBoolean("question_click", false).putString("question_delay", "2").commit();
		QuestionActivity a = range(home(), 6, 1, 3).get();
		choice(a, a.test.question().getCorrect()).performClick();
		// At 1.9 s it is still on question 1; at 2.1 s it is on question 2.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals("1/3", text(a, R.id.q_1));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("2/3", text(a, R.id.q_1));
	}

	@Test
	public void skipShowsTheRightAnswerAndCountsItLeft() {
		QuestionActivity a = range(home(), 6, 1, 3).get();
		Question q = a.test.question();
		// The first skip shows the correct choice and counts the question as left without moving
		// on; the second skip moves on.
		shadowOf(a).clickMenuItem(R.id.menu_next);
		assertEquals(R.drawable.b4p, background(choice(a, q.getCorrect())));
		assertEquals(1, a.test.passed);
		assertEquals("1/3", text(a, R.id.q_1));
		shadowOf(a).clickMenuItem(R.id.menu_next);
		assertEquals("2/3", text(a, R.id.q_1));
	}

	@Test
	public void starAndUnstarAreStoredWithTheQuestion() {
		QuestionActivity a = range(home(), 6, 1, 3).get();
		// ActionBarSherlock's MenuBuilder is inflated with the question menu, so
		// onPrepareOptionsMenu can switch between the two star items.
		MenuBuilder menu = new MenuBuilder(a);
		a.getSupportMenuInflater().inflate(R.menu.activity_question, menu);
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_star_off).isVisible() && !menu.findItem(R.id.menu_star_on).isVisible());
		shadowOf(a).clickMenuItem(R.id.menu_star_off);
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_star_on).isVisible() && !menu.findItem(R.id.menu_star_off).isVisible());
		// Answering stores the star with question 1 of category 55.
		answer(a, 1);
		assertEquals(1, DB.get(55, 1).starred);
		// On question 2, starring and then unstarring leaves it stored as not starred.
		shadowOf(a).clickMenuItem(R.id.menu_star_off);
		shadowOf(a).clickMenuItem(R.id.menu_star_on);
		answer(a, 1);
		assertEquals(0, DB.get(55, 2).starred);
	}

	@Test
	public void aTestLeftHalfWayIsOfferedAgain() {
		ActivityController<ExamActivity> home = home();
		// Questions 10 to 14, one answered, then the screen is closed and destroyed.
		ActivityController<QuestionActivity> q = range(home, 6, 10, 14);
		answer(q.get(), 1);
		q.get().onBackPressed();
		q.pause().stop().destroy();
		home.resume();
		clickRow(home.get(), R.id.main_list, 6);
		// Positive resumes the saved test at its second question, id 11.
		press(AlertDialog.BUTTON_POSITIVE);
		QuestionActivity again = follow(home, QuestionActivity.class).get();
		assertEquals("2/5", text(again, R.id.q_1));
		assertEquals(11, again.test.question().id);
		again.onBackPressed();
		home.resume();
		clickRow(home.get(), R.id.main_list, 6);
		// Negative drops the saved test and opens the first range picker instead.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(App.getContext().getString(R.string.picker_title1), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void rangePickersGiveATestOfThatRangeOfTheChosenSpeciality() {
		ActivityController<ExamActivity> home = home();
		clickRow(home.get(), R.id.main_list, 7);
		// Progress 99 starts at question 100; the second picker's max is what remains, 350 - 100.
		find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(99);
		press(AlertDialog.BUTTON_POSITIVE);
		SeekBar to = find(dialog().getWindow().getDecorView(), SeekBar.class);
		assertEquals(350 - 100, to.getMax());
		to.setProgress(4);
		press(AlertDialog.BUTTON_POSITIVE);
		QuestionActivity a = follow(home, QuestionActivity.class).get();
		assertEquals(5, a.test.getSize());
		Question q = a.test.question();
		// Row 7 gives questions of category 0 here, starting at id 100.
		assertEquals(0, q.category);
		assertEquals(100, q.id);
	}

	@Test
	public void reviewShowsRightAndGivenAnswersAndWraps() {
		QuestionActivity a = range(home(), 6, 1, 3).get();
		Question first = a.test.question();
		// Question 1 is answered wrong, questions 2 and 3 right.
		answer(a, 0);
		answer(a, 1);
		answer(a, 1);
		a.findViewById(R.id.rev_btn).performClick();
		RevActivity r = org.robolectric.Robolectric.buildActivity(RevActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals(first.question, text(r, R.id.qb_0));
		// In review, question 1's correct choice is marked b4p and the wrong one given, (correct +
		// 1) % 5, is marked b3p; view ids add one to the position.
		assertEquals(R.drawable.b4p, background(r.findViewById(App.getId("qb_" + (first.getCorrect() + 1)))));
		assertEquals(R.drawable.b3p, background(r.findViewById(App.getId("qb_" + ((first.getCorrect() + 1) % 5 + 1)))));
		// Prev from the first question wraps to the last, question 3 of category 55, and next
		// wraps back to the first.
		shadowOf(r).clickMenuItem(R.id.menu_prev);
		assertEquals(DB.get(55, 3).question, text(r, R.id.qb_0));
		shadowOf(r).clickMenuItem(R.id.menu_next);
		assertEquals(first.question, text(r, R.id.qb_0));
	}

	@Test
	public void reviewOfASkippedQuestionMarksOnlyItsRightChoice() {
		QuestionActivity a = range(home(), 6, 1, 2).get();
		Question skipped = a.test.question();
		answer(a, -1);
		answer(a, 1);
		a.findViewById(R.id.rev_btn).performClick();
		RevActivity r = org.robolectric.Robolectric.buildActivity(RevActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		for (int i = 0; i < 5; i++)
			assertEquals(i == skipped.getCorrect() ? R.drawable.b4p : R.drawable.q_bck, background(r.findViewById(App.getId("qb_" + (i + 1)))));
		// The question text has no background, both for the skipped question and for the answered
		// one after it.
		assertNull(r.findViewById(R.id.qb_0).getBackground());
		shadowOf(r).clickMenuItem(R.id.menu_next);
		assertNull(r.findViewById(R.id.qb_0).getBackground());
	}

	@Test
	public void retryAllAndRetryOnlyTheWrongAndLeftOnes() {
		ActivityController<QuestionActivity> c = range(home(), 6, 1, 3);
		for (int i = 0; i < 3; i++) answer(c.get(), 1);
		// rip_btn repeats all three questions with the counter back at 1/3.
		c.get().findViewById(R.id.rip_btn).performClick();
		ActivityController<QuestionActivity> all = follow(c, QuestionActivity.class);
		var t = all.get().test;
		assertEquals(3, t.getSize());
		assertEquals("1/3", text(all.get(), R.id.q_1));
		answer(all.get(), 0);
		answer(all.get(), 1);
		answer(all.get(), -1);
		// One wrong and one skipped: err_btn builds a test of those two, starting at question 1
		// with its counters at zero.
		all.get().findViewById(R.id.err_btn).performClick();
		ActivityController<QuestionActivity> errors = follow(all, QuestionActivity.class);
		t = errors.get().test;
		assertEquals(2, t.getSize());
		assertEquals(1, t.question().id);
		assertEquals(0, t.correct + t.errors + t.passed);
		answer(errors.get(), 1);
		answer(errors.get(), 1);
		// With nothing wrong or left, err_btn starts no activity and the results page stays.
		errors.get().findViewById(R.id.err_btn).performClick();
		assertNull(shadowOf(errors.get()).getNextStartedActivity());
		assertEquals(1, ((ViewSwitcher) errors.get().findViewById(R.id.q_switcher)).getDisplayedChild());
	}
}
