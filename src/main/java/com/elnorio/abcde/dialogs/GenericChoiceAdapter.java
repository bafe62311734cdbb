/*
 * Feeds a ChoiceMode to a list or grid. The count and the labels come from entries, getItem
 * returns the matching value, or the entry when there are no values, and each view is a TextView
 * with an optional icon on the left.
 */
package com.elnorio.abcde.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.AbcdeApp;

public class GenericChoiceAdapter extends BaseAdapter 
{
	protected BaseDialogOptions.ChoiceMode cm;
	protected Context ctx;

	public GenericChoiceAdapter(BaseDialogOptions.ChoiceMode cm, Context ctx)
	{
		this.cm = cm; this.ctx = ctx;
	}

	///////////////////////////////////////////////////////////////////////////
	// Implement adapter methods
	///////////////////////////////////////////////////////////////////////////
	public int getCount() { return cm.entries.size(); }
	public Object getItem(int position) { return (cm.values!=null ? cm.values.get(position) : cm.entries.get(position)); }
	public long getItemId(int position) { return position; }

	// create a new TextView to represent this list item
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		// A recycled view is reused. A new one is inflated from entry_layout, or is a plain
		// TextView when entry_layout is 0 or less, and its root must be a TextView.
		if(v == null) 
		{ 
			if(cm.entry_layout <= 0) v = new TextView(ctx);
			else v = Abcde.inflate(cm.entry_layout, parent, ctx);
		}
		((TextView)v).setText(cm.entries.get(position));
		if(cm.icons != null)
		{
			// A null or empty name sets 0, which clears any icon a recycled view still shows from
			// another row.
			String ic = cm.icons.get(position);
			((TextView)v).setCompoundDrawablesWithIntrinsicBounds((ic != null && ic.length() > 0 ? AbcdeApp.getDrawable(ic) : 0), 0, 0, 0);
		}
		return v;
	}
}
