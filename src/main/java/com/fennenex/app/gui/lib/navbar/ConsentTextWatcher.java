package com.fennenex.app.gui.lib.navbar;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the text typed into the reminder consent dialog in the activity, where
 * ConsentClickListener reads it.
 */
class ConsentTextWatcher implements TextWatcher
{
	final NavigationBarActivity activity;
	
	ConsentTextWatcher(NavigationBarActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// Only the final text is kept: each change overwrites the previous value, so clearing the
		// field stores an empty string.
		this.activity.inputText = s.toString();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
