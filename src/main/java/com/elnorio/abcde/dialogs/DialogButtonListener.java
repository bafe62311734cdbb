/*
 * Callback interface for a single dialog button press with no arguments.
 */
package com.elnorio.abcde.dialogs;

public interface DialogButtonListener
{
	public void buttonPressed();
}
