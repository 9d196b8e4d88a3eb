/*
 * A plain view that only takes up space, with a transparent background.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class BlankView extends View
{
	public BlankView(Context context)
	{
		super(context);

		setBackgroundColor(Color.TRANSPARENT);
	}
}
