/*
 * Message dialog whose initDialogOptions fills any unset OK, KO or MU button with a default label,
 * so it always shows three buttons.
 */
package com.elnorio.abcde.dialogs;

import com.elnorio.abcde.R;

public class MsgDialog extends BaseDialog
{
	public MsgDialog()
	{
		super();
	}

	public MsgDialog(int title, int icon)
	{
		super();
		opts.title = title; opts.icon = icon;
	}

	@Override
	public void initDialogOptions()
	{
		if(opts.okbtn <= 0) opts.okbtn = R.string.btn_ok;
		if(opts.kobtn <= 0) opts.kobtn  = R.string.btn_ko;
		if(opts.mubtn <= 0) opts.mubtn = R.string.btn_cancel;
	}
}
