/*
 * Shows the settings menu as a grouped list whose rows open other screens by starting
 * NavigationBarActivity with a "ViewToShow" number, with an optional banner strip at the bottom.
 * buildItems fills the adapter group by group, and onItemClick turns the clicked row's IndexPair
 * (group as start, place in group as end) into a view number, a color swatch dialog, or a PIN
 * check before the email screen. onShow adds or drops the banner by app mode and rebuilds the list
 * when AppSettings flags a refresh. onMeasure and onLayout split the height between list and
 * banner, and the PIN prompt shares passwordField and activity with PasswordOkListener.
 */
package com.fennenex.app.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.Marker;
import com.fennenex.app.gui.lib.colorpicker.ColorButtonBar;
import com.fennenex.app.gui.lib.colorpicker.SwatchColumn;
import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ResultListView;
import com.fennenex.app.gui.lib.fields.BlankView;
import com.fennenex.app.gui.lib.fields.TextBarLayout;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.items.IndexPair;
import com.fennenex.lib.items.PairItem;
import com.fennenex.lib.text.Localizer;

public class SettingsView2 extends NavigationScreen implements
		AdapterView.OnItemClickListener, Marker, View.OnClickListener {
	/**
	 * Package-private, like passwordField, so PasswordOkListener can read it through its owner
	 * reference.
	 */
	NavigationBarActivity activity;
	/**
	 * Created together with the PIN dialog on the first email click, so it stays null until then.
	 */
	EditText passwordField;
	/**
	 * Banner from BannerManager; when it is null or has no ad view, measuring and layout give the
	 * list the full height.
	 */
	private BannerAd adView;
	private ItemAdapter adapter;
	/**
	 * Built once on the first email click that needs a PIN and reused for every later click.
	 */
	private AlertDialog passwordDialog;
	private ResultListView list;
	private NavItemConfig menu;
	/**
	 * Set at the end of buildItems so the next onLayout places the children again even when the
	 * bounds did not change.
	 */
	private boolean layoutPending = false;

	public SettingsView2(NavigationBarActivity activity) {
		super(activity);
		this.activity = activity;
		this.list = new ResultListView(activity);
		this.adapter = new ItemAdapter(activity);
		// The list and adapter must exist before this call, because buildItems fills the adapter
		// and attaches it to the list.
		buildItems();
		this.menu = new NavItemConfig();

		// In blind mode the left navigation item is enabled and wired to onClick, which finishes
		// the activity; in either case the item is then hidden.
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			this.menu.setEnabled(true);
			this.menu.setLeftClickListener(this);
			this.menu.setIconResId(0);
			this.menu.setTitle("Setup");
		} else {
			this.menu.setEnabled(false);
		}
		this.menu.setVisible(false);
		// Marks the screen as refreshed right after building it, so onShow's needsRefresh check
		// does not cause an immediate second build.
		AppSettings.getInstance().markRefreshed(this);
		addView(this.list);
	}

	@Override
	public void onShow() {
		// license types 3 and 4 get no banner
		if (AppSettings2.getInstance(activity).getAppMode() != 4
				&& AppSettings2.getInstance(activity).getAppMode() != 3) {
			// Other modes request the banner with true and add its view; onMeasure and onLayout
			// then reserve rowHeight at the bottom for it.
			this.adView = BannerManager.getInstance(activity).loadBanner(activity,
					LayoutSizes.rowHeight, this, true);
			addView(((AdBannerView) this.adView).getView());
		} else {
			// In modes 3 and 4 the banner is still requested, but with false, and any returned
			// view is removed and adView cleared, so the list keeps the full height.
			BannerAd banner = BannerManager.getInstance(activity).loadBanner(activity,
					LayoutSizes.rowHeight, this, false);
			this.adView = banner;
			if (banner != null) {
				removeView(((AdBannerView) banner).getView());
				this.adView = null;
			}
		}
		// Rebuilds when this screen or all screens were flagged; clearing refreshAll here means
		// the first flagged screen shown consumes the global flag.
		if (AppSettings.getInstance().needsRefresh(this) || AppSettings.getInstance().isRefreshAll()) {
			buildItems();
			AppSettings.getInstance().markRefreshed(this);
			AppSettings.getInstance().setRefreshAll(false);
			// Both the screen and the list are asked to lay out again so the rebuilt rows are
			// measured and placed; layoutPending makes onLayout act even without a size change.
			requestLayout();
			this.list.requestLayout();
		}
	}

	/**
	 * Clears and refills the adapter in display order. The second argument of addItem is the
	 * group, and group plus order inside the group is what onItemClick decodes, so adding,
	 * removing or moving a row needs the matching branch there changed too. Group 0 has two rows,
	 * group 1 seven, groups 2 and 3 one each. Every row shows the same text in both halves of its
	 * PairItem.
	 */
	private void buildItems() {
		this.adapter.clearItems();
		this.list.setOnItemClickListener(this);

		PairItem pairItem2 = new PairItem();
		pairItem2.setFirst(Localizer.getInstance(activity).getText(activity,
				"107"));
		pairItem2.setSecond(Localizer.getInstance(activity).getText(activity,
				"107"));
		// Group 0, end 0: opens view 10 when clicked.
		this.adapter.addItem(pairItem2, 0);

		pairItem2 = new PairItem();
		pairItem2.setFirst(Localizer.getInstance(activity).getText(activity,
				"225")
				+ "/"
				+ Localizer.getInstance(activity).getText(activity, "50"));
		pairItem2.setSecond(Localizer.getInstance(activity)
				.getText(activity, "225")
				+ "/"
				+ Localizer.getInstance(activity).getText(activity, "50"));
		// Group 0, end 1: the two texts joined with "/" open view 11.
		this.adapter.addItem(pairItem2, 0);

		pairItem2 = new PairItem();
		pairItem2.setFirst(Localizer.getInstance(activity).getText(activity,
				"525"));
		pairItem2.setSecond(Localizer.getInstance(activity).getText(activity,
				"525"));
		// Group 1 starts here; in order its rows open views 12, 39, 16 and 23, then the swatch
		// dialog, then views 29 and 37.
		this.adapter.addItem(pairItem2, 1);

		pairItem2 = new PairItem();
		pairItem2.setFirst(Localizer.getInstance(activity).getText(activity,
				"249"));
		pairItem2.setSecond(Localizer.getInstance(activity).getText(activity,
				"249"));
		this.adapter.addItem(pairItem2, 1);

		pairItem2 = new PairItem();
		pairItem2.setFirst(Localizer.getInstance(activity).getText(activity,
				"5220"));
		pairItem2.setSecond(Localizer.getInstance(activity).getText(activity,
				"5220"));
		this.adapter.addItem(pairItem2, 1);

		pairItem2 = new PairItem();
		pairItem2.setFirst(Localizer.getInstance(activity).getText(activity,
				"5033"));
		pairItem2.setSecond(Localizer.getInstance(activity).getText(activity,
				"5033"));
		this.adapter.addItem(pairItem2, 1);

		pairItem2 = new PairItem();
		// The fifth row of group 1 (end 4) opens the color swatch dialog rather than a screen; its
		// label is text 5028 filled with text 923.
		pairItem2.setFirst(Localizer.getInstance(activity).formatOne(activity,
				"5028",
				Localizer.getInstance(activity).getText(activity, "923")));
		pairItem2.setSecond(Localizer.getInstance(activity).formatOne(activity,
				"5028",
				Localizer.getInstance(activity).getText(activity, "923")));
		this.adapter.addItem(pairItem2, 1);

		pairItem2 = new PairItem();
		// Fixed English label, not taken from the Localizer; it is group 1, end 5, which opens
		// view 29.
		pairItem2.setFirst("Status Bar");
		pairItem2.setSecond("Status Bar");
		this.adapter.addItem(pairItem2, 1);

		pairItem2 = new PairItem();
		pairItem2.setFirst(Localizer.getInstance(activity).getQuotedName(
				activity));
		// The second text copies the first so the quoted name is looked up only once.
		pairItem2.setSecond(pairItem2.getFirst());
		this.adapter.addItem(pairItem2, 1);

		pairItem2 = new PairItem();
		pairItem2.setFirst(Localizer.getInstance(activity).getText(activity,
				"947"));
		pairItem2.setSecond(Localizer.getInstance(activity).getText(activity,
				"947"));
		// Sole row of group 2; opens view 13.
		this.adapter.addItem(pairItem2, 2);

		pairItem2 = new PairItem();
		pairItem2.setFirst("Email"
				+ "-"
				+ Localizer.getInstance(activity).getText(activity, "199"));
		pairItem2.setSecond("Email" + "-"
				+ Localizer.getInstance(activity).getText(activity, "199"));
		// Sole row of group 3; it leads to the PIN check and then view 24.
		this.adapter.addItem(pairItem2, 3);

		// The adapter is attached only after all rows are added, then asked to refresh its items.
		this.list.setAdapter(this.adapter);
		this.list.invalidate();
		this.adapter.refreshItems();
		this.layoutPending = true;
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onClick(View v) {
		// Only reached from the left navigation item, which the constructor wires up in blind
		// mode.
		this.activity.finish();
	}

	/**
	 * Rebuilds the rows without touching AppSettings' refresh flags, unlike onShow.
	 */
	public void refresh() {
		buildItems();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// With a ready banner, the list takes the height minus rowHeight and the banner fills
		// the strip below; for example 800 px tall with a 50 px banner gives the list 0 to 750 and
		// the banner 750 to 800.
		if (changed || this.layoutPending) {
			// Cleared first so later passes with unchanged bounds leave the children where they
			// are.
			this.layoutPending = false;
			if (this.adView != null && ((AdBannerView) this.adView).hasAdView()) {
				this.list.layout(0, 0, right - left, (bottom - top)
						- LayoutSizes.rowHeight);
				((AdBannerView) this.adView).layoutAd(0, (bottom - top)
						- LayoutSizes.rowHeight, right - left, bottom - top);
				return;
			}
			// Without a ready banner the list takes the whole area.
			this.list.layout(0, 0, right - left, bottom - top);
			return;
		}

	}

	/**
	 * Mirrors onLayout: with a ready banner and rowHeight 50 on an 800 px height, the list is
	 * measured at 750 and the banner at 50; otherwise the list gets all 800.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if (this.adView == null || !((AdBannerView) this.adView).hasAdView()) {
			this.list.measure(w, h);
		} else {
			this.list.measure(w, h - LayoutSizes.rowHeight);
			((AdBannerView) this.adView).measureAd(w, LayoutSizes.rowHeight);
		}
		// The screen always reports exactly the sizes it was offered.
		setMeasuredDimension(w, h);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return this.menu;
	}

	@Override
	public String getTitle() {
		// Same text 199 that labels the email row.
		return Localizer.getInstance(activity).getText(activity, "199");
	}

	@Override
	public void onRefresh() {
		buildItems();
	}

	/**
	 * Header and blank rows (TextBarLayout, BlankView) are ignored. For other rows the IndexPair's
	 * start is the group and its end the place in the group, as laid down in buildItems; most rows
	 * start NavigationBarActivity for a result with a view number, and any pair without a branch
	 * does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!(view instanceof TextBarLayout) && !(view instanceof BlankView)) {
			Intent intent;
			// The adapter is read back from the list; it is the one buildItems attached.
			ItemAdapter adapter = (ItemAdapter) this.list.getAdapter();
			IndexPair pair = adapter.getIndexPair(position);
			if (pair.getStart() == 0) {
				if (pair.getEnd() == 0) {
					intent = new Intent(getContext(),
							NavigationBarActivity.class);
					intent.putExtra("ViewToShow", 10);
					this.activity.startActivityForResult(intent, 0);
					return;
				} else if (pair.getEnd() == 1) {
					intent = new Intent(getContext(),
							NavigationBarActivity.class);
					intent.putExtra("ViewToShow", 11);
					this.activity.startActivityForResult(intent, 0);
					return;
				} else {
					return;
				}
			} else if (pair.getStart() == 1) {
				if (pair.getEnd() == 0) {
					intent = new Intent(getContext(),
							NavigationBarActivity.class);
					intent.putExtra("ViewToShow", 12);
					this.activity.startActivityForResult(intent, 0);
					return;
				} else if (pair.getEnd() == 1) {
					intent = new Intent(getContext(),
							NavigationBarActivity.class);
					intent.putExtra("ViewToShow", 39);
					this.activity.startActivityForResult(intent, 0);
					return;
				} else if (pair.getEnd() == 2) {
					intent = new Intent(getContext(),
							NavigationBarActivity.class);
					intent.putExtra("ViewToShow", 16);
					this.activity.startActivityForResult(intent, 0);
					return;
				} else if (pair.getEnd() == 3) {
					intent = new Intent(getContext(),
							NavigationBarActivity.class);
					intent.putExtra("ViewToShow", 23);
					this.activity.startActivityForResult(intent, 0);
					return;
				} else if (pair.getEnd() == 4) {

					// The swatch bar is seeded with the current font color and a fixed second
					// color, plus one swatch column.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this.activity);

					ColorButtonBar swatchView = new ColorButtonBar(
							this.activity, this, AppSettings2.getInstance(
									activity).getFontColor(), 0xFF0099CC,
							new SwatchColumn(activity, 1));

					builder.setView(swatchView);

					final Dialog dialog = builder.create();
					// The dialog only exists after create, so it is passed to the bar afterwards,
					// before it is shown.
					swatchView.setDialog(dialog);
					dialog.show();
					return;
				} else if (pair.getEnd() == 5) {
					intent = new Intent(getContext(),
							NavigationBarActivity.class);
					intent.putExtra("ViewToShow", 29);
					this.activity.startActivityForResult(intent, 0);
					return;
				} else if (pair.getEnd() == 6) {
					intent = new Intent(getContext(),
							NavigationBarActivity.class);
					intent.putExtra("ViewToShow", 37);
					this.activity.startActivityForResult(intent, 0);
					return;
				} else {
					return;
				}
			} else if (pair.getStart() == 2) {
				if (pair.getEnd() == 0) {
					intent = new Intent(getContext(),
							NavigationBarActivity.class);
					intent.putExtra("ViewToShow", 13);
					this.activity.startActivityForResult(intent, 0);
					return;
				} else {
					return;
				}
			} else if (pair.getStart() == 3) {// email
				if (pair.getEnd() == 0) {
					// The stored value "empty" means no PIN, so the email screen opens without a
					// prompt.
					if (AppSettings2.getInstance(this.activity).getEmailPin()
							.equals("empty")) {
						// register email, no pin
						intent = new Intent(getContext(),
								NavigationBarActivity.class);
						intent.putExtra("ViewToShow", 24);
						this.activity.startActivityForResult(intent, 0);
						return;
					}

					// ask for pw
					if (this.passwordDialog == null) {
						// Numeric input, masked by the password transformation; PasswordOkListener
						// reads this same field.
						this.passwordField = new EditText(this.activity);
						this.passwordField
								.setInputType(InputType.TYPE_CLASS_NUMBER);
						this.passwordField
								.setTransformationMethod(PasswordTransformationMethod
										.getInstance());// hide password
														// character
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this.activity);
						builder.setMessage(Localizer.getInstance(this.activity)
								.formatOne(
										this.activity,
										"405",
										Localizer.getInstance(this.activity)
												.getText(this.activity, "664")));
						builder.setView(this.passwordField);
						// Not cancelable, so back or outside taps do not close it; only the two
						// buttons do.
						builder.setCancelable(false);
						builder.setPositiveButton(
								Localizer.getInstance(this.activity).getText(
										this.activity, "536"),
								new PasswordOkListener(this));
						builder.setNegativeButton(
								Localizer.getInstance(this.activity).getText(
										this.activity, "531"),
								new PasswordCancelListener(this));
						this.passwordDialog = builder.create();
					}
					// Cleared on every show so digits from an earlier attempt are not compared
					// again.
					if (this.passwordField != null) {
						this.passwordField.getText().clear();
					}
					this.passwordDialog.show();
				}
			}
			// Every branch that does not return earlier ends here, including group 3 positions
			// other than 0.
			return;
		}
	}

}
