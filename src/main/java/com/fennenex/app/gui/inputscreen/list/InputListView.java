/*
 * Configures a ListView with a pattern background, no fading edge or divider, a custom selector,
 * and no focus in touch mode.
 */
package com.fennenex.app.gui.inputscreen.list;

import android.content.Context;
import android.widget.ListView;

import com.fennenex.app.gui.lib.PatternDrawable;
import com.fennenex.app.gui.lib.fields.Selector;

public class InputListView extends ListView {

    public InputListView(Context context) {
        super(context);
        setBackgroundDrawable(new PatternDrawable());
        setFadingEdgeLength(0);
        setDividerHeight(0);
        setSelector(new Selector());
        setFocusableInTouchMode(false);
    }

}
