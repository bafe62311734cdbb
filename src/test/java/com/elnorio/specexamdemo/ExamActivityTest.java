package com.elnorio.specexamdemo;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest {

	@Test
	public void startsImportsTheBankAndShowsTheHomeList() {
		ExamActivity a = Robolectric.buildActivity(ExamActivity.class).setup().get();
		ViewSwitcher switcher = (ViewSwitcher) a.findViewById(R.id.main_switcher);
		Robo.until(() -> switcher.getDisplayedChild() == 1);
		assertEquals(24650, DatabaseUtils.queryNumEntries(DB.getDB().getReadableDatabase(), DB.TABLE));
		ListView list = (ListView) a.findViewById(R.id.main_list);
		assertEquals(11, list.getAdapter().getCount());
	}
}
