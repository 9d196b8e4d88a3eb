/*
 * Lists input entries in an InputListView backed by an EntryListAdapter and, on a row tap, picks
 * an editor by the row's view class and the item's type. Before launching, it hands the item, the
 * title and the tapped row to the target screen through that screen's static setters, so the
 * target can read them when it is built and shown. NavigationBarActivity then chooses the screen
 * from the "ViewToShow" extra. A matching TextCell first saves the list's internal type 1 and type
 * 3 values and the first item id to AppSettings2, then opens BolusRechnerActivity. An optional
 * banner takes a rowHeight strip at the bottom, and onMeasure and onLayout split the height
 * between the list and the banner.
 */
package com.fennenex.app.gui.inputscreen;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.bolusrechner.BolusRechnerActivity;
import com.fennenex.app.gui.gallery.GalleryActivity;
import com.fennenex.app.gui.inputscreen.list.EntryListAdapter;
import com.fennenex.app.gui.inputscreen.list.InputListView;
import com.fennenex.app.gui.lib.fields.BlankView;
import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.fields.TextBarLayout;
import com.fennenex.app.gui.lib.fields.TextCell;
import com.fennenex.app.gui.lib.fields.TitleSubtitleRow;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.BolusCalculator;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.data.input.InputItem;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

public class InputItemListScreen extends NavigationScreen implements
		OnItemClickListener, OnClickListener, Runnable {
	/**
	 * Non-null only while a banner is shown; whenever it is set, onMeasure and onLayout reserve a
	 * rowHeight strip for it.
	 */
	private BannerAd adView;
	private InputScreenContentView controller;
	private InputScreenActivity activity;
	private InputListView list;
	private EntryListAdapter adapter;
	/**
	 * Set by onShow so the next onLayout re-places the children even when the size did not change,
	 * for example after the banner was added or dropped.
	 */
	private boolean layoutPending = false;
	private NavItemConfig menu;

	/**
	 * Each position maps to an InputItem from the adapter. Most branches only build the intent and
	 * fall through to the shared launch with request code 0. Branches that launch on their own, or
	 * refuse to launch, return early.
	 */
	public void onItemClick(AdapterView parent, View v, int pos, long id) {

		if ((v instanceof TextBarLayout))
		{
			return;
		}

		if ((v instanceof BlankView))
		{
			return;
		}

		Intent val = null;
		InputItem current = (InputItem) list.getAdapter().getItem(pos);

		AppStorage.getInstance();

		if ((v instanceof KeyValueRow)) {
			// Only items of type 0, or of type 1 while unlocked, reach the editor branches. Every
			// other KeyValueRow opens the time picker at the first item's id. Example: a locked
			// type 1 item goes to the picker, while an unlocked one continues.
			if ((current.getType() != 0)
					&& ((current.getType() != 1) || (current
							.isLocked()))) {
				controller.openTimePicker(adapter
						.getFirstItemId());
				return;
			} else if (current.getInternalType() == 8) {
				SportInputView.setScreenTitle(current.getTitle());
				SportInputView.setCurrentItem(current);
				SportInputView.setSummaryView((KeyValueRow) v);
				val = new Intent(getContext(),
						NavigationBarActivity.class);
				val.putExtra("ViewToShow", 22);
			} else if (current.getInternalType() == 2) {
				InputScreen.setTitle(current.getTitle());
				InputScreen.setEntry(current);
				InputScreen.setLabel((KeyValueRow) v);
				val = new Intent(getContext(),
						NavigationBarActivity.class);
				val.putExtra("ViewToShow", 33);
			} else if (current.isSimpleInput()) {
				SportSimpleInputView.setScreenTitle(current.getTitle());
				SportSimpleInputView.setCurrentItem(current);
				SportSimpleInputView.setSummaryView((KeyValueRow) v);
				val = new Intent(getContext(),
						NavigationBarActivity.class);
				val.putExtra("ViewToShow", 17);
			} else if (current.getInternalType() == 11) {
				// When UnitFormatter.isPermissionMissing returns true, storage permission is requested
				// with request code 4 and the gallery is not opened.
				if (UnitFormatter.isPermissionMissing(activity,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					UnitFormatter.requestPermissionsReflective(activity,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							4);
					return;
				}
				PhotoCapturePage.setLabel(current.getTitle());
				val = new Intent(getContext(),
						GalleryActivity.class);
				val.putExtra("ViewToShow", 30);
			} else {
				// This fallback value editor starts its own activity and returns, so the shared
				// launch at the end is not reached a second time.
				ValueInputScreen.setTitle(current.getTitle());
				ValueInputScreen.setEntry(current);
				ValueInputScreen.setLabel((KeyValueRow) v);
				val = new Intent(getContext(),
						NavigationBarActivity.class);
				// Type 0 and type 1 items open different ViewToShow values in the same activity.
				if (current.getType() == 0) {
					val.putExtra("ViewToShow", 21);
				} else {
					val.putExtra("ViewToShow", 0);
				}

				activity.startActivityForResult(val, 0);
				return;
			}
		} else if ((v instanceof TitleSubtitleRow)) {
			// Items of types 2 and 3 are edited as a single choice. Every other TitleSubtitleRow
			// item gets free-text editing.
			if ((current.getType() == 3)
					|| (current.getType() == 2)) {
				SingleChoiceInputScreen.setTitle(current
						.getTitle());
				SingleChoiceInputScreen.setItem(current);
				SingleChoiceInputScreen
						.setListener((TitleSubtitleRow) v);
				val = new Intent(getContext(),
						NavigationBarActivity.class);
				val.putExtra("ViewToShow", 2);
			} else {
				TextInputScreen.setTitle(current.getTitle());
				TextInputScreen.setItem(current);
				TextInputScreen.setListener((TitleSubtitleRow) v);
				val = new Intent(getContext(),
						NavigationBarActivity.class);
				val.putExtra("ViewToShow", 1);
			}
		} else if ((v instanceof TextCell)) {
			// Only a cell whose item has exactly this type launches the calculator; any other
			// TextCell does nothing.
			if (current.getType() != -286186283) {
				return;
			}
			InputItem dummy1 = null;
			InputItem dummy2 = null;
			// Scans the whole adapter without breaking, so if several items share an internal
			// type, the last one found wins.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object obj = list.getAdapter().getItem(i);
				if (obj != null) {
					InputItem itemtmp = (InputItem) obj;

					if (itemtmp.getInternalType() == 1) {
						dummy1 = itemtmp;
					} else if (itemtmp.getInternalType() == 3) {
						dummy2 = itemtmp;
					}
				}
			}
			// When no matching item exists, an empty string is stored, which overwrites the value
			// from an earlier save.
			if (dummy1 != null) {
				AppSettings2.getInstance(activity)
						.setLastSavedBzValue(dummy1.getValue());
			} else {
				AppSettings2.getInstance(activity)
						.setLastSavedBzValue("");
			}

			if (dummy2 != null) {
				AppSettings2.getInstance(activity)
						.setLastSavedBeValue(dummy2.getValue());
			} else {
				AppSettings2.getInstance(activity)
						.setLastSavedBeValue("");
			}

			AppSettings2.getInstance(activity)
					.setLastSavedValueTime(
							adapter.getFirstItemId());

			// Cleared before launch. Request code 1 keeps the calculator's result apart from the
			// editors' code 0.
			BolusRechnerActivity.designMode = false;
			val = new Intent(activity, BolusRechnerActivity.class);
			activity.startActivityForResult(val, 1);
			return;
		} else {
			// Rows of any other view class are ignored.
			return;
		}

		// Shared launch for the branches that only built the intent.
		activity.startActivityForResult(val, 0);
	}

	/**
	 * Sets up the list and adapter first, then the nav config. In blind mode the right nav button
	 * is shown and routed to onClick; otherwise it is hidden. The left click always goes to
	 * onClick.
	 */
	public InputItemListScreen(InputScreenActivity act, InputScreenContentView inputController) {
		super(act);
		activity = act;
		controller = inputController;
		list = new InputListView(activity);

		adapter = new EntryListAdapter(activity);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		menu = new NavItemConfig();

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
		
		menu.setEnabled(true);
		menu.setLeftClickListener(this);
		menu.setIconResId(0);
		menu.setTitle(Localizer.getInstance(activity).getText(
				activity, "531"));

		addView(list);
	}

	/**
	 * In app modes 4 and 3, loadBanner is called with false, and any banner it returns is removed
	 * and dropped, so the list gets the full height. Otherwise the banner is loaded now, and its
	 * view is added later by run, which is posted on a Handler.
	 */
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
			final Handler h = new Handler();
			// Posting defers run until the current call has returned to this thread's looper.
			h.post(this);
		}

		layoutPending = true;
	}

	@Override
	public void onHide() {
	}

	/**
	 * The left button cancels editing through the controller. The right button, wired only in
	 * blind mode, ends the activity through finishWithError.
	 */
	public void onClick(View v) {
		if (v == controller.getLeftButton()) {
			controller.cancelEditing();
		} else if (v == controller.getRightButton()) {
			activity.finishWithError();
		}
	}

	/**
	 * Example: with a height of 800 and a rowHeight of 60, the list spans 0 to 740 and the banner
	 * spans 740 to 800.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed || layoutPending) {
			layoutPending = false;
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
	 * Sizes are taken from the specs without looking at their mode. The banner's strip is
	 * subtracted from the list's height.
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

	/**
	 * Writes BolusCalculator's measured value into the first item with internal type 4. The
	 * converted value is used instead when the profile's glucose unit is 1 and a converted value
	 * exists. Nothing changes if there is no such item or the measured value is empty.
	 */
	public void applyDefaultValue() {
		// set the recently measured value
		InputItem dummy = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object obj = list.getAdapter().getItem(i);
			if (obj != null) {
				InputItem candidate = (InputItem) obj;

				if (candidate.getInternalType() == 4) {
					dummy = candidate;
					break;
				}

			}
		}

		if (dummy != null) {
			if (BolusCalculator.getMeasuredValue().length() > 0) {

				if (ProfileSettings.getInstance(activity).getBloodGlucoseUnit() == 1
						&& (BolusCalculator.getConvertedMeasuredValue().length() > 0))
					dummy.setValue(BolusCalculator.getConvertedMeasuredValue());
				else
					dummy.setValue(BolusCalculator.getMeasuredValue());

				dummy.setChanged(true);
				// Setting the same adapter again makes the list rebuild its rows, so the new value
				// shows.
				list.setAdapter(adapter);
			}
		}
	}

	/**
	 * Reads the adapter back from the list rather than from the field; both are the same adapter
	 * unless the list's adapter is replaced elsewhere.
	 */
	public Vector getCheckedItems() {
		EntryListAdapter adapt = (EntryListAdapter) list.getAdapter();
		return adapt.getItems();
	}

	/**
	 * With time rounding on, the first item's id is passed through AppHelpers.roundToQuarterHour before it is returned.
	 */
	public int getSelectedIndex() {
		if (AppSettings2.getInstance(activity).isRoundTime())
			return androidx.core.app.AppHelpers
					.roundToQuarterHour(adapter.getFirstItemId());

		return adapter.getFirstItemId();
	}

	public void addEntry(SensorSlots slots, String time, int id) {
		adapter.refresh(slots, time, id);
	}

	public void selectIndex(int pos) {
		adapter.setFirstItemValue(pos);
	}

	/**
	 * Runs from the Handler that onShow posts. It loads the banner again and adds its view, so
	 * loadBanner must return a non-null banner here.
	 */
	@Override
	public void run() {
		adView = BannerManager.getInstance(activity).loadBanner(
				activity, LayoutSizes.rowHeight, this, true);
		addView(((AdBannerView)adView).getView());
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(activity).getText(activity,
				"938");
	}

	/**
	 * Removing and re-adding the list attaches it again and triggers a fresh layout.
	 */
	@Override
	public void onRefresh() {
		removeView(list);
		addView(list);
	}

}
