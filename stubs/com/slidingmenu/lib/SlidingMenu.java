/*
 * Small working replacement for the SlidingMenu library (not served by any registry): a frame
 * that attachToActivity puts in place of the activity's content, holding the menu views behind
 * the content. showMenu and showSecondaryMenu show the left or the right menu beside the content,
 * which moves aside by the behind offset; toggle closes an open menu or opens the left one.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0, RIGHT = 1, LEFT_RIGHT = 2;

	private int mode = LEFT;
	private int behindOffset;
	private View content, menu, secondaryMenu;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMode(int mode) { this.mode = mode; }

	/**
	 * Touch mode is ignored, so the menu opens only through calls; the library lets the user drag
	 * it open with a swipe.
	 */
	public void setTouchModeAbove(int touchMode) { }

	/**
	 * The shadow and fade settings draw nothing here, unlike the library, which draws a shadow and
	 * fades the menu beside the content.
	 */
	public void setShadowWidthRes(int resId) { }

	public void setShadowDrawable(int resId) { }

	public void setSecondaryShadowDrawable(int resId) { }

	public void setBehindOffsetRes(int resId) { behindOffset = getResources().getDimensionPixelSize(resId); }

	public void setFadeDegree(float degree) { }

	/** Moves the activity's content into this frame, above the menus, and puts the frame in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.findViewById(android.R.id.content);
		content = new FrameLayout(activity);
		while (decor.getChildCount() > 0) {
			View child = decor.getChildAt(0);
			decor.removeViewAt(0);
			((ViewGroup) content).addView(child);
		}
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The left menu, or the right one in RIGHT mode. */
	public void setMenu(int layoutId) {
		menu = addMenu(layoutId, mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT);
	}

	public void setSecondaryMenu(int layoutId) {
		secondaryMenu = addMenu(layoutId, Gravity.RIGHT);
	}

	private View addMenu(int layoutId, int gravity) {
		View v = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
		lp.leftMargin = gravity == Gravity.RIGHT ? behindOffset : 0;
		lp.rightMargin = gravity == Gravity.LEFT ? behindOffset : 0;
		v.setVisibility(View.GONE);
		addView(v, 0, lp);
		return v;
	}

	public void showMenu() { show(menu, secondaryMenu); }

	public void showSecondaryMenu() { show(secondaryMenu, menu); }

	/**
	 * The content jumps to its new offset at once, where the library slides it there with an
	 * animation.
	 */
	private void show(View shown, View other) {
		if (shown == null) return;
		if (other != null) other.setVisibility(View.GONE);
		shown.setVisibility(View.VISIBLE);
		int width = Math.max(getWidth() - behindOffset, 0);
		content.setTranslationX(((LayoutParams) shown.getLayoutParams()).gravity == Gravity.RIGHT ? -width : width);
	}

	public void showContent() {
		if (menu != null) menu.setVisibility(View.GONE);
		if (secondaryMenu != null) secondaryMenu.setVisibility(View.GONE);
		content.setTranslationX(0);
	}

	public void toggle() {
		if (isMenuShowing() || isSecondaryMenuShowing()) showContent();
		else showMenu();
	}

	public boolean isMenuShowing() { return menu != null && menu.getVisibility() == View.VISIBLE; }

	public boolean isSecondaryMenuShowing() { return secondaryMenu != null && secondaryMenu.getVisibility() == View.VISIBLE; }
}
