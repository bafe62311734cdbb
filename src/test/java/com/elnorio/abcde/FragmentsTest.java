/*
 * Hosts fragments in a plain BaseActivity to check how BaseFragment reads its arguments into
 * fields, exchanges bus events with its activity, keeps its annotated status across stop and
 * restart, and runs a contextual action bar. It also checks that GenericPagerAdapter builds pages
 * from their stored arguments and titles, and that SlideMenu shows, hides and toggles single and
 * double menus that can each hold a fragment.
 */
package com.elnorio.abcde;

import static com.elnorio.specexamdemo.AppTest.find;
import static com.elnorio.specexamdemo.AppTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elnorio.abcde.services.auth.AuthActivity;
import com.elnorio.abcde.ui.GenericPagerAdapter;
import com.elnorio.abcde.ui.SlideMenu;
import com.elnorio.specexamdemo.AppTest;
import com.elnorio.specexamdemo.R;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** BaseFragment, the pager adapter and the slide menu, in a BaseActivity. */
public class FragmentsTest extends AppTest {
	ActivityController<BaseActivity> c;
	BaseActivity a;

	/** A caller's fragment: its public fields come from its arguments. */
	public static class Page extends BaseFragment {
		public String label;
		public Integer count;
		/**
		 * Only this annotated field is part of the status that setPermanentStatus keeps across a
		 * stop.
		 */
		@Status.inStatus public String note;
		public BaseActivity.ToFragment told;
		public final List<String> cab = new ArrayList<>();

		@Override
		public View prepareView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TextView tv = new TextView(getActivity());
			tv.setText(label);
			return tv;
		}

		@Subscribe
		@Override
		public void activityStatusChanged(BaseActivity.ToFragment bf) { told = bf; }

		public void cab(boolean on) {
			// The callback records "start" when the action mode is created and "stop" when it is
			// destroyed, so the list shows whether startCAB and stopCAB reached it.
			setCABCallback(new ActionMode.Callback() {
				public boolean onCreateActionMode(ActionMode mode, Menu menu) { cab.add("start"); return true; }
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
				public void onDestroyActionMode(ActionMode mode) { cab.add("stop"); }
			});
			if (on) startCAB(); else stopCAB();
		}
	}

	final List<BaseActivity.FromFragment> fromFragments = new ArrayList<>();

	@Subscribe
	public void from(BaseActivity.FromFragment e) { fromFragments.add(e); }

	@Before
	public void host() {
		c = Robolectric.buildActivity(BaseActivity.class).setup();
		a = c.get();
		// A bare frame with a known id serves as the container that add() and the fragment
		// transactions target.
		FrameLayout frame = new FrameLayout(a);
		frame.setId(0x7f0f0001);
		a.setContentView(frame);
	}

	Page add(Page p) {
		// A commit only queues the transaction; idle() runs it, so the fragment has been attached
		// and its fields filled before it is returned.
		a.fragmentManager().beginTransaction().add(0x7f0f0001, p).commit();
		idle();
		return p;
	}

	@Test
	public void fragmentTakesItsArgumentsTalksToItsActivityAndKeepsItsStatus() {
		// After the class come the tag "p1", which getFragment later finds it by, and then pairs
		// of argument keys and values.
		Page p = add(BaseFragment.newInstance(Page.class, "p1", "_label", "ciao", "_count", 3));
		assertEquals("ciao", p.label);
		assertEquals(Integer.valueOf(3), p.count);
		assertSame(p, a.getFragment("p1"));
		assertSame(a, p.told.activity);
		assertEquals(Integer.valueOf(5), new Page().setArgs("x", 5).getArgs("x", Integer.class));
		assertEquals("", p.getActivityString("id"));
		p.setActivityData("needDownload", true);
		assertTrue(a.needDownload);

		// Registering only at this point means fromFragments holds just the event from
		// fragmentStatusChanged.
		Abcde.bus().register(this);
		p.fragmentStatusChanged();
		assertSame(p, fromFragments.get(0).fragment);

		p.setPermanentStatus(true);
		p.note = "nota";
		// The note is set before the stop and wiped before the restart, so the only way it can
		// read "nota" again is through the saved status.
		c.pause().stop();
		p.note = null;
		c.restart().start().resume();
		assertEquals("nota", p.note);
		assertSame(p, a.getFragment("p1"));

		p.cab(true);
		p.cab(false);
		assertEquals(List.of("start", "stop"), p.cab);
	}

	@Test
	public void pagerAdapterMakesPagesWithTheirArgumentsAndTitles() {
		ViewPager pager = new ViewPager(a);
		pager.setId(0x7f0f0002);
		a.setContentView(pager);
		GenericPagerAdapter adapter = new GenericPagerAdapter(a.fragmentManager(), a);
		// The label is given as JSON, hence the quoted "uno". The "PageTitle" pair sets the title
		// that getPageTitle returns.
		adapter.addPageInfo(Page.class, "_label", "\"uno\"", "PageTitle", "Primo");
		GenericPagerAdapter.PageInfo second = GenericPagerAdapter.PageInfo.newPageInfo(Page.class)
				.addJson("_count", 2).addString("_label", "due").addInteger("n", 4).addParcelable("b", new Bundle());
		second.setTitle("Secondo");
		adapter.addPageInfo(second);
		pager.setAdapter(adapter);
		idle();
		assertEquals("Primo", adapter.getPageTitle(0));
		assertEquals("Secondo", adapter.getPageTitle(1));
		Page first = (Page) adapter.getItem(0);
		Page two = (Page) adapter.getItem(1);
		assertEquals(4, two.getArguments().getInt("n"));
		// getItem only creates the fragments, so they are added by hand. Their arguments become
		// fields only once they are attached.
		a.fragmentManager().beginTransaction().add(0x7f0f0002, first).add(0x7f0f0002, two).commit();
		idle();
		assertEquals("uno", first.label);
		assertEquals(Integer.valueOf(2), two.count);
		assertEquals("due", two.label);
		assertEquals("uno", find(pager, TextView.class).getText().toString());
		adapter.clear();
		assertEquals(0, adapter.getCount());
		adapter.addPageInfo(Page.class, "_label", "\"tre\"");
		// After clear(), a page added at position 0 is looked up by the tag the pager's adapter
		// gives that position, and it carries the new label.
		idle();
		assertEquals("tre", ((Page) a.fragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0")).label);
	}

	@Test
	public void slideMenusShowHideToggleAndHoldAFragment() {
		SlideMenu left = SlideMenu.addSlideMenu(a, R.layout.activity_main, 0x7f0f0003);
		View menu = a.findViewById(R.id.main_switcher);
		((ViewGroup) menu).getChildAt(0).setId(0x7f0f0003);
		left.show();
		assertTrue(menu.isShown());
		left.hide();
		assertFalse(menu.isShown());
		left.toggle();
		assertTrue(menu.isShown());
		left.setContent(BaseFragment.newInstance(Page.class, "m", "_label", "menu"));
		idle();
		// The fragment's view is looked for under child 2 of the content view, and its text is the
		// label passed in.
		assertEquals("menu", find(((ViewGroup) a.findViewById(0x7f0f0003)).getChildAt(2), TextView.class).getText().toString());

		AuthActivity b = Robolectric.buildActivity(AuthActivity.class).setup().get();
		SlideMenu both = SlideMenu.addDoubleSlideMenu(b, R.layout.activity_main, 0x7f0f0003, R.layout.activity_synch, 0x7f0f0004);
		View l = b.findViewById(R.id.main_switcher), r = (View) b.findViewById(R.id.synch_msg).getParent();
		((ViewGroup) l).getChildAt(0).setId(0x7f0f0003);
		r.setId(0x7f0f0004);
		// Showing the right menu leaves the left one hidden, and each side toggles and hides on
		// its own.
		both.showRight();
		assertTrue(r.isShown());
		assertFalse(l.isShown());
		both.toggleRight();
		assertFalse(r.isShown());
		both.toggleLeft();
		assertTrue(l.isShown());
		both.hideLeft();
		assertFalse(l.isShown());
		both.setContentLeft(BaseFragment.newInstance(Page.class, "l", "_label", "sinistra"));
		idle();
		assertEquals("sinistra", find(((ViewGroup) b.findViewById(0x7f0f0003)).getChildAt(2), TextView.class).getText().toString());
		both.setContentRight(BaseFragment.newInstance(Page.class, "r", "_label", "destra"));
		idle();
		// On the right side, the fragment's view is found under child 6 of the parent of
		// synch_msg.
		assertEquals("destra", find(((ViewGroup) r).getChildAt(6), TextView.class).getText().toString());
	}
}
