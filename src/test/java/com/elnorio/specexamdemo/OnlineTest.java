/*
 * Exercises the app's network jobs against a StatsServer and a SynchServer started fresh for each
 * test, with StatsService and SynchService pointed at them. Robolectric does not run the started
 * services by itself. serve, serveOne and serveUntil therefore take each started intent from the
 * shadow application and pass it to run, which handles it on the test thread and then idles the
 * main looper so toasts and bus posts arrive. Before each test, AuthService's static tokens and
 * queue are reset and the active Facebook session is cleared, so one test's login never answers
 * the next.
 */
package com.elnorio.specexamdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.net.Params;
import com.elnorio.abcde.services.auth.AccountFetcher;
import com.elnorio.abcde.services.auth.AuthService;
import com.elnorio.abcde.services.auth.AuthToken;
import com.elnorio.abcde.services.social.SocialService;
import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.squareup.otto.Subscribe;
import com.elnorio.abcde.services.rpc.JsonRPC;
import com.elnorio.abcde.services.rpc.RPCService;
import com.elnorio.specexamdemo.server.StatsServer;
import com.elnorio.specexamdemo.server.SynchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.lang.reflect.Field;
import java.util.List;

/** The online jobs, against the stats and sync server replacements on this machine. */
public class OnlineTest extends AppTest {
	StatsServer stats;
	SynchServer synch;
	/**
	 * A Google-type account. Auth only yields a Google token once it is added with addAccount; its
	 * name is also the account in the tokens that send and putFromElsewhere use.
	 */
	static final Account GOOGLE = new Account("mario@gmail.com", "com.google");

	@Before
	public void servers() throws Exception {
		stats = new StatsServer(0);
		synch = new SynchServer(0);
		stats.start();
		synch.start();
		// The services read these static URLs, so they must be set before any service runs; being
		// static, they replace the previous test's servers.
		StatsService.url = stats.url();
		SynchService.url = synch.url();
		// AuthService keeps its tokens and queue in statics, which outlive each test's app.
		Field tokens = AuthService.class.getDeclaredField("tokens");
		tokens.setAccessible(true);
		// A new empty SparseArray drops every token kept from an earlier test, so each test's
		// first call has to authenticate again.
		tokens.set(null, new SparseArray<>());
		// Calls queued while waiting for a token are dropped as well; a leftover one could be
		// started by this test's token and show up among the started services.
		Field queue = AuthService.class.getDeclaredField("authIntents");
		queue.setAccessible(true);
		((List<?>) queue.get(null)).clear();
		// The active session is static, so it is cleared to keep one test's opened Facebook
		// session from serving later logins.
		Session.setActiveSession(null);
	}

	@After
	public void stop() {
		stats.stop();
		synch.stop();
	}

	static Application app() { return RuntimeEnvironment.getApplication(); }

	/** The device loses both its mobile and its wifi network. */
	static void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both types get null info, so the app sees no connection at all; the tests then expect
		// "Rete assente" or "Informazioni non disponibili".
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	static void addAccount(Account a) { shadowOf(AccountManager.get(app())).addAccount(a); }

	/** Runs the services the app starts, as Android would, until none is left. */
	static void serve() {
		// The loop ends only after 1.5 s in which no service was started. Each service run pushes
		// the deadline back 1.5 s, so a chain such as auth starting a queued call runs to the end.
		// Idling delivers main-thread posts that may start more services, and the 20 ms sleep
		// gives background work time to finish.
		long quiet = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < quiet) {
			idle();
			if (serveOne()) quiet = System.currentTimeMillis() + 1500;
			else try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void run(Intent i) {
		try {
			// The class comes from the intent's component name, hence the raw Class cast.
			// handleIntent runs onHandleIntent on this thread, so the job is done when it returns;
			// an intent without a component throws here.
			Robolectric.buildIntentService((Class) Class.forName(i.getComponent().getClassName()), i).create().handleIntent();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Delivers what the job posted to the main looper, such as toasts and bus events.
		idle();
	}

	/** Finishes a short test with the settings given and runs the services it starts. */
	static void finishTest(int row, boolean allow, boolean anonymous) {
		// commit() writes synchronously, so the stats settings are in place before the test is
		// finished and sent.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("stats_name", "Niccolò Àlfieri")
				.putString("stats_pname", "Ippocrate").putBoolean("stats_anonymous", anonymous).putBoolean("stats_allow", allow).commit();
		// A two-question test from the row: the first question is answered right, the second is
		// skipped.
		ActivityController<QuestionActivity> q = QuestionActivityTest.range(home(), row, 1, 2);
		QuestionActivityTest.answer(q.get(), 1);
		QuestionActivityTest.answer(q.get(), -1);
		// Runs the services the finished test starts, the stats send among them, before the caller
		// checks toasts or the server.
		serve();
	}

	/** The rows of a stat, asked of the stats server through the app's JsonRPC. */
	static String[][] stat(int n) {
		// Both the request id and the stat parameter are n. A JSON-RPC error fails the test;
		// otherwise the result is parsed as rows of string cells.
		JsonRPC.JsonResponse r = new JsonRPC(StatsService.url).call("get", n, Params.genParams().put("stat", n));
		assertNull(r.error);
		return Abcde.gson().fromJson(r.result, String[][].class);
	}

	@Test
	public void aFinishedTestIsSentWithTheUsersNameOrPseudonym() throws Exception {
		addAccount(GOOGLE);
		// Row 6, sending allowed, not anonymous: the real name must head stat 2.
		finishTest(6, true, false);
		assertEquals("Statistiche inviate con successo", ShadowToast.getTextOfLatestToast());
		assertEquals("Niccolò Àlfieri", stat(2)[0][0]);
		// Stat 1 lists left questions as category and id. The row 6 test skipped its second
		// question, so the row reads 55 and 2.
		String[] left = stat(1)[0];
		assertEquals("55", left[0]);
		assertEquals("2", left[1]);
		// Same account, but anonymous this time: the pseudonym now heads stat 2.
		finishTest(7, true, true);
		assertEquals("Ippocrate", stat(2)[0][0]);
		// A fresh StatsService must end its worker thread when destroyed.
		destroyEndsTheWorker(Robolectric.buildIntentService(StatsService.class).create().get());
	}

	@Test
	public void nothingIsSentWhenSendingIsNotAllowed() {
		addAccount(GOOGLE);
		// Stat 2 must still hold a single row, since no send reached the server.
		finishTest(6, false, false);
		assertEquals(1, stat(2).length);
	}

	@Test
	public void aServerDownGivesAnErrorAndNoNetworkSaysSo() {
		addAccount(GOOGLE);
		// With the stats server stopped, the send fails to connect; the noNetwork case after it
		// must give a different message.
		stats.stop();
		finishTest(6, true, false);
		assertEquals("Errore di connessione", ShadowToast.getTextOfLatestToast());
		noNetwork();
		finishTest(7, true, false);
		assertEquals("Rete assente", ShadowToast.getTextOfLatestToast());
	}

	static void send(String account, String name, int type, int correct, int errors, int[] cats, int[] ids, int[] ans) {
		com.elnorio.specexamdemo.Test t = new com.elnorio.specexamdemo.Test();
		t.type = type;
		t.correct = correct;
		t.errors = errors;
		t.categories = cats;
		t.ids = ids;
		t.ans = ans;
		// The token is JSON text naming the account the test is sent for; "t" and type 1 are
		// fixed.
		Params post = Params.genParams().put("token", "{\"token\":\"t\",\"type\":1,\"account\":\"" + account + "\"}");
		// Request id 100; a JSON-RPC error fails the test.
		assertNull(new JsonRPC(StatsService.url, post).call("send", 100, Params.genParams().put("test", t).put("name", name)).error);
	}

	static String shown(android.view.View page, int id) { return ((TextView) page.findViewById(id)).getText().toString(); }

	@Test
	public void onlinePagesShowTheirStatReloadAndOpenAQuestion() {
		addAccount(GOOGLE);
		// Two results are sent before the page opens: another account with 50 right and 4 errors,
		// and this device's account with 40 right and one skipped question, category 3 id 7. The
		// asserted scores fit one point per right answer less a quarter per error: 49 and 40, so
		// the user ranks second.
		send("anna@gmail.com", "Anna", 0, 50, 4, new int[] { 55 }, new int[] { 9 }, new int[] { 0 });
		send(GOOGLE.name, "Mario", 0, 40, 0, new int[] { 3 }, new int[] { 7 }, new int[] { -1 });
		ActivityController<ExamActivity> home = home();
		clickRow(home.get(), R.id.main_list, 3);
		ActivityController<StatsActivity> c = follow(home, StatsActivity.class);
		serve();
		ViewSwitcher best = find(c.get().getFragment("online0").getView(), ViewSwitcher.class);
		// After the loads run, the best-simulations fragment must show its content child, not its
		// message child.
		assertEquals(1, best.getDisplayedChild());
		assertEquals("Migliori simulazioni", shown(best, R.id.the_stat_title));
		assertEquals("In classifica sei il n° 2", shown(best, R.id.the_user_stat));
		ListView rows = (ListView) best.findViewById(R.id.online_list);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Anna", shown(rows.getAdapter().getView(0, null, rows), R.id.title));
		assertEquals("49", shown(rows.getAdapter().getView(0, null, rows), R.id.the_stat));

		// A third account scoring 60 pushes the user to third once the menu reload runs.
		send("luca@gmail.com", "Luca", 0, 60, 0, new int[] { 1 }, new int[] { 1 }, new int[] { 1 });
		shadowOf(c.get()).clickMenuItem(R.id.menu_net);
		serve();
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("In classifica sei il n° 3", shown(best, R.id.the_user_stat));

		android.view.View left = c.get().getFragment("online1").getView();
		ListView questions = (ListView) left.findViewById(R.id.online_list);
		// The user's skipped question, category 3 id 7, is listed under its category name in the
		// online1 fragment.
		assertEquals(DB.categories[3] + " - N° 7", shown(questions.getAdapter().getView(0, null, questions), R.id.title));
		questions.performItemClick(null, 0, 0);
		Intent open = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(PQActivity.class.getName(), open.getComponent().getClassName());
		// Category and question id travel as string extras.
		assertEquals("3", open.getStringExtra("cat"));
		assertEquals("7", open.getStringExtra("qid"));

		// With the server down, a reload switches back to the message child and shows the
		// connection error.
		stats.stop();
		shadowOf(c.get()).clickMenuItem(R.id.menu_net);
		serve();
		assertEquals(0, best.getDisplayedChild());
		assertEquals("Errore di connessione...", shown(best, R.id.online_msg));
	}

	/**
	 * A token naming the Google test account, so uploads by putFromElsewhere count as the same
	 * user's.
	 */
	static final Params MARIO = Params.genParams().put("token", "{\"token\":\"t\",\"type\":1,\"account\":\"" + GOOGLE.name + "\"}");

	/** Another device of the same user puts its progress on the sync server. */
	static void putFromElsewhere(String progress) throws Exception {
		java.io.File f = java.io.File.createTempFile("synch", ".db");
		java.nio.file.Files.write(f.toPath(), progress.getBytes());
		// Uploaded as the "file" part of a put with request id 202.
		assertNull(new JsonRPC(SynchService.url, MARIO).call("put", 202, Params.genParams(), "file", f).error);
	}

	@Test
	public void theDemoEditionDoesNotSynchronise() {
		addAccount(GOOGLE);
		ActivityController<ExamActivity> home = home();
		shadowOf(home.get()).clickMenuItem(R.id.menu_synch);
		follow(home, SynchActivity.class);
		// In the demo edition, the sync screen only shows its message and starts no service.
		assertEquals(App.getContext().getString(R.string.synch_demo_msg), message());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void syncPutsAndGetsTheProgress() throws Exception {
		addAccount(GOOGLE);
		App.demo = false;
		ActivityController<ExamActivity> home = home();
		// Runs the home screen's startup check before the sync screen opens.
		serve();
		shadowOf(home.get()).clickMenuItem(R.id.menu_synch);
		ActivityController<SynchActivity> c = follow(home, SynchActivity.class);
		serve();
		SynchActivity a = c.get();
		// Both codes start at -1 while nothing has been put.
		assertEquals("Codice -1", text(a, R.id.synch_snum));
		assertEquals("Codice -1", text(a, R.id.synch_num));
		assertEquals("Dati non sincronizzati", text(a, R.id.synch_msg));
		// A put uploads the local progress: the server then reports code 0, and synch_synched is
		// saved as true.
		a.findViewById(R.id.synch_put).performClick();
		serve();
		until(() -> "Sincronizzazione riuscita".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Dati sincronizzati", text(a, R.id.synch_msg));
		assertEquals("Codice 0", text(a, R.id.synch_snum));
		assertEquals(Boolean.TRUE, App.permaLoad("synch_synched", Boolean.class));

		String progress = new String(java.nio.file.Files.readAllBytes(DB.generateSynch().toPath()));
		// On an untouched bank the generated progress starts with four zero fields. Replacing them
		// with 5,1,900,1 gives a copy that, once fetched, shows 5 answers and a star on question 1
		// of category 0. The cut assumes that prefix is present.
		putFromElsewhere("5,1,900,1" + progress.substring("0,0,0,0".length()));
		// Pausing and resuming reruns the info check, which now finds the server newer.
		c.pause().resume();
		serve();
		assertEquals("Il server ha dati più aggiornati", text(a, R.id.synch_msg));
		a.findViewById(R.id.synch_get).performClick();
		serve();
		until(() -> DB.get(0, 1).answered == 5);
		assertEquals(1, DB.get(0, 1).starred);

		// A text that is not a valid progress file: the get fails, the local code stays at 1, and
		// the server is still reported newer.
		putFromElsewhere("1,2,3");
		c.pause().resume();
		serve();
		a.findViewById(R.id.synch_get).performClick();
		serve();
		until(() -> "Sincronizzazione non riuscita".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Codice 1", text(a, R.id.synch_num));
		assertEquals("Il server ha dati più aggiornati", text(a, R.id.synch_msg));

		// Without a network, the info check hides the progress bar and reports the info as not
		// available.
		noNetwork();
		c.pause().resume();
		serve();
		assertEquals(android.view.View.GONE, a.findViewById(R.id.synch_progress).getVisibility());
		assertEquals("Informazioni non disponibili", text(a, R.id.synch_msg));
		c.pause().resume();
		// An info reply with neither error nor result must leave that message unchanged.
		Abcde.bus().post(emptyInfo());
		assertEquals("Informazioni non disponibili", text(a, R.id.synch_msg));
	}

	/** An info reply with no error and no result. */
	static RPCService.RPCFinished emptyInfo() {
		JsonRPC.JsonResponse empty = new JsonRPC.JsonResponse();
		// The INFO id makes subscribers handle it as the reply to the sync info call.
		empty.id = SynchService.INFO;
		return new RPCService.RPCFinished(empty);
	}

	@Test
	public void theStartupCheckTellsWhenTheServerDiffers() throws Exception {
		addAccount(GOOGLE);
		App.demo = false;
		// Locally the code is 0 and already synced; the two puts from elsewhere move the server
		// past that code.
		App.permaSave("synch_num", 0L);
		App.permaSave("synch_synched", true);
		putFromElsewhere("1");
		putFromElsewhere("2");
		ActivityController<ExamActivity> home = home();
		// An empty info reply must not count as a completed startup check.
		Abcde.bus().post(emptyInfo());
		assertTrue(!App.synch_checked);
		// Resuming reruns the check, which finds that the server differs and opens the sync
		// dialog.
		home.pause().resume();
		serve();
		assertEquals("Sincronizzazione Database", shadowOf(dialog()).getTitle().toString());
	}

	/**
	 * The method extra names the JSON-RPC method; the auth tests use the intent only as a call
	 * held behind authentication.
	 */
	static Intent rpc(String method) { return new Intent(app(), StatsService.class).putExtra("method", method); }

	/** Runs the services started until the one given starts, which is returned unrun. */
	static Intent serveUntil(Intent expected) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent i = shadowOf(app()).getNextStartedService();
			// Compared by identity, so the expected intent must be the very object handed to
			// startService. Services started before it are run, it is returned unrun, and after 10
			// s the test fails.
			if (i == expected) return i;
			if (i != null) run(i);
			else try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		throw new AssertionError("not started: " + expected);
	}

	@Test
	public void aGoogleAccountGetsATokenAndStartsTheQueuedCall() {
		// With no account, the call is dropped and nothing is started.
		AuthService.startService(app(), rpc("none"));
		assertNull(shadowOf(app()).getNextStartedService());
		addAccount(GOOGLE);
		Intent call = rpc("get");
		// With an account present, startService first starts an authentication service and keeps
		// the call queued until a Google token is ready.
		AuthService.startService(app(), call);
		// a Facebook session opening meanwhile does not start the call waiting for Google
		Intent auth = shadowOf(app()).getNextStartedService();
		AuthService.tokenReady(AuthToken.FACEBOOK);
		assertNull(shadowOf(app()).peekNextStartedService());
		// Running the auth service yields the Google token and releases the queued call.
		run(auth);
		serveUntil(call);
		AuthToken token = AuthService.getToken();
		assertEquals(GOOGLE.name, token.account.name);
		String old = token.token;
		assertTrue(old.startsWith("g-"));
		// Invalidate drops the Google token; Authenticate then gets a new one, which must differ
		// from the old.
		AuthService.Invalidate(app(), AuthToken.GOOGLE);
		serve();
		assertNull(AuthService.getToken());
		AuthService.Authenticate(app());
		serve();
		assertTrue(!old.equals(AuthService.getToken().token));
	}

	@Test
	public void aTokenNeedingPermissionAsksTheUserAndTakesTheAnswer() {
		addAccount(GOOGLE);
		InfoActivity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// Three rounds. Granted with data gives no error, refused gives NOT_GRANTED, and granted
		// without data gives IO_ERROR.
		int[] results = { Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_OK };
		Intent[] data = { new Intent(), new Intent(), null };
		int[] errors = { AuthToken.NONE, AuthToken.NOT_GRANTED, AuthToken.IO_ERROR };
		for (int i = 0; i < 3; i++) {
			// Listing the account here makes the next Google token request need the user's
			// permission.
			GoogleAuthUtil.askPermission.add(GOOGLE.name);
			Intent call = rpc("get");
			AuthService.startService(a, call);
			// Runs one service per poll until the auth flow starts the permission activity for a
			// result.
			until(() -> { serveOne(); return shadowOf(a).peekNextStartedActivityForResult() != null; });
			ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(AuthService.AuthMessage.AUTH_ASK_PERMISSION, asked.requestCode);
			// The user's answer goes back to InfoActivity as an activity result; serveUntil then
			// runs until the queued call starts.
			shadowOf(a).receiveResult(asked.intent, results[i], data[i]);
			serveUntil(call);
			assertEquals(errors[i], AuthService.getToken(AuthToken.GOOGLE).error);
		}
	}

	/** Destroys a service as Android does once its intents are handled: its worker thread ends. */
	static void destroyEndsTheWorker(android.app.IntentService s) throws Exception {
		// IntentService keeps its worker looper in a private field. The thread is read before
		// onDestroy, which quits that looper.
		Field f = android.app.IntentService.class.getDeclaredField("mServiceLooper");
		f.setAccessible(true);
		Thread worker = ((android.os.Looper) f.get(s)).getThread();
		s.onDestroy();
		// Waits at most 5 s; a worker still alive after that fails the test.
		worker.join(5000);
		assertTrue(!worker.isAlive());
	}

	/** Runs the next service started, if any. */
	static boolean serveOne() {
		Intent i = shadowOf(app()).getNextStartedService();
		if (i != null) run(i);
		return i != null;
	}

	/** Collects what SocialService reports on the bus. */
	public static class Pings {
		/**
		 * Filled by Otto with each SocialServicePing posted while this object is registered on the
		 * bus.
		 */
		final List<SocialService.SocialServicePing> got = new java.util.ArrayList<>();

		@Subscribe
		public void ping(SocialService.SocialServicePing p) { got.add(p); }
	}

	@Test
	public void facebookLoginGoesThroughTheActivityAndSocialPostsReportBack() throws Exception {
		// An account of the Facebook type, so authentication goes through a Facebook session.
		addAccount(new Account("mario.rossi", AccountFetcher.FACEBOOK));
		InfoActivity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
		Pings pings = new Pings();
		Abcde.bus().register(pings);
		SocialService.SocialMessage msg = new SocialService.SocialMessage();
		msg.setFacebookMessage(Params.genParams().put("message", "Ciao"));
		// Posting before any login reports nothing on the bus.
		run(new Intent(app(), SocialService.class).putExtra("msg", Abcde.gson().toJson(msg)));
		assertTrue(pings.got.isEmpty());

		Intent call = rpc("get");
		AuthService.startService(a, call);
		serveUntil(call);
		// Authentication opened the Facebook session and took its access token as the app's token.
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(Session.getActiveSession().getAccessToken(), AuthService.getToken().token);
		// With a token in place the post runs, and the first ping it reports is IO_ERROR.
		SocialService.postSocialMessage(a, msg);
		until(() -> { serveOne(); return !pings.got.isEmpty(); });
		assertEquals(SocialService.SocialServicePing.IO_ERROR, pings.got.get(0).what);
		destroyEndsTheWorker(Robolectric.buildIntentService(SocialService.class).create().get());
	}
}
