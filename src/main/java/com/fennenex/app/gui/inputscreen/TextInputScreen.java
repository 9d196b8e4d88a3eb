/*
 * Edits an InputItem's value as free multi-line text and writes it back when the screen hides. As
 * with the choice screen, the item, the row and the title are static fields that
 * InputItemListScreen sets before launching. onShow and onHide throw RuntimeException when no item
 * was set. onShow fills the EditText from the item and starts FocusDelayTask on a new thread,
 * which after a pause has ShowKeyboardTask raise the keyboard on the UI thread. onHide copies the
 * text back only when it differs from the stored value.
 */
package com.fennenex.app.gui.inputscreen;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.fennenex.app.dimens.LayoutSizes;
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

public class TextInputScreen extends NavigationScreen implements OnClickListener {

	/**
	 * Package-private so that FocusDelayTask and ShowKeyboardTask can reach the activity's UI
	 * thread and input method service.
	 */
	NavigationBarActivity activity;
	private NavItemConfig menu;
	private EditText editText;
	private static InputItem item;
	private static TitleSubtitleRow listener;
	private static String title;
	private BannerAd adView;

	public TextInputScreen(NavigationBarActivity act) {
		super(act);
		activity = act;

		menu = new NavItemConfig();
		// ARGB color with alpha 0xcc, so the background is partly see-through black.
		setBackgroundColor(0xcc000000);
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

		editText = new EditText(activity);
		editText.setSingleLine(false);
		editText.setTextColor(0xff000000);
		editText.setGravity(Gravity.TOP);
		// The multi-line flag, together with setSingleLine(false), lets the text span several
		// lines.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		addView(editText);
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

		// initialize edittext
		if (item != null) {
			editText.setText(item.getValue());
		} else {
			throw new RuntimeException();
		}

		// The pause runs on a separate thread so the UI thread is not blocked; the keyboard
		// request comes back through runOnUiThread.
		Thread thread = new Thread(new FocusDelayTask(this));
		thread.start();
	}

	@Override
	public void onHide() {
		if (item != null) {
			// Compares first so that unchanged text leaves the changed flag alone. getValue must
			// not return null here, since equals is called on it.
			if (!item.getValue().equals(editText.getText().toString()))
			{
				item.setChanged(true);
				item.setValue(editText.getText().toString());
				listener.setSubtitle(item.getValue());
			}
		} else{
			throw new RuntimeException();
		}

	}

	public void onClick(View v) {
		if (v == activity.getContentView()
				.getRightButton()) {
			activity.handleBackPress();
		}
	}

	/**
	 * When a banner is set, it takes the bottom rowHeight strip. The EditText is inset 10 px from
	 * each edge of the full area, whether or not a banner is set.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adView != null)
		{
			((AdBannerView)adView).layoutAd(
					0, b - t - LayoutSizes.rowHeight,
					r - l, b - t);
		}
		
		editText.layout(10, 10, r - l - 10, b - t - 10);
	}

	/**
	 * Only the banner is measured here; the EditText gets its size from the layout call alone.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (adView != null)
		{
			((AdBannerView)adView).measureAd(width, LayoutSizes.rowHeight);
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

	/**
	 * Removing and re-adding the EditText attaches it again and triggers a fresh layout.
	 */
	@Override
	public void onRefresh() {
		removeView(editText);
		addView(editText);
	}
}
