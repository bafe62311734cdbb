/*
 * Checks four separate parts of the library. Status saves, loads and clears annotated fields in
 * SharedPreferences or a Bundle, and one activity can write into another activity's preferences.
 * OnFlingGestureListener turns touch sequences into direction and long-press callbacks, and
 * LocationService keeps the better fix and posts an event when it changes. The expansion download
 * runs from receiver to service to client toasts.
 */
package com.elnorio.abcde;

import static com.elnorio.specexamdemo.AppTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elnorio.abcde.location.LocationService;
import com.elnorio.abcde.services.apk.APKDownloader;
import com.elnorio.abcde.services.apk.APKReceiver;
import com.elnorio.abcde.services.auth.AuthActivity;
import com.elnorio.specexamdemo.AppTest;
import com.elnorio.specexamdemo.OnFlingGestureListener;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Status, the fling listener, the location service and the expansion download. */
public class PartsTest extends AppTest {

	public static class Thing {
		@Status.inStatus public String name;
		@Status.inStatus public Integer n;
		/**
		 * The collection annotation names ArrayList as the container to build and Integer as the
		 * element type, which is why the loaded list is an ArrayList even though it was saved from
		 * List.of.
		 */
		@Status.inStatusCollection(container = ArrayList.class, content = Integer.class) public List<Integer> list;
		public String plain;
	}

	static Thing thing() {
		Thing t = new Thing();
		t.name = "nome";
		t.n = 4;
		t.list = List.of(1, 2);
		t.plain = "x";
		return t;
	}

	@Test
	public void statusSavesLoadsAndClearsAnnotatedFields() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
		Status.save(prefs, "p", thing());
		Thing back = new Thing();
		back.n = 9;
		// With preferences, n keeps the 9 it was set to before loading while name and list are
		// filled in. The unannotated plain field is never written.
		Status.load(prefs, "p", back);
		assertEquals("nome", back.name);
		assertEquals(Integer.valueOf(9), back.n);
		assertEquals(List.of(1, 2), back.list);
		assertTrue(back.list instanceof ArrayList);
		assertNull(back.plain);
		Status.clear(prefs, "p", back);
		assertTrue(prefs.getAll().isEmpty());

		Bundle b = new Bundle();
		Status.save(b, thing());
		// A Bundle entry named with an underscore and the field name, holding a JSON value, is
		// read back into plain even though plain has no annotation. Clearing removes only the
		// annotated keys, so "_plain" remains.
		b.putString("_plain", "\"y\"");
		back = new Thing();
		back.n = 9;
		Status.load(b, back);
		assertEquals(Integer.valueOf(4), back.n);
		assertEquals("y", back.plain);
		Status.clear(b, back);
		assertTrue(b.keySet().equals(java.util.Set.of("_plain")));

		BaseActivity from = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// The value is written into the preferences of AuthActivity, which a fresh AuthActivity
		// then reads with getPrefString.
		from.saveInActivityStatus(AuthActivity.class, "", "test", "{}");
		assertEquals("{}", Robolectric.buildActivity(AuthActivity.class).setup().get().getPrefString("test"));
	}

	@Test
	public void htmlTextShowsAnImageThatIsNoDrawableAsAPlaceholder() {
		// "b1" names an existing drawable and "nessuna" does not, yet both image tags become
		// ImageSpans.
		android.text.Spanned html = AbcdeApp.toHtml("<img src=\"b1\"> e <img src=\"nessuna\">");
		assertEquals(2, html.getSpans(0, html.length(), android.text.style.ImageSpan.class).length);
	}

	@Test
	public void flingsInEachDirectionAndALongPress() {
		List<String> got = new ArrayList<>();
		OnFlingGestureListener l = new OnFlingGestureListener() {
			public void onRightToLeft() { got.add("rl"); }
			public void onLeftToRight() { got.add("lr"); }
			public void onBottomToTop() { got.add("bt"); }
			public void onTopToBottom() { got.add("tb"); }
			public void onLongPression() { got.add("long"); }
		};
		View v = new View(RuntimeEnvironment.getApplication());
		// Each row is a start x, start y, end x and end y. The rows move 200 pixels in turn right
		// to left, left to right, bottom to top and top to bottom, which matches the order of the
		// expected list.
		float[][] moves = { { 300, 200, 100, 200 }, { 100, 200, 300, 200 }, { 200, 300, 200, 100 }, { 200, 100, 200, 300 } };
		for (float[] m : moves) {
			long t = SystemClock.uptimeMillis();
			// Each gesture is a down, a move to the midpoint and an up 20 ms later, so every
			// stroke is a fast fling.
			l.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, m[0], m[1], 0));
			l.onTouch(v, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (m[0] + m[2]) / 2, (m[1] + m[3]) / 2, 0));
			l.onTouch(v, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, m[2], m[3], 0));
		}
		long t = SystemClock.uptimeMillis();
		// A down with no up, followed by two seconds of main-looper time, is what fires the long
		// press.
		l.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("rl", "lr", "bt", "tb", "long"), got);
	}

	final List<LocationService.onBetterLocation> better = new ArrayList<>();

	@Subscribe
	public void better(LocationService.onBetterLocation e) { better.add(e); }

	/**
	 * Builds a fix with a fixed longitude of 12, so the tests tell fixes apart by latitude,
	 * accuracy and time.
	 */
	static Location fix(String provider, double lat, float accuracy, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(12);
		l.setAccuracy(accuracy);
		l.setTime(time);
		return l;
	}

	@Test
	public void locationTakesTheBetterFixAndStops() {
		Context ctx = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		LocationService.init(ctx, 10, 5);
		// With no last-known fixes, the location it reports has latitude 0.
		assertEquals(0, LocationService.getLocation().getLatitude(), 0);
		long now = System.currentTimeMillis();
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 41, 50, now));
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 42, 10, now));
		// Both providers now have a fix of the same age. The GPS fix, accurate to 10 metres, is
		// preferred over the network fix accurate to 50, so latitude 42 is taken.
		LocationService.init(ctx, 10, 5);
		assertEquals(42, LocationService.getLocation().getLatitude(), 0);
		Abcde.bus().register(this);
		// A newer fix accurate to 5 metres replaces the current one and posts one event. The later
		// fix accurate to 500 metres is ignored, so exactly one event is counted.
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 43, 5, now + 1000));
		idle();
		assertEquals(43, LocationService.getLocation().getLatitude(), 0);
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 44, 500, now + 2000));
		idle();
		assertEquals(43, LocationService.getLocation().getLatitude(), 0);
		assertEquals(1, better.size());
		LocationService.stop(ctx);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// A step of 0.001 degrees of longitude at the equator is about 111.19 metres. For this
		// step, d[1] and d[2] come out as 1 and 0.
		double[] d = LocationService.distanceFrom(0, 0, 0, 0.001);
		assertEquals(111.19, d[0], 0.01);
		assertArrayEquals(new double[] { 1, 0 }, new double[] { d[1], d[2] }, 1e-9);
	}

	@Test
	public void expansionDownloadIsRefusedItsLicenceAndTheClientIsTold() {
		ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class).create();
		// The stub is created before start so that the activity connects to it when it starts and
		// receives the downloader's callbacks.
		c.get().mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(c.get(), APKDownloader.class);
		c.start().resume();
		idle();
		// The receiver starts APKDownloader. Running that service's intent ends with the licence
		// refused, which is reported to the client through APK.onStateChanged.
		new APKReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(APKDownloader.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(APKDownloader.class, service).create().handleIntent();
		idle();
		assertEquals("Download non riuscito: licenza non valida", ShadowToast.getTextOfLatestToast());
		assertTrue(c.get().needDownload);
		// A total of 200 and progress of 50 give 50 * 100 / 200 = 25.
		c.get().onDownloadProgress(new DownloadProgressInfo(200, 50));
		assertEquals("Download: 25% (50 di 200 byte)", ShadowToast.getTextOfLatestToast());
	}
}
