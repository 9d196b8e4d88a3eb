/*
 * An empty ViewGroup that sets a fixed background color and positions nothing, since onLayout lays
 * out no children.
 */
package com.fennenex.app.gui.lib;

import android.content.Context;
import android.view.ViewGroup;

public class BlankView
  extends ViewGroup
{
  public BlankView(Context context)
  {
    super(context);
    setBackgroundColor(16777215);
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {}
}
