/*
 * Feeds a ViewPager with fragments described by a list of PageInfo entries. Each PageInfo holds a
 * fragment class and the Bundle that becomes its arguments; getItem instantiates the class with
 * that very bundle, and getItemPosition later recognizes live fragments by comparing their
 * arguments to the listed bundles by identity. Every change to the list calls
 * notifyDataSetChanged, so the pager rechecks positions and destroyItem removes fragments whose
 * entry is gone.
 */
package com.elnorio.abcde.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.elnorio.abcde.Abcde;

import java.util.ArrayList;

public class GenericPagerAdapter extends FragmentPagerAdapter {
	
	public static final class PageInfo {
		public final Class<?> type;
		public final Bundle bundle;
		public String title = "";
		
		public PageInfo(Class<?> type) {
			this.type = type;
			this.bundle = new Bundle();
		}
		public PageInfo(Class<?> type, String ...args) {
			this.type = type;
			this.bundle = new Bundle();
			// args are name and value pairs; an odd count makes args[i+1] go out of bounds.
			for (int i=0; i<args.length; i+=2)
				this.bundle.putString(args[i], args[i+1]);
		}
		public static PageInfo newPageInfo(Class<?> type) {
			return new PageInfo(type);
		}
		public PageInfo addParcelable(String name, Parcelable parce) {
			bundle.putParcelable(name, parce);
			return this;
		}
		public PageInfo addJson(String name, Object o) {
			bundle.putString(name, Abcde.toJson(o));
			return this;
		}
		public PageInfo addString(String name, String o) {
			bundle.putString(name, o);
			return this;
		}
		public PageInfo addInteger(String name, Integer o) {
			// The value is unboxed, so a null Integer throws.
			bundle.putInt(name, o);
			return this;
		}
		public void setTitle(String t) {
			this.title = t;
		}
		public String getTitle() {
			// A "PageTitle" string in the bundle, set through the varargs constructor or
			// addString, takes precedence over setTitle.
			return bundle.containsKey("PageTitle") ? bundle.getString("PageTitle") : title;
		}
	}
	
	public Context mContext;
	
	public ArrayList<PageInfo> info = new ArrayList<PageInfo>();
	
	private FragmentManager fm;
	
	public GenericPagerAdapter(FragmentManager fm, Context ctx) {
		super(fm);
		this.fm = fm;
		this.mContext = ctx;
	}

	/**
	 * Returns the descriptor at a position, not the fragment.
	 */
	public PageInfo getStatItem(int position) {
		return info.get(position);
	}
	
	@Override
	public Fragment getItem(int position) {
		PageInfo i = info.get(position);
		// Passing i.bundle itself as the arguments is what lets getItemPosition match the fragment
		// back to its entry.
		return Fragment.instantiate(mContext, i.type.getName(), i.bundle);
	}

	public void addPageInfo(Class<?> cl, String ...args) {
		PageInfo si = new PageInfo(cl, args);
		info.add(si);
		notifyDataSetChanged();
	}

	public void addPageInfo(PageInfo pi) {
		info.add(pi);
		notifyDataSetChanged();
	}
	
	public void clear() {
		info.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return info.size();
	}
	
	/**
	 * A page made from a PageInfo that is no longer listed (after clear) is dropped, so the pager
	 * asks for the page now at its place.
	 */
	@Override
	public int getItemPosition(Object object) {
		for (PageInfo i : info)
			if (i.bundle == ((Fragment) object).getArguments()) return POSITION_UNCHANGED;
		return POSITION_NONE;
	}
	
	/**
	 * Pages are found again by position, so a dropped page is removed instead of only detached.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		if (getItemPosition(object) == POSITION_NONE) fm.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
	}

    @Override
    public CharSequence getPageTitle(int position) {
    	return info.get(position).getTitle();
    }
}
