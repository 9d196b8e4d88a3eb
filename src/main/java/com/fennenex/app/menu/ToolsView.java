/*
 * Shows a two-row tools list whose rows open other screens by starting NavigationBarActivity with
 * a "ViewToShow" number. populate throws away the old list and adapter and builds new ones, which
 * the constructor, onRefresh and a flagged onShow all use. onItemClick maps the row's IndexPair to
 * view 19 or view 20, the second only when UnitFormatter.getOrCreateDeviceId returns non-null. The
 * list always takes the full screen size.
 */
package com.fennenex.app.menu;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ResultListView;
import com.fennenex.app.gui.lib.fields.BlankView;
import com.fennenex.app.gui.lib.fields.TextBarLayout;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.items.IndexPair;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.items.ExtendedPairItem;
import com.fennenex.lib.items.PairItem;
import com.fennenex.lib.text.Localizer;

public class ToolsView extends NavigationScreen implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private NavigationBarActivity activity;
	private ItemAdapter adapter;
	/**
	 * Replaced by a new instance on each populate; it is never null after the constructor, which
	 * onMeasure and onLayout rely on.
	 */
	private ResultListView list;
	private NavItemConfig menu;

	@Override
	public void onShow() {
		// Only the per-screen flag is checked here, not AppSettings' refreshAll flag.
		if (AppSettings.getInstance().needsRefresh(this)) {
			populate();
			AppSettings.getInstance().markRefreshed(this);
		}
	}

	public ToolsView(NavigationBarActivity activity) {
		super(activity);
		this.activity = activity;
		// Must run before the first measure, since onMeasure and onLayout use the list without a
		// null check.
		populate();
		this.menu = new NavItemConfig();
		// In blind mode the left navigation item is enabled and wired to onClick, which finishes
		// the activity; the item is hidden either way.
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			this.menu.setEnabled(true);
			this.menu.setLeftClickListener(this);
			this.menu.setIconResId(0);
			this.menu.setTitle("Setup");
		} else {
			this.menu.setEnabled(false);
		}
		this.menu.setVisible(false);
		AppSettings.getInstance().markRefreshed(this);
	}

	/**
	 * Rebuilds from scratch rather than clearing: the old list is removed from the screen and a
	 * fresh list and adapter replace it. Both rows go in group 0, so their IndexPair ends are 0
	 * and 1 in this order.
	 */
	private void populate() {
		if (this.list != null) {
			removeView(this.list);
		}
		this.list = new ResultListView(this.activity);
		this.adapter = new ItemAdapter(this.activity);
		this.list.setOnItemClickListener(this);
		PairItem pairItem1 = new ExtendedPairItem();
		pairItem1.setFirst(Localizer.getInstance(activity).getText(activity,"5336"));
		pairItem1.setSecond(Localizer.getInstance(activity).getText(activity,"5336"));
		this.adapter.addItem(pairItem1, 0);
		
		PairItem pairItem2 = new ExtendedPairItem();
		pairItem2.setFirst(Localizer.getInstance(activity).getText(activity,"5337"));
		pairItem2.setSecond(Localizer.getInstance(activity).getText(activity,"5337"));
		this.adapter.addItem(pairItem2, 0);
		this.list.setAdapter(this.adapter);
		// The new list has no size until the next layout; onLayout's width check places it.
		addView(this.list);
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onClick(View v) {
		this.activity.finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!(view instanceof TextBarLayout) && !(view instanceof BlankView)) {
			Intent intent;
			// Group 0 is the only group; anything else falls through and does nothing.
			IndexPair pair = ((ItemAdapter) this.list.getAdapter()).getIndexPair(position);
			if (pair.getStart() == 0) {
				if (pair.getEnd() == 0) {
					intent = new Intent(getContext(), NavigationBarActivity.class);
					intent.putExtra("ViewToShow", 19);
					this.activity.startActivityForResult(intent, 0);
					return;
				} else if (pair.getEnd() == 1 &&  UnitFormatter.getOrCreateDeviceId(activity)!=null) {
					intent = new Intent(getContext(), NavigationBarActivity.class);
					intent.putExtra("ViewToShow", 20);
					this.activity.startActivityForResult(intent, 0);
					return;
				} else {
					return;
				}
			} 
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The list fills the whole screen, and is placed again when the bounds change or when
		// populate built a new list that has no size yet. Placing it on every pass would never
		// settle, since its rows ask for a new layout each time they are measured.
		if (changed || this.list.getWidth() == 0) {
			this.list.layout(0, 0, right - left, bottom - top);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// The list gets the full width and height, with no strip reserved for a banner.
		this.list.measure(w, h);
		setMeasuredDimension(w, h);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return this.menu;
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(activity).getText(activity,"680");
	}

	@Override
	public void onRefresh() {
		// Swaps in a new list and adapter without clearing AppSettings' refresh flag for this
		// screen.
		populate();
	}
}
