/*
 * After each edit of the unit text, rebuilds the seek bar's second label from the new text and the
 * factor progress plus 5, using format key 5026 as onProgressChanged and updateLabels do; the two
 * other callbacks do nothing.
 */
package com.fennenex.app.settings;

import android.text.Editable;
import android.text.TextWatcher;

import com.fennenex.lib.text.Localizer;

class ValueTextWatcher implements TextWatcher
{
	final TargetSettingsView outer;

	ValueTextWatcher(TargetSettingsView outer)
	{
		this.outer = outer;
	}

	@Override
	public void afterTextChanged(Editable text)
	{
		this.outer.valueRow.setSecondLabelText(Localizer.getInstance(this.outer.activity).formatTwo(this.outer.activity, "5026", text.toString(), "" + (this.outer.valueRow.getProgress()
				+ 5)));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Nothing
	}
}
