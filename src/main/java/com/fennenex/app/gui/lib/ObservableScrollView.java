/*
 * A ScrollView that reports each vertical scroll change to its ValueListener with the new top
 * offset; changes that are only horizontal are not reported.
 */
package com.fennenex.app.gui.lib;

import android.content.Context;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    private ValueListener listener;

    public ObservableScrollView(Context context, ValueListener listener) {
        super(context);

        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (oldt != t) {
            listener.onValueChanged(this, t);
        }
    }
}
