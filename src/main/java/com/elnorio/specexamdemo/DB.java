/*
 * Keeps the question bank and the test history in static SQLite storage. init() must run first: it
 * builds the shared helper dbh, which creates OBJECTS (one row per question keyed by CATEGORY and
 * ID, with progress counters) and STATS (one row per finished test). Every other method opens a
 * database from dbh, does its work and usually closes it. There are two separate locks: updater,
 * taken through getDBLock/releaseDBLock and read by needUpdate, and the modifying flag, held by
 * synchUpdate and read by App.checkSynch. generateSynch writes the progress columns as a comma
 * list in the layout that synchUpdate reads back.
 */
package com.elnorio.specexamdemo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.elnorio.abcde.Abcde;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DB
{
	public final static String NAME="DB",TABLE="OBJECTS",STATS="STATS";
	/**
	 * Passed to the helper and compared with the stored dbversion in needUpdate. onUpgrade does
	 * nothing, so the STARRED column is added through hasAllColumns/addAllColumns instead.
	 */
	public final static int VERSION=2013;
	public static SQLiteOpenHelper dbh;
	/**
	 * The task holding the lock from getDBLock; while it is non-null, needUpdate returns true.
	 */
	public static AsyncTask updater;
	
	/**
	 * Holds 56 names. An index here is the CATEGORY value stored in OBJECTS, and the final entry
	 * is the category that allQ and synchUpdate give 5400 questions.
	 */
	public static String [] categories = { "Allergologia e immunologia clinica",
									"Anatomia patologica",
									"Anestesia e rianimazione e terapia intensiva",
									"Audiologia e foniatria",
									"Biochimica clinica",
									"Cardiochirurgia",
									"Chirurgia dell'apparato digerente",
									"Chirurgia generale",
									"Chirurgia maxillo-facciale",
									"Chirurgia pediatrica",
									"Chirurgia plastica e ricostruttiva",
									"Chirurgia toracica",
									"Chirurgia vascolare",
									"Dermatologia e venereologia",
									"Ematologia",
									"Endocrinologia e malattie del ricambio",
									"Farmacologia",
									"Gastroenterologia",
									"Genetica medica",
									"Geriatria",
									"Ginecologia e ostetricia",
									"Igiene e medicina preventiva",
									"Malattie dell'apparato cardiovascolare",
									"Malattie dell'apparato respiratorio",
									"Malattie infettive",
									"Medicina dello sport",
									"Medicina del lavoro",
									"Medicina d'emergenza-urgenza",
									"Medicina di comunita",
									"Medicina fisica e riabilitazione",
									"Medicina interna",
									"Medicina legale",
									"Medicina nucleare",
									"Medicina termale",
									"Medicina tropicale",
									"Microbiologia e virologia",
									"Nefrologia",
									"Neurochirurgia",
									"Neurofisiopatologia",
									"Neurologia",
									"Neuropsichiatria infantile",
									"Oftalmologia",
									"Oncologia",
									"Ortopedia e traumatologia",
									"Otorinolaringoiatria",
									"Patologia clinica",
									"Pediatria",
									"Psichiatria",
									"Radiodiagnostica",
									"Radioterapia",
									"Reumatologia",
									"Scienza dell'alimentazione",
									"Statistica sanitaria e biometria",
									"Tossicologia medica",
									"Urologia",
									"Medicina Generale"};
	
	/**
	 * The same names as categories without the final entry, 55 in all.
	 */
	public static String [] specs = { "Allergologia e immunologia clinica",
			"Anatomia patologica",
			"Anestesia e rianimazione e terapia intensiva",
			"Audiologia e foniatria",
			"Biochimica clinica",
			"Cardiochirurgia",
			"Chirurgia dell'apparato digerente",
			"Chirurgia generale",
			"Chirurgia maxillo-facciale",
			"Chirurgia pediatrica",
			"Chirurgia plastica e ricostruttiva",
			"Chirurgia toracica",
			"Chirurgia vascolare",
			"Dermatologia e venereologia",
			"Ematologia",
			"Endocrinologia e malattie del ricambio",
			"Farmacologia",
			"Gastroenterologia",
			"Genetica medica",
			"Geriatria",
			"Ginecologia e ostetricia",
			"Igiene e medicina preventiva",
			"Malattie dell'apparato cardiovascolare",
			"Malattie dell'apparato respiratorio",
			"Malattie infettive",
			"Medicina dello sport",
			"Medicina del lavoro",
			"Medicina d'emergenza-urgenza",
			"Medicina di comunita",
			"Medicina fisica e riabilitazione",
			"Medicina interna",
			"Medicina legale",
			"Medicina nucleare",
			"Medicina termale",
			"Medicina tropicale",
			"Microbiologia e virologia",
			"Nefrologia",
			"Neurochirurgia",
			"Neurofisiopatologia",
			"Neurologia",
			"Neuropsichiatria infantile",
			"Oftalmologia",
			"Oncologia",
			"Ortopedia e traumatologia",
			"Otorinolaringoiatria",
			"Patologia clinica",
			"Pediatria",
			"Psichiatria",
			"Radiodiagnostica",
			"Radioterapia",
			"Reumatologia",
			"Scienza dell'alimentazione",
			"Statistica sanitaria e biometria",
			"Tossicologia medica",
			"Urologia"};
	
	/**
	 * Values 0 to 55, one per categories entry. synchUpdate walks them in this order and treats
	 * the last one as the 5400-question category.
	 */
	public final static Integer [] catidx = { 0, 1, 2, 3, 4,
		5	,6	,7	,8	,9
		,10	,11	,12	,13	,14
		,15	,16	,17	,18	,19
		,20	,21	,22	,23	,24
		,25	,26	,27	,28	,29
		,30	,31	,32	,33	,34
		,35	,36	,37	,38	,39
		,40	,41	,42	,43	,44
		,45	,46	,47	,48	,49
		,50	,51	,52	,53	,54
		,55
	};
	/**
	 * Set by lock() and cleared by unlock(); it does not block any writes by itself.
	 */
	public final static AtomicBoolean modifying = new AtomicBoolean();
	
	/**
	 * Called from App.onCreate. The helper's onCreate builds the tables only when the database
	 * file is first opened, not during this call.
	 */
	public static void init ()
	{	dbh = new SQLiteOpenHelper (App.mContext,NAME,null,VERSION)
		{	@Override
			public void onCreate (SQLiteDatabase db)
			{ 	final String CREATE_TABLE =
						"CREATE TABLE "+TABLE+
						" ( "+
						"CATEGORY INT , "+	// For KEY
						"ID INT, "+			// For KEY
						"CORRECT INT, "+
						"A TEXT, "+
						"B TEXT, "+
						"C TEXT, "+
						"D TEXT, "+
						"E TEXT, "+
						"QUESTION TEXT, "+
						"ANSWERED INT, "+
						"ERRORS INT, "+
						"TIMED INT, "+
						"STARRED INT, "+
						"PRIMARY KEY(CATEGORY,ID)"+
						")";
				
					db.execSQL (CREATE_TABLE);
					
				// ID autoincrements, so ordering by ID returns tests in the order they were saved.
				final String CREATE_STATS = 
						"CREATE TABLE "+STATS+" (" +
						"ID INTEGER PRIMARY KEY AUTOINCREMENT, "+
						"SCORE REAL, "+
						"CORRECT INT, "+
						"ERRORS INT, "+
						"PASSED INT)";
					
				db.execSQL(CREATE_STATS);
			}
			
			// Empty: changing VERSION leaves the existing schema and data untouched.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}
	
	
	
	/**
	 * With 56 categories this gives 55*350+5400 = 24650 rows.
	 */
	public static int allQ () { return (categories.length-1)*350+5400; }	// 350 questions per category, 5400 for the last one (Medicina Generale)
	
	/**
	 * Any exception from the query, such as the column not existing, yields false. The database is
	 * closed either way.
	 */
	public static boolean hasAllColumns ()
	{	boolean ok = false;
		SQLiteDatabase dbw = dbh.getReadableDatabase();
		try {
			Cursor c = dbw.rawQuery("SELECT STARRED FROM OBJECTS",null);
			if (c != null) { ok = true; c.close(); }
		} catch (Exception e) { e.printStackTrace(); ok = false; }
		finally { dbw.close(); }
		return ok;
	}
	
	/**
	 * A failure, for instance when STARRED already exists, is printed and ignored.
	 */
	public static void addAllColumns ()
	{	System.err.println("ADD ALL COLUMNS");
		SQLiteDatabase dbw = dbh.getWritableDatabase();
		try {
			dbw.execSQL("ALTER TABLE OBJECTS ADD COLUMN STARRED int");
		} catch (Exception e) { e.printStackTrace(); }
		finally { dbw.close(); }
	}
	
	
	/**
	 * While a task holds the lock this returns true. Otherwise it returns true when dbversion is
	 * missing or below VERSION, or when the row count differs from allQ(); for example, 24600 rows
	 * against 24650 expected means an update is needed.
	 */
	public static boolean needUpdate ()
	{	
		if (updater == null) {
			Integer dbv = App.permaLoad("dbversion", Integer.class);
			if (dbv == null || dbv < VERSION) return true;
			SQLiteDatabase dbw = dbh.getReadableDatabase();
			boolean match = DatabaseUtils.queryNumEntries(dbw, TABLE) == allQ();
			dbw.close();
			return !match;
		}
		return true;
	}
	
	/**
	 * The first caller wins. While any task holds the lock, the same task included, this returns
	 * false.
	 */
	public static boolean getDBLock (AsyncTask task)
	{	if (updater == null) {
			updater = task;
			return true;
		}
		return false;
	}
	
	/**
	 * Only the holding task can release the lock; other callers change nothing.
	 */
	public static void releaseDBLock (AsyncTask task) { if (updater == task) updater = null; }
	
	public static SQLiteOpenHelper getDB ()
	{	return dbh; }
	
	
	/**
	 * Clears all test history and zeroes every question's progress while keeping the question
	 * text. It then resets the stored sync values so the data counts as unsynced.
	 */
	public static void resetStats ()
	{	SQLiteDatabase dbw = dbh.getWritableDatabase();
		dbw.delete(STATS, null, null);
		dbw.execSQL("UPDATE "+TABLE+" SET "+
						"ERRORS=0, " +
						"ANSWERED=0,"+
						"TIMED=0,"+
						"STARRED=0"+
						" WHERE 1");
		dbw.close();
		App.permaSave("synch_num", -1L);
		App.permaSave("synch_time", 0L);
		App.permaSave("synch_synched", false);
	}
	
	/**
	 * Removes every question row but leaves STATS; the sync values are reset as in resetStats.
	 */
	public static void resetDB ()
	{	SQLiteDatabase dbw = dbh.getWritableDatabase();
		dbw.delete(TABLE, null, null);
		dbw.close();
		App.permaSave("synch_num", -1L);
		App.permaSave("synch_time", 0L);
		App.permaSave("synch_synched", false);
	}
	
	/**
	 * entry is one tab-separated line of at least 12 fields: category, id, correct, choices A to
	 * E, question, then answered, errors and timed. Fewer fields throw
	 * ArrayIndexOutOfBoundsException. The -1 limit keeps trailing empty fields so the indexes stay
	 * fixed.
	 */
	public static void insert (String entry, SQLiteDatabase dbw)
	{	final String [] fld = entry.split("\t",-1);
		final String s = "INSERT OR REPLACE INTO "+TABLE+" ("+
					"CATEGORY,"+	// For KEY
					"ID,"+			// For KEY
					"CORRECT,"+
					"A,"+
					"B,"+
					"C,"+
					"D,"+
					"E,"+
					"QUESTION,"+
					"ANSWERED,"+
					"ERRORS,"+
					"TIMED,"+
					"STARRED)"+
					" VALUES "+
					"(?,?,?,?,?,?,?,?,?,coalesce((select ANSWERED from "+TABLE+" where category=? AND id=?),?),coalesce((select ERRORS from "+TABLE+" where category=? AND id=?),?),coalesce((select TIMED from "+TABLE+" where category=? AND id=?),?),(select STARRED from "+TABLE+" where category=? AND id=?))";
		// Each subquery gets its own category/id pair, so an existing row's ANSWERED, ERRORS,
		// TIMED and STARRED survive the replace. Fields 9 to 11 apply only when no row or a null
		// value exists, and a new row's STARRED stays null. Example: re-importing a question
		// already answered 4 times keeps 4.
		final String [] args = new String [] {
					fld[0], fld[1], fld[2], fld[3], fld[4], fld[5], fld[6], fld[7], fld[8],
					fld[0], fld[1], fld[9],
					fld[0], fld[1], fld[10],
					fld[0], fld[1], fld[11],
					fld[0], fld[1] };
		dbw.execSQL (s, args);
	}
	
	/**
	 * Matches a substring of QUESTION, and % or _ inside what act as LIKE wildcards. The caller
	 * must close the cursor; the database is left open.
	 */
	public static Cursor getContainsQuery (String what)
	{	SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor =	db.query (TABLE,
									null,
									"QUESTION LIKE ?",
									new String[] { "%"+what+"%" },
									null,
									null,
									null,
									null);
		return cursor;
	}
	
	/**
	 * Matches the given category plus the last category; for cat 3 the filter is CATEGORY IN (3,
	 * 55).
	 */
	public static Cursor getContainsQueryByCat (String what, int cat)
	{	SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor =	db.query (TABLE,
									null,
									"QUESTION LIKE ? AND CATEGORY IN (?,?)",
									new String[] { "%"+what+"%", cat+"", (categories.length-1)+"" },
									null,
									null,
									null,
									null);
		return cursor;
	}

	/**
	 * Columns 0 and 1 must be CATEGORY and ID. Returns null for a null or empty cursor; otherwise
	 * a CUSTOM Test listing every row, with the cursor left past the last row.
	 */
	public static Test testFromCursor (Cursor cursor)
	{	Test t = null;
		if (cursor != null && cursor.getCount() > 0) {
			t = new Test();
			t.cq=0; t.type = Test.CUSTOM;
			t.to=0; t.from=0; t.time=0;
			t.categories = new int [cursor.getCount()];
			t.ids = new int [cursor.getCount()];
			
			// getCount() > 0 guarantees a first row, so the do-while reads it before advancing.
			cursor.moveToPosition(0);
			int i=0;
			do {
				t.categories[i] = cursor.getInt(0);
				t.ids[i] = cursor.getInt(1);
				++i;
			} while (cursor.moveToNext());
		}
		return t;
	}
	
	/**
	 * Reads the current row without moving the cursor. Columns 0 to 12 must be in table order, as
	 * a query with a null column list returns them.
	 */
	public static Question fromCursor (Cursor cursor)
	{	Question q = null;
		if (cursor == null) return q;
	
		q = new Question();
		q.category =	cursor.getInt(0);
		q.id =			cursor.getInt(1);
		q.correct =		cursor.getInt(2);
		q.choiches[0] =	cursor.getString(3);
		q.choiches[1] =	cursor.getString(4);
		q.choiches[2] =	cursor.getString(5);
		q.choiches[3] =	cursor.getString(6);
		q.choiches[4] =	cursor.getString(7);
		q.question =	cursor.getString(8);
		q.answered =	cursor.getInt(9);
		q.errors =		cursor.getInt(10);
		q.timed =		cursor.getInt(11);
		q.starred = 	cursor.getInt(12);
		
		return q;
	}
	
	
	public static Question get (int category, int id)
	{	// Query the database for the category and id passed as parameters
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor =	db.query (TABLE,
									null,
									"CATEGORY=? AND ID=?",
									new String[] { category+"", id+"" },
									null,
									null,
									null,
									null);
		
		Question q = null;
		
		// No row for that category and id gives null.
		if (cursor != null) {
			// Only the first row is read; (CATEGORY, ID) is the primary key, so there is at most
			// one.
			if (cursor.moveToFirst()) q = fromCursor(cursor);
			cursor.close();
		}
		
		db.close();
		
		return q;
	}
	
	
	/**
	 * Returns one float[] per saved test in ID order: score, correct, errors, passed. Column 0,
	 * the ID, is skipped.
	 */
	static public List<float[]> getTestStats ()
	{	List<float[]> ll = new ArrayList<float[]> ();
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor =	db.rawQuery("SELECT * FROM "+STATS+" ORDER BY ID",null);
										
		if (cursor != null) while (cursor.moveToNext())
			ll.add(new float [] { cursor.getFloat(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4) });
		cursor.close();
		db.close();
		return ll;
	}
	
	/**
	 * Returns counts as res[group][category], with column categories.length (56) holding each
	 * group's total. Example: 10 rows with errors in category 4 set res[0][4] to 10 and add 10 to
	 * res[0][56].
	 */
	public static float[][] getQuestionStats ()
	{	final int stats = 3; // Wrong at least once, answered without errors, never answered
		final float[][] res = new float [stats][categories.length+1];
		final String [] query =
			   {
				"SELECT COUNT(ID),CATEGORY FROM "+TABLE+" WHERE ERRORS>0 GROUP BY CATEGORY",
			    "SELECT COUNT(ID),CATEGORY FROM "+TABLE+" WHERE ERRORS<=0 AND ANSWERED>0 GROUP BY CATEGORY",
			    "SELECT COUNT(ID),CATEGORY FROM "+TABLE+" WHERE ERRORS<=0 AND ANSWERED<=0 GROUP BY CATEGORY"
			   };
		SQLiteDatabase db = dbh.getReadableDatabase();
		try {
			for (int i=0; i < query.length; ++i) {
				Cursor cursor = db.rawQuery (query[i],null);
				// A result with more groups than categories leaves that group all zeros. Any
				// exception, such as a CATEGORY value above 56 overflowing the array, stops the
				// loop silently and returns whatever was filled.
				if (cursor != null && cursor.getCount() <= categories.length) {
					while (cursor.moveToNext()) {
						final int sc = cursor.getInt(1);
						res[i][sc] = cursor.getInt (0);
						res[i][categories.length] += res[i][sc];
					}
				} else {
					for (int y=0; y < categories.length; ++y) {
						res[i][y] = 0.f;
					}
				}
				cursor.close();
			}
		} catch (Exception e) {}
		db.close();
		return res;
	}
	
	public static void put (Test t)
	{
		SQLiteDatabase dbw = dbh.getWritableDatabase();
		put(t,dbw);
		dbw.close();
	}
	
	/**
	 * No ID is supplied, so each call appends a new STATS row.
	 */
	public static void put (Test q, SQLiteDatabase dbw)
	{	// Save the test result as a new stats row
		ContentValues values = new ContentValues();
		values.put ("SCORE",	q.getScore());
		values.put ("CORRECT",	q.correct);
		values.put ("ERRORS",	q.errors);
		values.put ("PASSED",	q.passed);
		dbw.insertWithOnConflict(STATS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void put (Question q)
	{	// Save the question with the given category/id...
		SQLiteDatabase dbw = dbh.getWritableDatabase();
		put (q,dbw);
		dbw.close();
	}
	
	/**
	 * Replaces the whole row for (CATEGORY, ID), progress columns included, unlike insert, which
	 * keeps existing progress.
	 */
	public static void put (Question q, SQLiteDatabase dbw)
	{	// Save the question with the given category/id...
		ContentValues values = new ContentValues();
		values.put ("CATEGORY",		q.category);
		values.put ("ID",			q.id);
		values.put ("CORRECT",		q.correct);
		values.put ("QUESTION",		q.question);
		values.put ("A",			q.choiches[0]);
		values.put ("B",			q.choiches[1]);
		values.put ("C",			q.choiches[2]);
		values.put ("D",			q.choiches[3]);
		values.put ("E",			q.choiches[4]);
		values.put ("ANSWERED",		q.answered);
		values.put ("ERRORS",		q.errors);
		values.put ("TIMED",		q.timed);
		values.put ("STARRED",		q.starred);
		dbw.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Always returns the same synch.db in the cache directory. If creating it fails, the error is
	 * printed and the File is still returned.
	 */
	static public File getSynchFile ()
	{	File outputDir = App.getContext().getCacheDir();
		File outputFile = new File(outputDir.getAbsolutePath()+"/synch.db");
		if (!outputFile.exists()) {
    	    try { outputFile.createNewFile();} catch (IOException e) {e.printStackTrace();};
		}
		return outputFile;
	}
	
	/**
	 * Writes four values per question (ANSWERED, ERRORS, TIMED, STARRED) in CATEGORY then ID
	 * order, comma separated with no trailing comma. Errors are printed and the file is returned
	 * anyway.
	 */
	static public File generateSynch ()
	{	SQLiteDatabase dbw = dbh.getReadableDatabase();
		try {
			final PrintWriter pw = new PrintWriter(new FileWriter(getSynchFile()));
			final Cursor c = dbw.rawQuery("SELECT CATEGORY,ID,ANSWERED,ERRORS,TIMED,STARRED FROM "+TABLE+" WHERE 1 ORDER BY CATEGORY,ID", null);
				
			int num = 0;
			while (c.moveToNext()) {
				// Skip CATEGORY and ID, only the progress columns are written
				for (int i=2; i < 6; ++i) {
					// num counts the values written, so a comma precedes every value but the
					// first: rows (1,0,0,0) and (2,1,0,1) give 1,0,0,0,2,1,0,1.
					if (num > 0) pw.print(',');
					++num;
					pw.print(c.getInt(i));
				}
			}
			c.close();
			pw.close();
		} catch (Exception e){e.printStackTrace();};		
		dbw.close();
		return getSynchFile();
	}
	
	public static void lock () { modifying.set(true); }
	public static void unlock () { modifying.set(false); }
	public static boolean isLocked () { return modifying.get(); }
	
	/**
	 * Expects exactly allQ()*4 values, 98600 with 56 categories; any other count posts a GET
	 * SynchEvent with status ERROR and changes nothing.
	 */
	static public Runnable synchUpdate (final String rpcf)
	{	return new Runnable () {

			@Override
			public void run() {
				// The lock is set before parsing, so App.checkSynch adds no listener while this
				// runs; every exit path unlocks.
				DB.lock();
				final String[] splt = rpcf.split(",",-1);
				if (splt.length != DB.allQ()*4) {
					Abcde.bus().post(new SynchActivity.SynchEvent(SynchService.GET,SynchActivity.SynchEvent.ERROR));
					DB.unlock();
					return;
				}
				int i=0;
				final SQLiteDatabase dbw = dbh.getWritableDatabase();
				try {
					dbw.beginTransaction();
					// Values come in groups of four per question, 350 questions per category and 5400 for the last one
					for (int ct : catidx) {
						// i moves 4 per question: category 0 uses values 0 to 1399, so category 1,
						// id 1 starts at 1400. A row missing locally matches nothing, and its four
						// values are skipped.
						for (int j=1, mn = ct == catidx.length -1 ? 5400 : 350; j <= mn; ++j, i+=4) {
							// Applied only when the incoming ANSWERED exceeds the stored one, so
							// local progress that is equal or further is kept; stored 5 against
							// incoming 3 changes nothing.
							dbw.execSQL(
								"UPDATE "+TABLE+
								" SET ANSWERED=?,"+
								"ERRORS=?,"+
								"TIMED=?,"+
								"STARRED=?"+
								" WHERE CATEGORY="+ct+" AND ID="+j+" AND "+
								"ANSWERED< ?",
								new Object[] { splt[i], splt[i+1], splt[i+2], splt[i+3], splt[i] });
						}
					}
					// Reached only after every update has run, so any exception rolls back all of
					// them.
					dbw.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					Abcde.bus().post(new SynchActivity.SynchEvent(SynchService.GET,SynchActivity.SynchEvent.ERROR));
					// The finally block still ends the transaction uncommitted, closes the
					// database and unlocks; only success posts status DONE.
					return;
				} finally {
					dbw.endTransaction();
					dbw.close();
					DB.unlock();
				}
				// Posted after finally has ended the transaction, closed the database and
				// unlocked.
				Abcde.bus().post(new SynchActivity.SynchEvent(SynchService.GET,SynchActivity.SynchEvent.DONE));
			}
			
		};
	}
}
