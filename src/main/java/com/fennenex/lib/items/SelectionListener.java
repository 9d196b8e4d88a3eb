/*
 * Callback that receives a CheckCell and its new selected state.
 */
package com.fennenex.lib.items;

import com.fennenex.app.gui.lib.fields.CheckCell;

public interface SelectionListener
{
    public void onSelected(CheckCell cell, boolean selected);
}
