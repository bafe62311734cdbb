/*
 * Shows a configurable AlertDialog inside a dialog fragment, driven by a shared BaseDialogOptions.
 * onCreateDialog runs the initDialogOptions and getDialogView hooks, then setupDialog adds the
 * buttons and builds the content from the first mode that is set, checked in the order cm, pm, em,
 * gm. Button presses and picks are posted on Abcde.bus() as DialogButtonPressed and DialogResult
 * events, both carrying the options id. The result map is read from tagged views in contentView,
 * and the slider mode keeps seekBar and its three labels in step through the listener methods.
 */
package com.elnorio.abcde.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.AbcdeApp;
import com.elnorio.abcde.R;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class BaseDialog extends SherlockDialogFragment 
	implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener, 
		View.OnClickListener, DialogInterface.OnClickListener, View.OnFocusChangeListener,
		TextView.OnEditorActionListener
{
	
	/**
	 * Result event: res maps each view tag to its value as text, and id is the options id. A key
	 * that is absent makes getSelected and getBoolean throw NullPointerException, and
	 * Double.parseDouble throws it in the number getters.
	 */
	public static class DialogResult
	{
		public DialogResult(Map<String, String> r, int id) { res = r; this.id = id; }
		public Map<String, String> res;
		public int id;
		/**
		 * The double is truncated toward zero, so "2.7" gives 2 and "-2.7" gives -2.
		 */
		public Integer getIntegerNumber() { return (int)Double.parseDouble(res.get("number")); }
		public Number getNumber() { return Double.parseDouble(res.get("number")); }
		public String getSelected() { return res.get("selected").toString(); }
		public String getString(String name) { return res.get(name); }
		public boolean getBoolean(String name) { return Boolean.parseBoolean(res.get(name).toString()); }
	}
	
	/**
	 * btn holds BaseDialogOptions.OK, KO or MU.
	 */
	public static class DialogButtonPressed
	{
		public DialogButtonPressed(int bt, int id) { btn = bt; this.id = id; }
		public int btn;
		public int id;
	}
	
	/**
	 * Read by the button listeners and the slider callbacks while the dialog is open. The
	 * no-argument constructor starts with empty options that a subclass fills in
	 * initDialogOptions.
	 */
	public BaseDialogOptions opts;
	protected SeekBar seekBar;
	protected TextView minRangeLabel;
	protected TextView currentValueLabel;
	protected TextView maxRangeLabel;
	protected View contentView;
	/**
	 * Set only in choice mode and in list or grid number mode.
	 */
	protected AdapterView<ListAdapter> choiceView;

	public BaseDialog()
	{
		opts = new BaseDialogOptions();
	}
	
	public BaseDialog(BaseDialogOptions opts)
	{
		this.opts = opts;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Runs before setupDialog so a subclass can still change opts, as MsgDialog does to add
		// default buttons.
		initDialogOptions();
		contentView = getDialogView();
		// If a mode is set, setupDialog replaces this view with its own content.
		if(contentView != null) builder.setView(contentView);
		setupDialog(builder, opts);        
		// Create the AlertDialog object and return it
		AlertDialog dlg = builder.create();
		// A progress dialog cannot be closed by touching outside it.
		if(opts.gm != null) dlg.setCanceledOnTouchOutside(false);
		return dlg;
	}
	
	public void setupDialog(AlertDialog.Builder b, final BaseDialogOptions bdo)
	{
        // Cancelable is turned off again below when there is no neutral button, and in progress
        // mode.
        b.setCancelable(true);
		if(bdo.title != 0) b.setTitle(bdo.title);
		if(bdo.icon != 0) b.setIcon(bdo.icon);
		if(bdo.okbtn != 0) b.setPositiveButton(bdo.okbtn, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which){
				// A value typed into the slider's label is applied first, so an edit the user
				// never confirmed still reaches the result.
				if(opts.pm != null && opts.pm.mode == BaseDialogOptions.SLIDER) handlePMEdit(currentValueLabel);
				// The dialog is dismissed, then the button event is posted, then the result event.
				dialog.dismiss();
				Abcde.bus().post(new DialogButtonPressed(BaseDialogOptions.OK, bdo.id));
				Abcde.bus().post(new DialogResult(getDialogResult(), bdo.id));
			}
		});
		
		// The negative button posts only a button event and no result.
		if(bdo.kobtn != 0) b.setNegativeButton(bdo.kobtn, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				Abcde.bus().post(new DialogButtonPressed(BaseDialogOptions.KO, bdo.id));
				}
		});
		
		if(bdo.mubtn != 0) b.setNeutralButton(bdo.mubtn, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				Abcde.bus().post(new DialogButtonPressed(BaseDialogOptions.MU, bdo.id));					
				Abcde.bus().post(new DialogResult(getDialogResult(), bdo.id));
				}
		});
		else { b.setCancelable(false); setCancelable(false); }
		
		b.setInverseBackgroundForced(AbcdeApp.inverseDialogBackground);
		
		// handle content
		if(bdo.message != 0 && bdo.pm == null && bdo.gm == null) b.setMessage(AbcdeApp.getHtml(bdo.message));
		
		// The root gets the tag "selected", so getDialogResult stores the clicked position under
		// that key.
		if(bdo.cm != null) 
		{ 
			String tag = "selected";
			if(bdo.cm.mode==BaseDialogOptions.GRID) choiceView = new GridView(getActivity());
			else choiceView = new ListView(getActivity());
			choiceView.setOnItemClickListener(this);
			choiceView.setAdapter(new GenericChoiceAdapter(bdo.cm, getActivity()));
			choiceView.setTag(tag);
			b.setView(choiceView); contentView = choiceView;
		}
		
		else if(bdo.pm != null)
		{
			String tag = "number";
			if(bdo.pm.mode == BaseDialogOptions.SLIDER)
			{
				contentView = Abcde.inflate(R.layout.dialog_number_picker_slider, null, getActivity());
				seekBar = (SeekBar)contentView.findViewById(R.id.abcde_seekbar); minRangeLabel = (TextView)contentView.findViewById(R.id.abcde_min_range);
				maxRangeLabel = (TextView)contentView.findViewById(R.id.abcde_max_range); currentValueLabel = (TextView)contentView.findViewById(R.id.abcde_current);
				Button minb = (Button)contentView.findViewById(R.id.abcde_seek_minus), plusb = (Button)contentView.findViewById(R.id.abcde_seek_plus);
				minb.setOnClickListener(this); plusb.setOnClickListener(this); seekBar.setOnSeekBarChangeListener(this); 
				currentValueLabel.setOnFocusChangeListener(this); currentValueLabel.setOnEditorActionListener(this);
				// Max is the number of steps: from 0 to 10 with step 0.5 gives 20. The bar starts
				// at progress 0, so setting it to 1 and then back to 0 makes onProgressChanged run
				// and fill the labels.
				seekBar.setMax((int)((bdo.pm.to - bdo.pm.from)/bdo.pm.step)); seekBar.setProgress(1); seekBar.setProgress(0);
				// searchChildren saves this label's text under "number", which getNumber reads.
				currentValueLabel.setTag(tag);
				b.setView(contentView);
			}
			else if(bdo.pm.mode == BaseDialogOptions.EDIT)
			{
				contentView = Abcde.inflate(R.layout.dialog_number_picker_edit, null, getActivity());
				minRangeLabel = (TextView)contentView.findViewById(R.id.abcde_number_text); currentValueLabel = (TextView)contentView.findViewById(R.id.abcde_number);
				// The builder message is skipped whenever pm is set, so this label shows it
				// instead.
				if(bdo.message != 0) minRangeLabel.setText(bdo.message);
				currentValueLabel.setTag(tag);
				b.setView(contentView);
			}
			else // list or grid of numbers
			{
				// Each item is a number from GenericNumberAdapter, and onItemClick stores that
				// number rather than its position.
				if(bdo.pm.mode==BaseDialogOptions.GRID) choiceView = (AdapterView)Abcde.inflate(R.layout.dialog_gridview, null, getActivity());
				else choiceView = new ListView(getActivity());
				choiceView.setOnItemClickListener(this);
	            choiceView.setAdapter(new GenericNumberAdapter(bdo.pm, getActivity()));
	            choiceView.setTag(tag);
	            b.setView(choiceView); contentView = choiceView;
			}
		}

		else if(bdo.em != null)
		{
			// Result values come from the tagged views in this layout, collected by
			// searchChildren.
			contentView = Abcde.inflate(bdo.em.layout_id, null, getActivity());
			b.setView(contentView);
		}
		
		else if(bdo.gm != null) // progress mode
		{
			// Neither the dialog nor the fragment can be cancelled, so the code that opened it has
			// to dismiss it.
			b.setCancelable(false); setCancelable(false);
			contentView = Abcde.inflate(R.layout.dialog_progress_indeterminate, null, getActivity());
			// This label shows the message because the builder message was skipped for gm.
			if(bdo.message != 0) ((TextView)contentView.findViewById(R.id.abcde_progress_msg)).setText(bdo.message);
			b.setView(contentView);
		}
	}

	/**
	 * Hook for a custom content view; the default null leaves content to setupDialog.
	 */
	public View getDialogView() { return null; }

	/**
	 * Hook that runs before setupDialog; it does nothing by default.
	 */
	public void initDialogOptions() { }
	
	/**
	 * Runs for setProgress calls as well as drags. From 0 with step 0.5, progress 3 shows 1.5.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		minRangeLabel.setText(opts.pm.df.format(opts.pm.from));
        currentValueLabel.setText(opts.pm.df.format(opts.pm.from + (progress*opts.pm.step)));
        maxRangeLabel.setText(opts.pm.df.format(opts.pm.to));
	}

	public void onStartTrackingTouch(SeekBar seekBar) { }

	public void onStopTrackingTouch(SeekBar seekBar) { }

	public void onItemClick(AdapterView<?> parent, View view,int position, long id)
	{
    	// Stored as a view tag so getDialogResult can read it later: the position picked, or for a
    	// number picker the number at that position.
    	parent.setTag(R.id.selected_item, opts.pm != null ? parent.getItemAtPosition(position) : position);	
		// With no OK button a click closes the dialog and posts the result right away. With an OK
		// button the pick is only stored until OK is pressed. No button event is posted in either
		// case.
		if(opts.okbtn <= 0)
		{
			dismiss();
			Abcde.bus().post(new DialogResult(getDialogResult(), opts.id));
		}
	}
	
	/**
	 * A tagged root is the AdapterView of a choice or number list, and its stored pick is written
	 * as text, such as "3" or "1.5", or "null" before any click. Any other root is searched child
	 * by child.
	 */
	private Map<String, String> getDialogResult()
	{
		Map<String, String> res = new HashMap<String, String>();
		if(contentView != null && contentView.getTag() != null)
		{
			if(contentView instanceof AdapterView) res.put(contentView.getTag().toString(), ""+((AdapterView)contentView).getTag(R.id.selected_item));
		}
		else searchChildren(res, (ViewGroup)contentView);
		return res;
	}
	
	/**
	 * Depth first. A tagged view is read and not entered. Checkable is tested before TextView
	 * because a CheckBox is both. A later view with the same tag overwrites an earlier one.
	 */
	private void searchChildren(Map<String, String> res, ViewGroup g)
	{
		if(g == null) return;
		for(int i=0; i<g.getChildCount(); i++)
		{
			View c = g.getChildAt(i);
			if(c.getTag() != null)
			{
				if(c instanceof Checkable) res.put(c.getTag().toString(), ""+((Checkable)c).isChecked());
				else if(c instanceof TextView) res.put(c.getTag().toString(), ((TextView)c).getText().toString());
				else if(c instanceof AdapterView) res.put(c.getTag().toString(), ""+((AdapterView)c).getTag(R.id.selected_item));
			}
			else {
				// An untagged child that is not a ViewGroup fails the cast, and that child is
				// skipped.
				try { searchChildren(res, (ViewGroup)c); }
				catch (Exception e) { }
			}
		}
	}

	/**
	 * Moves the slider one step, kept within 0 to max. The change then goes through
	 * onProgressChanged to the labels.
	 */
	public void onClick(View v) 
	{
        int prg = seekBar.getProgress();
		if(v.getId() == R.id.abcde_seek_minus) { if(prg > 0) seekBar.setProgress(prg-1); }
        else if(v.getId() == R.id.abcde_seek_plus) { if(prg < seekBar.getMax()) seekBar.setProgress(prg+1); }
	}

	public void onClick(DialogInterface dialog, int which) 
	{
		// Behaves like an item click in a dialog that has no OK button.
		if(opts.okbtn <= 0)
		{
			dismiss();
			Abcde.bus().post(new DialogResult(getDialogResult(), opts.id));
		}
	}

	public void onFocusChange(View v, boolean hasFocus)
	{
		// Registered only on the slider's value label, so a typed value is applied whenever that
		// label gains or loses focus.
		if(opts.pm != null) handlePMEdit((TextView)v);
	}
	
	/**
	 * Casts the label to EditText to move the cursor to the end of the text that is shown.
	 */
	private void handlePMEdit(TextView label)
	{
		try {
			Double d = Double.parseDouble(label.getText().toString());
			// Out of range or unparseable text reverts to the slider's value; in range snaps down
			// to a step, e.g. from 0 step 0.5, 1.3 sets progress 2. The small margin keeps a value
			// on a step, such as 0.3 with step 0.1, from landing just below it.
			if(d > opts.pm.to || d < opts.pm.from) label.setText(opts.pm.df.format(opts.pm.from+(seekBar.getProgress()*opts.pm.step)));
			else seekBar.setProgress((int)((d-opts.pm.from)/opts.pm.step + 1e-9));
		} catch (Exception e) { label.setText(opts.pm.df.format(opts.pm.from+(seekBar.getProgress()*opts.pm.step))); }
		((EditText)label).setSelection(label.getText().length());
	}
	
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Returning true consumes the editor action after the value is applied.
		if(opts.pm == null) return false;
		handlePMEdit(v);
		return true;
	}
}
