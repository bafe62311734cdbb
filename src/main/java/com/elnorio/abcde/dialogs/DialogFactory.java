/*
 * Static builders fill a fresh BaseDialogOptions with id, title, icon, message, button labels and
 * at most one content mode, then wrap it in a BaseDialog. Which buttons are set decides the
 * behavior: with no OK button a pick closes the dialog at once, and with no neutral button the
 * dialog cannot be cancelled. runDialog shows a built dialog through the activity's support
 * fragment manager under a tag. runNormalMessageDialog instead shows a plain AlertDialog that
 * posts no events.
 */
package com.elnorio.abcde.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.elnorio.abcde.AbcdeApp;
import com.elnorio.abcde.R;

public class DialogFactory
{
	private DialogFactory() { }
	
    public static BaseDialog newMessageDialog(int id, int title, int icon, int message)
	{
        BaseDialogOptions bdo = new BaseDialogOptions();
        bdo.id = id;
        bdo.icon = icon;
        bdo.title = title;
        bdo.message = message;
		bdo.okbtn = R.string.btn_ok;
		BaseDialog bd = new BaseDialog(bdo);
		return bd;
	}
	
    public static BaseDialog newYesNoDialog(int id, int title, int icon, int message)
	{
		BaseDialogOptions bdo = new BaseDialogOptions();
		bdo.id = id;
        bdo.icon = icon;
        bdo.title = title;
        bdo.message = message;
		bdo.okbtn = R.string.btn_yes;
		bdo.kobtn = R.string.btn_ko;
		BaseDialog bd = new BaseDialog(bdo);
		return bd;
	}

    public static BaseDialog newYesNoCancelDialog(int id, int title, int icon, int message)
	{
		BaseDialogOptions bdo = new BaseDialogOptions();
		bdo.id = id;
        bdo.icon = icon;
        bdo.title = title;
        bdo.message = message;
		bdo.okbtn = R.string.btn_yes;
		bdo.kobtn = R.string.btn_ko;
		bdo.mubtn = R.string.btn_cancel;
		BaseDialog bd = new BaseDialog(bdo);
		return bd;
	}

    public static BaseDialog newNumberPicker(int id, int title, int icon, int message, BaseDialogOptions.PickNumberMode pm)
	{
		BaseDialogOptions bdo = new BaseDialogOptions();
		bdo.id = id;
        bdo.icon = icon;
        bdo.title = title;
        bdo.message = message;
        bdo.pm = pm;
        // Only slider and edit modes get OK. List and grid pickers close on the first click.
        if(bdo.pm.mode == BaseDialogOptions.EDIT || bdo.pm.mode == BaseDialogOptions.SLIDER) bdo.okbtn = R.string.btn_ok;
		return new BaseDialog(bdo);
	}
    
    public static BaseDialog newTextPicker(int id, int title, int icon, int message, int layout)
	{
		BaseDialogOptions bdo = new BaseDialogOptions();
		bdo.id = id;
        bdo.icon = icon;
        bdo.title = title;
        bdo.message = message;
		bdo.em = new BaseDialogOptions.GenericEditMode(layout);
        bdo.okbtn = R.string.btn_ok;
		return new BaseDialog(bdo);
	}

    /**
     * No buttons are set, so an item click closes the dialog and posts the result.
     */
    public static BaseDialog newChoicePicker(int id, int title, int icon, int message, BaseDialogOptions.ChoiceMode cm)
	{
		BaseDialogOptions bdo = new BaseDialogOptions();
		bdo.id = id;
        bdo.icon = icon;
        bdo.title = title;
        bdo.message = message;
		bdo.cm = cm;
		return new BaseDialog(bdo);
	}
    
	public static BaseDialog newChoiceDialog(BaseDialogOptions bdo)
	{
		return new BaseDialog(bdo);
	}
    
    /**
     * The id stays 0 and no buttons are set, so only code can dismiss this dialog.
     */
    public static BaseDialog newProgressDialog(boolean indeterminate, int title, int message)
	{
		BaseDialogOptions bdo = new BaseDialogOptions();
		bdo.gm = new BaseDialogOptions.ProgressMode(indeterminate, 0);
		bdo.message = message;
		bdo.title = title;
		return new BaseDialog(bdo);
	}

	/**
	 * The stored flag shows the dialog while it is absent or true, and returns null once it is
	 * false. With once, false is saved before the dialog is built, so the next call returns null.
	 */
	public static BaseDialog newWhatsNewDialog(String prop, int id, int icon, int title, int message, boolean once)
	{
		Boolean saved = AbcdeApp.permaLoad(prop, Boolean.class);
		if(saved != null && !saved) return null;
		if(once) AbcdeApp.permaSave(prop, false);
        
        BaseDialogOptions bdo = new BaseDialogOptions();
        bdo.id = id;
        bdo.icon = icon;
        bdo.title = title;
        bdo.message = message;
        bdo.okbtn = R.string.btn_ok;
		return new BaseDialog(bdo);
	}
	
	/**
	 * Not a fragment and posts no bus events; the OK button with a null listener only closes the
	 * dialog.
	 */
	public static void runNormalMessageDialog(Context context, String message, String title) 
	{
	    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
	    dlgAlert.setMessage(message); dlgAlert.setTitle(title);
	    dlgAlert.setPositiveButton("OK", null); dlgAlert.setCancelable(true);
	    dlgAlert.create().show();
	}
	
	public static void runDialog(SherlockFragmentActivity caller, BaseDialog dlg, String name)
	{
		// Accepts the null that newWhatsNewDialog can return and then does nothing.
		if(dlg != null) 
		{
			FragmentManager fm = caller.getSupportFragmentManager();
			dlg.show(fm, name);
		}
	}
}
