package com.fennenex.app.gui.lib.fields;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * List selector that draws nothing; the rows show their own pressed state.
 */
public class Selector extends ColorDrawable {

	public Selector() {
		// Transparent, so the list draws no highlight over a pressed or focused row.
		super(Color.TRANSPARENT);
	}
}
