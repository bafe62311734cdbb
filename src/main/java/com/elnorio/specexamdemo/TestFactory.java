/*
 * Builds a Test that says which questions to show, in one of three modes. Exam simulation draws 60
 * random ids. A range mode describes consecutive ids from a start id. A custom mode reads
 * category/id pairs from the OBJECTS table, filtered and ordered by the flags. Simulations share
 * the static usedIds set across calls, so later simulations skip ids already drawn. A custom test
 * that cannot run, or finds no rows, keeps type ERROR.
 */
package com.elnorio.specexamdemo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Random;

public class TestFactory {
    /**
     * Holds ids drawn by every simulation since the last reset. One set covers both general and
     * special draws, so an id taken in one pool is also skipped in the other.
     */
    public static final HashSet<Integer> usedIds = new HashSet<>();

    /**
     * Gives the upper bound for random ids, so draws fall in 1..NQ[k]. The last entry bounds
     * general questions (1..5400), and the entry at the parsed special category bounds that
     * category's draws.
     */
    public static final int[] NQ = new int[]{350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350,
            350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350,
            350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 350, 5400};

    /**
     * In exam and range modes, categories must parse as a single integer. In custom mode it is
     * pasted directly into the SQL IN list, so it must be a comma-separated list of numbers.
     */
    public static Test createTest(String categories, boolean mixQuestions, boolean errors, boolean missing, boolean rare, boolean selected, boolean examMode, int questionCount, int startingQuestionId) {
        Test test = new Test();
        test.type = Test.ERROR;
        if (examMode) {
            Random r = new Random();
            int totalQuestions = 60;
            // With 60 questions, integer math gives 40 general and 20 special slots.
            int generalQuestions = totalQuestions * 2 / 3;
            int specialQuestions = totalQuestions - generalQuestions;
            int special = Integer.parseInt(categories);
            test.from = 0;
            test.to = 0;
            test.cq = 0;
            test.type = Test.SIMULATION;
            // Sets the time limit to 90 minutes, or 5400 seconds.
            test.time = 60 * 90;
            test.categories = new int[totalQuestions];
            test.ans = new int[totalQuestions];
            // General slots use the last index of DB.categories.
            for (int i = 0; i < generalQuestions; i++)
                test.categories[i] = DB.categories.length - 1;
            for (int i = generalQuestions; i < totalQuestions; i++)
                test.categories[i] = special;
            test.ids = new int[totalQuestions];
            // The size is checked before 60 new ids are added, so it goes 0, 60, 120, 180. The
            // reset therefore happens only at the start of the fourth consecutive simulation, and
            // three simulations in a row never repeat an id.
            if (usedIds.size() >= 180) {
                usedIds.clear();
            }
            for (int i = 0; i < generalQuestions; i++) {
                int id = r.nextInt(NQ[NQ.length - 1]) + 1;
                if (usedIds.contains(id)) {
                    // Retries the same slot until an unused id comes up.
                    i--;
                } else {
                    test.ids[i] = id;
                    usedIds.add(id);
                }
            }
            for (int i = generalQuestions; i < totalQuestions; i++) {
                int id = r.nextInt(NQ[special]) + 1;
                if (usedIds.contains(id)) {
                    i--;
                } else {
                    test.ids[i] = id;
                    usedIds.add(id);
                }
            }
            return test;
        }
        if (startingQuestionId > 0) {
            // For example, startingQuestionId 101 and questionCount 20 give from=101, to=120 and
            // 20 answer slots.
            test.type = Test.FULL;
            test.from = startingQuestionId;
            test.to = startingQuestionId + questionCount - 1;
            test.cq = 0;
            test.time = 0;
            test.categories = new int[1];
            test.categories[0] = Integer.parseInt(categories);
            test.ids = new int[1];
            test.ids[0] = 1;
            test.ans = new int[questionCount];
        } else if (!DB.isLocked()) {
            String query;
            // задаём основной запрос, включающий только список категорий
            query = "SELECT CATEGORY,ID" + " FROM OBJECTS WHERE " + "CATEGORY IN (" + categories + ") ";
            // включаем в запрос вопросы ранее имевшие ошибки
            if (errors) {
                // Filters are joined with AND, so when several flags are set a row must meet every
                // one.
                query += " AND ERRORS>0 ";
            }
            // включаем в запрос вопросы с истечением времени
            if (missing) {
                query += " AND TIMED>0 ";
            }
            // включаем в запрос вопросы с установленным флагом "особенные"
            if (selected) {
                query += " AND STARRED>0 ";
            }

            // задаём правила сортировки
            // 1 приоритет:
            query += " ORDER BY ";

            // вопросы с ошибками
            if (errors) {
                // Each optional sort key ends in a comma, because CATEGORY ASC, ID ASC always
                // follows it.
                query += "ERRORS DESC,";
            }

            // вопросы с истёкшим временем
            if (missing) {
                query += "TIMED DESC,";
            }

            // флаг важности
            if (selected) {
                query += "STARRED DESC" + ",";
            }

            if(rare)
            {
                query += "ANSWERED ASC,";
            }

            // сортировка по списку номеров категорий
            query += "CATEGORY ASC" + "," +
                    // с номерами вопросов по возрастанию
                    "ID ASC";

            SQLiteDatabase db = DB.dbh.getReadableDatabase();
            Cursor cur = db.rawQuery(query, null);
            // A null or empty cursor skips to the ERROR result.
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                int[] cat = new int[cur.getCount()];
                int[] ids = new int[cur.getCount()];
                for (int i = 0; i < cat.length; i++) {
                    cat[i] = cur.getInt(0);
                    ids[i] = cur.getInt(1);
                    cur.moveToNext();
                }
                cur.close();
                // Limits the test to the rows actually found.
                int qc = Math.min(cat.length, questionCount);
                if (mixQuestions) {
                    Random r = new Random();
                    // Runs 3*qc swaps, each between one of the first qc slots and any row. This
                    // lets rows beyond the cutoff enter the test, while cat and ids are swapped
                    // together so each pair stays aligned.
                    for (int i = 0; i < qc * 3; i++) {
                        int p1 = r.nextInt(qc);
                        int p2 = r.nextInt(cat.length);
                        int catTemp = cat[p1];
                        cat[p1] = cat[p2];
                        cat[p2] = catTemp;
                        catTemp = ids[p1];
                        ids[p1] = ids[p2];
                        ids[p2] = catTemp;
                    }
                }
                // Only the first qc rows are kept; any remaining ones are dropped.
                test.categories = new int[qc];
                for (int i = 0; i < qc; i++)
                    test.categories[i] = cat[i];
                test.ids = new int[qc];
                for (int i = 0; i < qc; i++)
                    test.ids[i] = ids[i];
                test.ans = new int[qc];
                test.cq = 0;
                test.type = Test.CUSTOM;
                test.to = 0;
                test.from = 0;
                test.time = 0;
                return test;
            }
            if (cur != null) cur.close();
            // Reached when the query returned no rows.
            test.type = Test.ERROR;
        }

        return test;
    }

}
