package com.elnorio.specexamdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.net.Params;
import com.elnorio.abcde.services.auth.AuthService;
import com.elnorio.abcde.services.rpc.JsonRPC;
import com.elnorio.specexamdemo.server.StatsServer;
import com.elnorio.specexamdemo.server.SynchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** The online jobs, against the stats and sync server replacements on this machine. */
public class OnlineTest extends AppTest {
	StatsServer stats;
	SynchServer synch;
	static final Account GOOGLE = new Account("mario@gmail.com", "com.google");

	@Before
	public void servers() throws Exception {
		stats = new StatsServer(0);
		synch = new SynchServer(0);
		stats.start();
		synch.start();
		StatsService.url = stats.url();
		SynchService.url = synch.url();
		// AuthService keeps its tokens and queue in statics, which outlive each test's app.
		Field tokens = AuthService.class.getDeclaredField("tokens");
		tokens.setAccessible(true);
		tokens.set(null, new SparseArray<>());
		Field queue = AuthService.class.getDeclaredField("authIntents");
		queue.setAccessible(true);
		((List<?>) queue.get(null)).clear();
	}

	@After
	public void stop() {
		stats.stop();
		synch.stop();
	}

	static Application app() { return RuntimeEnvironment.getApplication(); }

	static void addAccount(Account a) { shadowOf(AccountManager.get(app())).addAccount(a); }

	/** Runs the services the app starts, as Android would, until none is left. */
	static void serve() {
		long quiet = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < quiet) {
			idle();
			Intent i = shadowOf(app()).getNextStartedService();
			if (i == null) {
				try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
				continue;
			}
			run(i);
			quiet = System.currentTimeMillis() + 1500;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void run(Intent i) {
		try {
			Robolectric.buildIntentService((Class) Class.forName(i.getComponent().getClassName()), i).create().handleIntent();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Finishes a short test with the settings given and runs the services it starts. */
	static void finishTest(int row, boolean allow, boolean anonymous) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("stats_name", "Mario")
				.putString("stats_pname", "Ippocrate").putBoolean("stats_anonymous", anonymous).putBoolean("stats_allow", allow).commit();
		ActivityController<QuestionActivity> q = QuestionActivityTest.range(home(), row, 1, 2);
		QuestionActivityTest.answer(q.get(), 1);
		QuestionActivityTest.answer(q.get(), -1);
		serve();
	}

	/** The rows of a stat, asked of the stats server through the app's JsonRPC. */
	static String[][] stat(int n) {
		JsonRPC.JsonResponse r = new JsonRPC(StatsService.url).call("get", n, Params.genParams().put("stat", n));
		assertNull(r.error);
		return Abcde.gson().fromJson(r.result, String[][].class);
	}

	@Test
	public void aFinishedTestIsSentWithTheUsersNameOrPseudonym() {
		addAccount(GOOGLE);
		finishTest(6, true, false);
		assertEquals("Statistiche inviate con successo", ShadowToast.getTextOfLatestToast());
		assertEquals("Mario", stat(2)[0][0]);
		String[] left = stat(1)[0];
		assertEquals("55", left[0]);
		assertEquals("2", left[1]);
		finishTest(7, true, true);
		assertEquals("Ippocrate", stat(2)[0][0]);
	}

	@Test
	public void nothingIsSentWhenSendingIsNotAllowed() {
		addAccount(GOOGLE);
		finishTest(6, false, false);
		assertEquals(1, stat(2).length);
	}

	@Test
	public void aServerDownGivesAnErrorAndNoNetworkSaysSo() {
		addAccount(GOOGLE);
		stats.stop();
		finishTest(6, true, false);
		assertEquals("Errore di connessione", ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		finishTest(7, true, false);
		assertEquals("Rete assente", ShadowToast.getTextOfLatestToast());
	}
}
