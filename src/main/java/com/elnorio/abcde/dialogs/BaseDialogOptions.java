/*
 * Plain settings holder for BaseDialog. The int fields are resource ids, and 0 means "not shown".
 * BaseDialog uses the first non-null mode in the order cm, pm, em, gm. OK, KO and MU name the
 * buttons in button events. SLIDER, EDIT, LIST and GRID choose how a number is picked, and a
 * ChoiceMode only tells GRID apart from a list.
 */
package com.elnorio.abcde.dialogs;

import com.elnorio.abcde.R;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class BaseDialogOptions 
{
	public static final int KO = 1;
	public static final int MU = 2;
	public static final int OK = 0;
	
	public static final int SLIDER = 0;
	public static final int EDIT = 1;
	public static final int LIST = 2;
	public static final int GRID = 3;
	
	public int id;
	public int title;
	public int icon;
	public int message;
	
	public int okbtn;
	public int kobtn;
	public int mubtn;
	
	public int theme = R.style.Theme_Sherlock_Light_Dialog;
	
	public ChoiceMode cm;
	public static class ChoiceMode
	{
		/**
		 * entries are the shown labels. values, if given, are what the adapter's getItem returns,
		 * yet the dialog result records the clicked position. icons are drawable names, matched to
		 * entries by position.
		 */
		public List<String> entries;
		public List<Object> values;
		public List<String> icons;
		public int entry_layout;
		public int mode;
		
		public ChoiceMode(List<String> entries, List<Object> values, List<String> icons, int entry_layout, int mode)
		{
			this.entries = entries; this.values = values; this.icons = icons; this.entry_layout = entry_layout; this.mode = mode;
		}
		
		/**
		 * entries must not be null. values and icons may be null. Arrays.asList returns fixed-size
		 * lists backed by the arrays.
		 */
		public ChoiceMode(String[] entries, Object[] values, String[] icons, int entry_layout, int mode)
		{
			this.entries = Arrays.asList(entries);
			if(values != null) this.values = Arrays.asList(values);
			if(icons != null) this.icons = Arrays.asList(icons);
			this.entry_layout = entry_layout; this.mode = mode;
		}
	}
	
	public PickNumberMode pm;
	public static class PickNumberMode
	{
		/**
		 * step must be non-zero. The picker offers from, from+step and so on up to to.
		 */
		public double from, to, step;
		public DecimalFormat df;
		public int mode;
		/**
		 * df is a DecimalFormat pattern used for every number shown.
		 */
		public PickNumberMode(double from, double to, double step, int mode, String df)
		{
			this.from = from; this.to = to; this.step = step; this.mode = mode; this.df = new DecimalFormat(df);
		}
	}
	
	public GenericEditMode em;
	public static class GenericEditMode
	{
		public int layout_id;
		public GenericEditMode(int l_id) { layout_id = l_id; }
	}
	
	public ProgressMode gm;
	public static class ProgressMode
	{
		public boolean indeterminate;
		public int max;
		
		public ProgressMode(boolean indeterminate, int max)
		{ this.indeterminate = indeterminate; this.max = max; }
	}
	
	public void setGenericEditMode(GenericEditMode em)
	{
		this.em = em;
	}

	public void setChoiceMode(ChoiceMode cm)
	{
		this.cm = cm;
	}

	public void setPickNumberMode(PickNumberMode pm)
	{
		this.pm = pm;
	}

}
