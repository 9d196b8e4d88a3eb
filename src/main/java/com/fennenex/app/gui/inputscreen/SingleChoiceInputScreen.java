/*
 * Lets the user pick one option of an InputItem from a selection list, and writes the choice back
 * when the screen hides. The item, the row to update and the title are static fields that
 * InputItemListScreen sets before launching, so they must be set before construction and onShow.
 * onShow fills the list with the item's options and a state vector that marks the selected index.
 * onHide reads the states of group 0, stores the first selected index, updates the row's subtitle
 * and marks the item changed. An optional banner takes a rowHeight strip at the bottom.
 */
package com.fennenex.app.gui.inputscreen;

import android.view.View;
import android.view.View.OnClickListener;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.fields.TitleSubtitleRow;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.data.input.InputItem;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

public class SingleChoiceInputScreen extends NavigationScreen implements OnClickListener {

	private NavigationBarActivity activity;
	private NavItemConfig menu;
	private BannerAd adView;
	private ItemListView list;
	/**
	 * Static and shared by all instances, so only the most recently set item is edited.
	 */
	private static InputItem item;
	private static TitleSubtitleRow listener;
	private static String title;

	public SingleChoiceInputScreen(NavigationBarActivity act) {
		super(act);
		activity = act;

		menu = new NavItemConfig();
		menu.setEnabled(false);
		menu.setLeftClickListener(null);
		if (AppSettings2.getInstance(activity).isBlindMode())
		{
			menu.setVisible(true);
			menu.setRightClickListener(this);
			menu.setLabelResId(1);
			menu.setDescription(Localizer.getInstance(activity).getText(activity,
					"174"));
		}
		else
		{
			menu.setVisible(false);
		}

		list = new ItemListView(activity, false, true);
		addView(list);
		// Reads the static title, so setTitle must run before this screen is built.
		activity.setTitle(title);
	}

	public static void setItem(InputItem inputItem) {
		item = inputItem;
	}

	public static void setListener(TitleSubtitleRow labelView) {
		listener = labelView;
	}

	public static void setTitle(String screenTitle) {
		title = screenTitle;
	}

	@Override
	public void onShow() {
		// view is started again; app modes 4 and 3 show no banner
		if (AppSettings2.getInstance(activity).getAppMode() == 4
				|| AppSettings2.getInstance(activity).getAppMode() == 3) {
			adView = BannerManager.getInstance(activity).loadBanner(
					activity, LayoutSizes.rowHeight, this, false);
			if (adView != null)
			{
				removeView(((AdBannerView)adView).getView());
				adView = null;
			}
		} else {
			adView = BannerManager.getInstance(activity).loadBanner(
					activity, LayoutSizes.rowHeight, this, true);
			addView(((AdBannerView)adView).getView());
		}

		// Cleared first so that a repeated onShow does not stack a second header and group.
		list.clear();

		// fill list with items
		Vector<Object> items;
		items = item.getOptions();
		Vector<Object> states;
		states = new Vector<Object>();
		// There is one state per option, true only at the item's selected index. Example: three
		// options with selected index 1 give false, true, false, and an index of -1 marks none.
		for (int i = 0; i < items.size(); i++) {
			if (i == item.getSelectedIndex())
				states.add(true);
			else
				states.add(false);
		}
		list.addHeader(item.getTitle());
		list.addGroup(items);
		list.addSelectionGroup(states);
	}

	@Override
	public void onHide() {
		Vector<Object> states;
		states = list.getGroupSelection(0);

		int selectedIndex;

		// Stops at the first true state. If that state's index equals the stored index, nothing is
		// written.
		for (selectedIndex = 0; selectedIndex < states.size(); selectedIndex++) {
			if ((Boolean) states.elementAt(selectedIndex)) {
				if (item.getSelectedIndex() == selectedIndex)
					// nothing changed..
					break;

				item.setSelectedIndex(selectedIndex);
				listener
						.setSubtitle((String) item.getOptions().elementAt(selectedIndex));
				item.setChanged(true);
				break;
			}
		}

		// The loop reaches the end only when no state was true, including when there are no
		// options. In that case the selection is cleared to -1 with an empty subtitle, and the
		// item is marked changed even if it was already unselected.
		if (selectedIndex == states.size()) {
			item.setSelectedIndex(-1);
			listener.setSubtitle("");
			item.setChanged(true);
		}
	}

	/**
	 * Only the blind-mode right button is wired to this listener, and it acts as back.
	 */
	public void onClick(View v) {
		if (v == activity.getContentView()
				.getRightButton()) {
			activity.handleBackPress();
		}
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed on every layout pass, so adding or removing the banner re-splits the
		// list and banner area.
		{
			if (adView != null)
			{
				list.layout(0, 0, r - l, b - t
						- LayoutSizes.rowHeight);
				((AdBannerView)adView).layoutAd(
						0, b - t - LayoutSizes.rowHeight,
						r - l, b - t);
			}
			else
			{
				list.layout(0, 0, r - l, b - t);
			}
		}
	}

	/**
	 * Uses the same height split as onLayout: while a banner is set, the list gets the height
	 * minus rowHeight.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (adView != null)
		{
			list.measure(width, height
					- LayoutSizes.rowHeight);
			((AdBannerView)adView).measureAd(width, LayoutSizes.rowHeight);
		}
		else
		{
			list.measure(width, height);
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return menu;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void onRefresh() {
		removeView(list);
		addView(list);
	}
}
