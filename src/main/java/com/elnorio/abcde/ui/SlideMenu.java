/*
 * Builds a sliding side menu attached to a BaseActivity and lets callers open, close and toggle it
 * and swap the fragment shown in each side panel. The static factories configure the sliding menu
 * with shared shadow, offset and fade settings and hand it to a private constructor with the
 * container ids; the instance methods then forward to it. Content for the left or only panel goes
 * into the container with leftid, the right panel's into rightid.
 */
package com.elnorio.abcde.ui;

import com.elnorio.abcde.BaseActivity;
import com.elnorio.abcde.BaseFragment;
import com.elnorio.abcde.R;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Wrapper per la slide menu
 */
public class SlideMenu {
	private SlidingMenu menu;
	/**
	 * rightid is set only by the double-menu constructor; for a single menu it keeps 0.
	 */
	private int leftid, rightid;
	private BaseActivity ctx;

	/* Indicano la posizione di un singolo menu */
	public static final int LEFT = 0, RIGHT = 1;

	/* Indica un doppio menu laterale */
	public static final int LR = 2;

	public static SlideMenu addSlideMenu(BaseActivity act, int layout, int id) {
		return addSlideMenu(act, layout, id, LEFT);
	}

	public static SlideMenu addDoubleSlideMenu(BaseActivity act, int layout, int lid, int rayout, int rid) {
		SlidingMenu menu = new SlidingMenu(act);
		// LR is passed straight to setMode, as the mode argument is in addSlideMenu.
		menu.setMode(LR);
		menu.setTouchModeAbove(1);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow_l);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(act, 1);
		menu.setMenu(layout);
		menu.setSecondaryMenu(rayout);
		menu.setSecondaryShadowDrawable(R.drawable.shadow_r);
		return new SlideMenu(menu, lid, rid, act);
	}

	public static SlideMenu addSlideMenu(BaseActivity act, int layout, int id, int mode) {
		SlidingMenu menu = new SlidingMenu(act);
		menu.setMode(mode);
		menu.setTouchModeAbove(1);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		// Any mode other than LEFT, LR included, gets the right-side shadow.
		menu.setShadowDrawable(mode == LEFT ? R.drawable.shadow_l : R.drawable.shadow_r);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(act, 1);
		menu.setMenu(layout);
		return new SlideMenu(menu, id, act);
	}

	private SlideMenu(SlidingMenu menu, int id, BaseActivity ctx) {
		this.menu = menu;
		this.ctx = ctx;
		leftid = id;
	}

	private SlideMenu(SlidingMenu menu, int lid, int rid, BaseActivity ctx) {
		this.menu = menu;
		this.ctx = ctx;
		leftid = lid;
		rightid = rid;
	}

	public void show() {
		menu.showMenu();
	}

	public void showRight() {
		menu.showSecondaryMenu();
	}

	public void showLeft() {		
		show();
	}

	public void hide() {
		// toggle() flips the state, so the check keeps hide from opening a closed menu.
		if (menu.isMenuShowing())
			menu.toggle();
	}

	public void hideLeft() {
		hide();
	}

	public void hideRight() {
		// Same guard for the secondary side, so hideRight never opens it.
		if (menu.isSecondaryMenuShowing()) {
			menu.toggle();
		}
	}

	public void toggle() {
		if (menu != null)
			menu.toggle();
	}

	public void toggleLeft() {
		toggle();
	}

	public void toggleRight() {
		if (menu.isSecondaryMenuShowing())
			hideRight();
		else 
			menu.showSecondaryMenu();
	}

	public void setContent(BaseFragment fr) {
		ctx.getSupportFragmentManager()
		.beginTransaction().replace(leftid, fr).commit();
	}

	public void setContentLeft(BaseFragment fr) {
		ctx.getSupportFragmentManager()
		.beginTransaction().replace(leftid, fr).commit();
	}

	public void setContentRight(BaseFragment fr) {
		ctx.getSupportFragmentManager()
		.beginTransaction().replace(rightid, fr).commit();
	}
}
