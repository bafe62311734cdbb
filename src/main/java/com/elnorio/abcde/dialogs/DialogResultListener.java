/*
 * Callback interface that receives a dialog's results as a map.
 */
package com.elnorio.abcde.dialogs;

import java.util.Map;

public interface DialogResultListener
{
	public void onDialogResult(Map<String, Object> result);
}
