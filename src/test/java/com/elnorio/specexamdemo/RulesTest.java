/*
 * Checks the practice rules against a small bank: before each test, bank seeds category 3 with
 * questions 1 to 5, and range builds a custom test over a run of those ids. Tests drive a Test
 * through question, answerQuestion and next, in that order, then read its counters, its ans array
 * and the rows DB keeps. insert writes one question as a tab-separated line on a writable database
 * that it closes afterwards.
 */
package com.elnorio.specexamdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;

import java.util.HashSet;
import java.util.Set;

/** The rules the practice jobs rest on: scoring, answers, resets, the test modes, the bank. */
public class RulesTest extends AppTest {

	/**
	 * Fields go in the order category, id, correct choice, the five choices A to E, the text
	 * Q<cat>/<id>, then answered, errors and timed; importKeepsTheProgressOfAQuestionAlreadyThere
	 * writes lines in the same layout.
	 */
	static void insert(int cat, int id, int correct, int answered, int errors, int timed) {
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		DB.insert(cat + "\t" + id + "\t" + correct + "\tA\tB\tC\tD\tE\tQ" + cat + "/" + id + "\t" + answered + "\t" + errors + "\t" + timed, db);
		db.close();
	}

	@Before
	public void bank() {
		// The correct choice is id % 5, so ids 1 to 4 get 1 to 4 and id 5 gets 0; every progress
		// counter starts at zero.
		for (int id = 1; id <= 5; id++) insert(3, id, id % 5, 0, 0, 0);
	}

	static com.elnorio.specexamdemo.Test range(int from, int to) {
		// The count is to - from + 1, so range(1, 3) asks for three questions starting at id 1.
		return TestFactory.createTest("3", false, false, false, false, false, false, to - from + 1, from);
	}

	@org.junit.Test
	public void scoreCostsAQuarterAnErrorOnlyInSimulations() {
		com.elnorio.specexamdemo.Test t = new com.elnorio.specexamdemo.Test();
		t.type = com.elnorio.specexamdemo.Test.SIMULATION;
		t.correct = 30;
		t.errors = 8;
		t.passed = 22;
		// 30 correct answers, less a quarter of 8 errors, gives 30 - 2 = 28; passed questions cost
		// nothing.
		assertEquals(28f, t.getScore(), 0f);
		t.type = com.elnorio.specexamdemo.Test.CUSTOM;
		// Outside simulations there is no score, which getScore shows as NaN.
		assertTrue(Float.isNaN(t.getScore()));
	}

	@org.junit.Test
	public void answersAreRecordedByTheirOriginalChoiceWithTheQuestionsProgress() {
		com.elnorio.specexamdemo.Test t = range(1, 3);
		Question q = t.question();
		// The time is measured from the start passed in, so a start 4000 ms back must store
		// between 4000 and 5000 ms in timed.
		t.answerQuestion(q, q.getCorrect(), System.currentTimeMillis() - 4000);
		t.next();
		Question stored = DB.get(3, 1);
		assertEquals(1, stored.answered);
		assertTrue(stored.timed >= 4000 && stored.timed < 5000);
		q = t.question();
		q.shuffle();
		// After shuffle, getCorrect is a shuffled position, and adding 1 mod 5 picks another of
		// the five choices.
		int wrong = (q.getCorrect() + 1) % 5;
		t.answerQuestion(q, wrong, System.currentTimeMillis());
		t.next();
		// -1 leaves the question unanswered, so it counts as passed, not as an error.
		t.answerQuestion(t.question(), -1, System.currentTimeMillis());
		// ans holds the original choice, mapped back through getOriginal, not the shuffled
		// position.
		assertArrayEquals(new int[] { 1, q.getOriginal(wrong), -1 }, t.ans);
		assertEquals(1, t.correct);
		assertEquals(1, t.errors);
		assertEquals(1, t.passed);
		assertEquals(1, DB.get(3, 2).errors);
		// All three are answered, so the test must be finished even though next was not called
		// after the last one.
		assertTrue(t.isFinished());
	}

	@org.junit.Test
	public void resetForErrorsKeepsTheWrongAndLeftOnesOrEndsTheTest() {
		com.elnorio.specexamdemo.Test t = range(1, 3);
		for (int i = 0; i < 3; i++) {
			Question q = t.question();
			// Question 1 gets the right answer, question 2 a wrong one, and question 3 none.
			t.answerQuestion(q, i == 0 ? q.getCorrect() : i == 1 ? (q.getCorrect() + 1) % 5 : -1, 0);
			t.next();
		}
		// reset(true) must keep only the wrong and left ids (2 and 3), go back to position 0 with
		// zeroed counters, and make the test CUSTOM.
		t.reset(true);
		assertEquals(com.elnorio.specexamdemo.Test.CUSTOM, t.type);
		assertArrayEquals(new int[] { 2, 3 }, t.ids);
		assertEquals(0, t.cq);
		assertEquals(0, t.errors + t.passed + t.correct);
		for (int i = 0; i < 2; i++) {
			Question q = t.question();
			t.answerQuestion(q, q.getCorrect(), 0);
			t.next();
		}
		// Once nothing is wrong or left, a further reset(true) leaves an empty test.
		t.reset(true);
		assertEquals(0, t.getSize());
		t = range(1, 2);
		t.answerQuestion(t.question(), -1, 0);
		// reset(false) keeps every question and sets each answer back to 0.
		t.reset(false);
		assertArrayEquals(new int[] { 0, 0 }, t.ans);
		assertEquals(2, t.getSize());
	}

	@org.junit.Test
	public void simulationDrawsFortyGeneralAndTwentySpecialityQuestionsWithoutRepeats() {
		// With the sixth flag set, category 7 supplies the speciality questions and category 55
		// the general ones.
		com.elnorio.specexamdemo.Test t = TestFactory.createTest("7", false, false, false, false, false, true, 0, -1);
		assertEquals(com.elnorio.specexamdemo.Test.SIMULATION, t.type);
		Set<Integer> ids = new HashSet<>();
		for (int i = 0; i < 60; i++) {
			assertEquals(i < 40 ? 55 : 7, t.categories[i]);
			assertTrue(t.ids[i] >= 1 && t.ids[i] <= (i < 40 ? 5400 : 350));
			// No id may repeat across all 60 questions, even between the two categories.
			assertTrue(ids.add(t.ids[i]));
		}
	}

	@org.junit.Test
	public void customModesFilterOrderAndCount() {
		// Ids 6 and 7 carry 1 and 3 errors.
		insert(3, 6, 0, 4, 1, 0);
		insert(3, 7, 0, 5, 3, 0);
		com.elnorio.specexamdemo.Test t = TestFactory.createTest("3", false, true, false, false, false, false, 10, -1);
		// The second flag keeps only questions with errors, most errors first, so 7 comes before 6
		// and fewer than the 10 asked for are returned.
		assertArrayEquals(new int[] { 7, 6 }, t.ids);
		t = TestFactory.createTest("3", true, false, false, false, false, false, 4, -1);
		assertEquals(4, t.getSize());
		t = TestFactory.createTest("3", false, false, false, true, false, false, 3, -1);
		// The fourth flag takes the ids in order from 1.
		assertArrayEquals(new int[] { 1, 2, 3 }, t.ids);
		assertEquals(com.elnorio.specexamdemo.Test.ERROR, TestFactory.createTest("3", false, false, false, false, true, false, 10, -1).type);
		// While DB is locked, even a plain request yields ERROR; the finally block unlocks it so
		// the lock does not outlast this test.
		DB.lock();
		try {
			assertEquals(com.elnorio.specexamdemo.Test.ERROR, TestFactory.createTest("3", false, false, false, false, false, false, 10, -1).type);
		} finally {
			DB.unlock();
		}
	}

	@org.junit.Test
	public void importKeepsTheProgressOfAQuestionAlreadyThere() {
		Question q = DB.get(3, 1);
		q.answered = 4;
		q.errors = 2;
		q.starred = 1;
		DB.put(q);
		SQLiteDatabase db = DB.getDB().getWritableDatabase();
		// Re-importing id 1 must change its text and correct choice but keep the answered, errors
		// and starred values that put stored; the new id 9 takes timed 700 from its line.
		DB.insert("3\t1\t4\tA\tB\tC\tD\tE\tNew text\t0\t0\t0", db);
		DB.insert("3\t9\t2\tA\tB\tC\tD\tE\tNine\t2\t1\t700", db);
		db.close();
		q = DB.get(3, 1);
		assertEquals("New text", q.question);
		assertEquals(4, q.correct);
		assertEquals(4, q.answered);
		assertEquals(2, q.errors);
		assertEquals(1, q.starred);
		assertEquals(700, DB.get(3, 9).timed);
	}

	@org.junit.Test
	public void questionStatsCountWrongRightAndNeverAskedByCategory() {
		insert(4, 1, 0, 3, 1, 0);
		insert(4, 2, 0, 2, 0, 0);
		// Row 0 counts wrong questions, row 1 right ones and row 2 never asked ones, per category.
		// Question 4/1 (one error) is wrong, 4/2 is right, and category 3's five untouched
		// questions are never asked; column DB.categories.length holds the totals.
		float[][] s = DB.getQuestionStats();
		assertEquals(1f, s[0][4], 0f);
		assertEquals(1f, s[1][4], 0f);
		assertEquals(5f, s[2][3], 0f);
		assertEquals(1f, s[0][DB.categories.length], 0f);
		assertEquals(5f, s[2][DB.categories.length], 0f);
	}
}
