/*
 * Drives the library's message, yes/no/cancel, number and choice dialogs in an AuthActivity host
 * and collects the bus events they post. Each test shows a dialog through DialogFactory, acts on
 * it with AppTest's press, pick or view lookups, and then checks the ids, button codes and values
 * of the events it collected.
 */
package com.elnorio.abcde;

import static com.elnorio.specexamdemo.AppTest.dialog;
import static com.elnorio.specexamdemo.AppTest.find;
import static com.elnorio.specexamdemo.AppTest.idle;
import static com.elnorio.specexamdemo.AppTest.pick;
import static com.elnorio.specexamdemo.AppTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.elnorio.abcde.dialogs.BaseDialog;
import com.elnorio.abcde.dialogs.BaseDialogOptions;
import com.elnorio.abcde.dialogs.DialogFactory;
import com.elnorio.abcde.dialogs.MsgDialog;
import com.elnorio.abcde.services.auth.AuthActivity;
import com.elnorio.specexamdemo.AppTest;
import com.elnorio.specexamdemo.R;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The library's dialogs that the app does not open, each posting what BaseDialog posts. */
public class DialogsTest extends AppTest {
	BaseActivity a;
	/**
	 * Filled by the bus subscribers below, in the order the dialogs post their events; the indexes
	 * the tests read rely on that order.
	 */
	final List<BaseDialog.DialogButtonPressed> pressed = new ArrayList<>();
	final List<BaseDialog.DialogResult> results = new ArrayList<>();

	@Subscribe
	public void pressed(BaseDialog.DialogButtonPressed e) { pressed.add(e); }

	@Subscribe
	public void result(BaseDialog.DialogResult e) { results.add(e); }

	@Before
	public void host() {
		// Registration comes after AppTest's clearBus, which JUnit runs first as the superclass
		// @Before, so only this test's instance receives events.
		a = Robolectric.buildActivity(AuthActivity.class).setup().get();
		Abcde.bus().register(this);
	}

	void show(BaseDialog d) {
		// Runs the dialog under the tag "d" and then idles the looper so that the dialog is
		// showing before a test presses a button or reads a view.
		DialogFactory.runDialog(a, d, "d");
		idle();
	}

	@Test
	public void msgDialogAndYesNoCancelPostTheirButtons() {
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
		int[] codes = { BaseDialogOptions.OK, BaseDialogOptions.KO, BaseDialogOptions.MU };
		// Each pass presses the same button on a MsgDialog with id 7 and then on a yes/no/cancel
		// dialog with id 8. As a result, even event indexes belong to id 7, odd indexes to id 8,
		// and codes[i / 2] is the code of the button pressed in pass i / 2.
		for (int i = 0; i < 3; i++) {
			MsgDialog m = new MsgDialog(R.string.app_name, 0);
			m.opts.id = 7;
			show(m);
			press(buttons[i]);
			show(DialogFactory.newYesNoCancelDialog(8, R.string.app_name, 0, R.string.reset_db_msg));
			press(buttons[i]);
		}
		assertEquals(6, pressed.size());
		for (int i = 0; i < 6; i++) {
			assertEquals(i % 2 == 0 ? 7 : 8, pressed.get(i).id);
			assertEquals(codes[i / 2], pressed.get(i).btn);
		}
		// Six presses post six button events but only four DialogResult events, as this assertion
		// holds.
		assertEquals(4, results.size());
	}

	@Test
	public void numberPickerTakesATypedValueOrFallsBackToTheSlider() {
		show(DialogFactory.newNumberPicker(1, R.string.app_name, 0, R.string.app_name, new BaseDialogOptions.PickNumberMode(1, 10, 1, BaseDialogOptions.EDIT, "#")));
		find(dialog().getWindow().getDecorView(), EditText.class).setText("7");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Integer.valueOf(7), results.get(0).getIntegerNumber());
		String[] typed = { "25", "abc", "4" };
		int[] expected = { 3, 3, 4 };
		// The slider is set to progress 2, which gives 3 on a range that starts at 1 with step 1.
		// "25" lies above the maximum of 10 and "abc" does not parse, so both fall back to that 3.
		// "4" is valid and is taken as typed.
		for (int i = 0; i < 3; i++) {
			show(DialogFactory.newNumberPicker(2, R.string.app_name, 0, 0, new BaseDialogOptions.PickNumberMode(1, 10, 1, BaseDialogOptions.SLIDER, "#")));
			find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(2);
			((EditText) dialog().findViewById(R.id.abcde_current)).setText(typed[i]);
			press(AlertDialog.BUTTON_POSITIVE);
			// The offset i + 1 is needed because the first picker's result is already at index 0.
			assertEquals(Integer.valueOf(expected[i]), results.get(i + 1).getIntegerNumber());
		}
		show(DialogFactory.newNumberPicker(5, R.string.app_name, 0, 0, new BaseDialogOptions.PickNumberMode(0, 1, 0.1, BaseDialogOptions.SLIDER, "#.#")));
		((EditText) dialog().findViewById(R.id.abcde_current)).setText("0.3");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0.3, results.get(4).getNumber().doubleValue(), 1e-9);
	}

	@Test
	public void listAndGridPickersPickAtOnce() {
		// The range 5 to 9 with step 2 lists 5, 7 and 9, so row 2 picks 9. A single tap posts the
		// result without any button press.
		show(DialogFactory.newNumberPicker(3, R.string.app_name, 0, 0, new BaseDialogOptions.PickNumberMode(5, 9, 2, BaseDialogOptions.LIST, "#")));
		assertEquals(3, find(dialog().getWindow().getDecorView(), android.widget.ListView.class).getAdapter().getCount());
		pick(2);
		assertEquals(Integer.valueOf(9), results.get(0).getIntegerNumber());
		show(DialogFactory.newNumberPicker(4, R.string.app_name, 0, 0, new BaseDialogOptions.PickNumberMode(1, 20, 1, BaseDialogOptions.GRID, "#")));
		assertTrue(find(dialog().getWindow().getDecorView(), GridView.class) != null);
		pick(19);
		assertEquals(Integer.valueOf(20), results.get(1).getIntegerNumber());
		show(DialogFactory.newChoicePicker(5, R.string.app_name, 0, 0,
				new BaseDialogOptions.ChoiceMode(new String[] { "uno", "due", "tre" }, null, new String[] { "b4p", "", "b3p" }, 0, BaseDialogOptions.GRID)));
		pick(1);
		assertEquals(5, results.get(2).id);
		// A choice picker reports the position of the picked row as a string, and the same dialog
		// id that was passed when it was created.
		assertEquals("1", results.get(2).getSelected());
		// List, grid and choice picks post only DialogResult events, never DialogButtonPressed.
		assertTrue(pressed.isEmpty());
	}
}
