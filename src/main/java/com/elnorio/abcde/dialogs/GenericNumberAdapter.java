package com.elnorio.abcde.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.R;

public class GenericNumberAdapter extends BaseAdapter
{
	protected BaseDialogOptions.PickNumberMode pm;
	protected Context ctx;
	
	public GenericNumberAdapter(BaseDialogOptions.PickNumberMode pm, Context ctx)
	{
		this.pm = pm; this.ctx = ctx;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Implement adapter methods
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * from to to inclusive, as the slider: from 1 to 5 step 1 gives 5 numbers.
	 */
	public int getCount() { return (int)((pm.to - pm.from)/pm.step) + 1; }
	/**
	 * Example: from 1, step 0.5, position 4 gives 3.0.
	 */
	public Object getItem(int position) { return pm.from + (position*pm.step); }
	public long getItemId(int position) { return position; }
	
	// create a new TextView to represent this list item
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		// The item layout's root must be a TextView.
		if(v == null) { v = Abcde.inflate(R.layout.dialog_gridview_number_item, parent, ctx); }
		((TextView)v).setText(pm.df.format(getItem(position)));
		return v;
	}
}
