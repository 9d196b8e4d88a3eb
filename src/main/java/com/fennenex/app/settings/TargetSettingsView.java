/*
 * Edits the profile's exchange unit settings: a check cell enables the feature, an edit cell holds
 * the unit text, and the factor comes from a seek bar whose progress plus 5 is the factor or, in
 * blind mode, from a list of factors 5 to 20. The edit cell and factor control are children only
 * while the toggle is on. onShow starts DelayedKeyboardRunnable, which opens the keyboard and
 * installs this view as the edit field's action listener. ValueTextWatcher and onProgressChanged
 * keep the seek bar's second label in step with the unit text and factor. onHide compares the
 * controls with ProfileSettings and saves them when any differ.
 */
package com.fennenex.app.settings;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.PatternDrawable;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.LabelledEditCell;
import com.fennenex.app.gui.lib.fields.SeekBarCell;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

public class TargetSettingsView extends NavigationScreen implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, TextView.OnEditorActionListener
{
	/**
	 * Ten density-independent pixels in device pixels, computed once at class load; density 2.0
	 * gives 20.
	 */
	private static final int padding = (int) (10 * BleUtils.getDisplayMetrics().density);

	// Navigation item
	private NavItemConfig navItem;

	// Controls
	private CheckCell toggle;
	/**
	 * Package-private so ValueTextWatcher and KeyboardShowRunnable can read them.
	 */
	SeekBarCell valueRow;
	LabelledEditCell editRow;
	private ItemListView list;

	// Members
	NavigationBarActivity activity;
	private BannerAd adView;
	/**
	 * Gives KeyboardShowRunnable this instance to install as the edit field's
	 * OnEditorActionListener.
	 */
	TargetSettingsView self;

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public TargetSettingsView(NavigationBarActivity activity)
	{
		super(activity);
		this.activity = activity;
		this.self = this;

		// Background
		setBackgroundDrawable(new PatternDrawable());

		// Navigation item
		this.navItem = new NavItemConfig();
		this.navItem.setEnabled(false);
		this.navItem.setLeftClickListener(null);
		if (AppSettings2.getInstance(this.activity).isBlindMode())
		{
			this.navItem.setVisible(true);
			this.navItem.setRightClickListener(this);
			this.navItem.setLabelResId(1);
			this.navItem.setDescription(Localizer.getInstance(this.activity).getText(this.activity, "174"));
		}
		else
		{
			this.navItem.setVisible(false);
		}

		// Toggle
		this.toggle = new CheckCell(activity);
		// Icon type and selected state mirror whether the exchange unit is enabled; onClick flips
		// the same pair later.
		if (ProfileSettings.getInstance(this.activity).isExchangeUnitEnabled())
		{
			this.toggle.setIconType(1);
			this.toggle.setSelected(true);
		}
		else
		{
			this.toggle.setIconType(4);
			this.toggle.setSelected(false);
		}

		// Value
		this.valueRow = new SeekBarCell(activity);
		this.valueRow.setIconType(3);
		// The cast truncates the float factor before subtracting, so progress is factor minus 5;
		// factor 12 gives progress 7.
		this.valueRow.setProgress((int) ProfileSettings.getInstance(this.activity).getExchangeFactor() - 5);
		this.valueRow.setSeekListener(this);

		// Edit
		this.editRow = new LabelledEditCell(activity, false);
		// The stored unit text fills both the visible text and the description.
		this.editRow.setText(ProfileSettings.getInstance(this.activity).getExchangeUnit());
		this.editRow.setDescription(ProfileSettings.getInstance(this.activity).getExchangeUnit());
		if (AppSettings2.getInstance(this.activity).isBlindMode())
		{
			this.editRow.setIconType(3);
		}
		else
		{
			this.editRow.setIconType(2);
		}
		// Rebuilds the seek bar's second label on every edit of the unit text.
		this.editRow.addTextWatcher(new ValueTextWatcher(this));

		// Update
		updateLabels();

		// List
		if (this.list != null)
		{
			removeView(this.list);
		}
		this.list = new ItemListView(this.activity, false, false);

		// Values
		Vector<String> values = new Vector<String>();
		// Sixteen entries "5" to "20"; list row i stands for factor i + 5, the same mapping onHide
		// uses.
		for (int i = 5; i <= 20; i++)
		{
			values.add("" + i);
		}

		// Labels
		String prefix = Localizer.getInstance(this.activity).getText(this.activity, "5030") + " ";
		Vector<String> labels = new Vector<String>();
		for (int i = 5; i <= 20; i++)
		{
			labels.add(prefix + i);
		}

		// Selection
		Vector<Boolean> isActive = new Vector<Boolean>();
		float factor = ProfileSettings.getInstance(this.activity).getExchangeFactor();
		for (int i = 5; i <= 20; i++)
		{
			// Each int is compared with the float factor, so only a whole-number factor marks a
			// row; a stored 7.5 leaves every row unselected.
			isActive.add(i == factor ? true : false);
		}
		// The prefix text serves as header and starts each description, e.g. the prefix followed
		// by 12.
		this.list.addHeader(prefix);
		this.list.addGroup(values);
		this.list.addSelectionGroup(isActive);
		this.list.addDescriptions(labels);

		// Apply layout
		addView(this.toggle);
		// Dependent controls join only when the feature is enabled; in blind mode the list stands
		// in for the seek bar.
		if (ProfileSettings.getInstance(this.activity).isExchangeUnitEnabled())
		{
			addView(this.editRow);
			addView(AppSettings2.getInstance(this.activity).isBlindMode() ? this.list : this.valueRow);
		}

		this.toggle.setOnClickListener(this);
	}

	/**
	 * Fills the toggle, edit label and seek bar texts from localized strings and the stored
	 * factor, then marks this screen updated so onShow rebuilds them only when AppSettings reports
	 * it stale again.
	 */
	private void updateLabels()
	{
		CheckCell personalizedCell = this.toggle;
		personalizedCell.label.setText(Localizer.getInstance(this.activity).getText(this.activity, "5029"));
		UnitFormatter.ellipsizeView(personalizedCell.label, personalizedCell.label.getWidth());
		this.toggle.setDescription(Localizer.getInstance(this.activity).getText(this.activity, "5029"));

		this.editRow.setLabel(Localizer.getInstance(this.activity).getText(this.activity, "5344"));

		SeekBarCell sortCell = this.valueRow;
		sortCell.label.setText(Localizer.getInstance(this.activity).getText(this.activity, "5030") + ": " + ProfileSettings.getInstance(this.activity).getExchangeFactor());
		UnitFormatter.shrinkTextSize(sortCell.label, sortCell.label.getWidth(), 16.0F);
		this.valueRow.setContentDescription(Localizer.getInstance(this.activity).getText(this.activity, "5030") + "; " + ProfileSettings.getInstance(this.activity).getExchangeFactor());
		// The second label formats text key 5026 with the current unit text and the factor
		// truncated to an int.
		this.valueRow.setSecondLabelText(Localizer.getInstance(this.activity).formatTwo(this.activity, "5026", this.editRow.getText(), ""
				+ (int) ProfileSettings.getInstance(this.activity).getExchangeFactor()));

		AppSettings.getInstance().markUpdated(this);
	}

	@Override
	public void onHide()
	{
		// Get settings
		int factor = 0;
		if (AppSettings2.getInstance(this.activity).isBlindMode())
		{
			Vector<Boolean> values = this.list.getGroupSelection(0);
			// Row i gives factor i + 5, so row 7 gives 12; if several rows are true the last one
			// wins.
			for (int i = 0; i < values.size(); i++)
			{
				if (values.get(i))
				{
					factor = i + 5;
				}
			}
		}

		// Saves when the toggle, the unit text or the seek bar factor differs from the profile, or
		// in blind mode when the list factor differs.
		if (ProfileSettings.getInstance(this.activity).isExchangeUnitEnabled() != this.toggle.isChecked()
				|| !ProfileSettings.getInstance(this.activity).getExchangeUnit().equals(this.editRow.getText())
				|| ProfileSettings.getInstance(this.activity).getExchangeFactor() != this.valueRow.getProgress() + 5
				|| (AppSettings2.getInstance(this.activity).isBlindMode() && ProfileSettings.getInstance(this.activity).getExchangeFactor() != factor))
		{
			// Save change
			ProfileSettings.getInstance(this.activity).setExchangeUnitEnabled(this.toggle.isChecked());
			ProfileSettings.getInstance(this.activity).setExchangeUnit(this.editRow.getText());
			// In blind mode the factor is written only if a row was selected; otherwise the seek
			// bar's progress plus 5 is written.
			if (!AppSettings2.getInstance(this.activity).isBlindMode() || factor != 0)
			{
				ProfileSettings.getInstance(this.activity).setExchangeFactor(
						AppSettings2.getInstance(this.activity).isBlindMode() ? factor : this.valueRow.getProgress() + 5);
			}

			// Bolus list and calculator change flags are raised only while isBeKheSichtbar is
			// true; the overview flag is raised on every save.
			if (AppSettings2.getInstance(this.activity).isBeKheSichtbar())
			{
				AppSettings.getInstance().setBolusListChanged(true);
				AppSettings.getInstance().setCalculatorChanged(true);
			}
			AppSettings.getInstance().setOverviewChanged(true);
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		SeekBarCell sortCell = this.valueRow;
		// Shows the prospective factor progress plus 5 (progress 3 shows 8) without storing it;
		// onHide does the storing.
		sortCell.label.setText(Localizer.getInstance(this.activity).getText(this.activity, "5030") + ": " + (progress + 5));
		UnitFormatter.shrinkTextSize(sortCell.label, sortCell.label.getWidth(), 16.0F);
		this.valueRow.setSecondLabelText(Localizer.getInstance(this.activity).formatTwo(this.activity, "5026", this.editRow.getText(), "" + (progress + 5)));
	}

	@Override
	public void onShow()
	{
		// Banner ad
		BannerManager manager = BannerManager.getInstance(this.activity);
		// Requested with false in every mode and any returned view removed, so adView is always
		// null afterwards and layout takes the no-banner branch.
		this.adView = manager.loadBanner(this.activity, LayoutSizes.rowHeight, this, false);
		if (this.adView != null)
		{
			// Remove ad view
			removeView(((AdBannerView) this.adView).getView());
			this.adView = null;
		}

		// Check if update is needed
		if (AppSettings.getInstance().needsUpdate(this))
		{
			// Needed because the localized texts or stored factor may have changed since
			// updateLabels last ran and called markUpdated.
			updateLabels();
		}

		// Keyboard
		Thread t = new Thread(new DelayedKeyboardRunnable(this));
		// A fresh thread is started on each show, and the keyboard appears about 250 ms later.
		t.start();
	}

	@Override
	public void onClick(View v)
	{
		// Toggle clicked
		if (v == this.toggle)
		{
			// A checked toggle switches to the off icon and detaches all three dependent views;
			// otherwise the edit row and, depending on blind mode, the list or the seek bar are
			// attached again.
			if (this.toggle.isChecked())
			{
				this.toggle.setIconType(4);
				this.toggle.setSelected(false);

				removeView(this.valueRow);
				removeView(this.editRow);
				removeView(this.list);
			}
			else
			{
				this.toggle.setIconType(1);
				this.toggle.setSelected(true);

				addView(this.editRow);
				addView(AppSettings2.getInstance(this.activity).isBlindMode() ? this.list : this.valueRow);
			}
		}

		// Right navigation button clicked
		else if (v == this.activity.getContentView().getRightButton())
		{
			// This branch matches the right button of the activity's content view, which exists as
			// a listener target only in blind mode.
			this.activity.finish();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Reacts to the Enter key or actionId 6, which is EditorInfo.IME_ACTION_DONE.
		if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == 6)
		{
			// Hide keyboard
			InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard through the focused view's window token before leaving.
			imm.hideSoftInputFromWindow(findFocus().getApplicationWindowToken(), 0);
			Intent intent = new Intent();
			// Result code 2 with an empty intent is returned to the caller before the activity
			// finishes.
			this.activity.setResult(2, intent);
			this.activity.finish();
		}

		// Returning false leaves the event to the default handling as well.
		return false;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (changed)
		{
			if (this.adView != null)
			{
				// Rows stack from the top; padding 20 and titleHeight 60 put the toggle at 20 to
				// 80, the edit row at 80 to 140, and the value row from 140.
				this.toggle.layout(0, padding, r, padding + ButtonSizes.titleHeight);
				this.editRow.layout(0, padding + ButtonSizes.titleHeight, r, 2 * ButtonSizes.titleHeight + padding);
				this.valueRow.layout(0, 2 * ButtonSizes.titleHeight + padding, r, 2 * ButtonSizes.titleHeight + padding + ButtonSizes.pickerHeight);
				// The list starts at 2 × titleHeight + 2 × padding, overlapping the seek bar's
				// area, since only one of them is attached at a time.
				this.list.layout(0, (2 * ButtonSizes.titleHeight) + (padding * 2), r, b - t - LayoutSizes.rowHeight);
				((AdBannerView) this.adView).layoutAd(0, b - t - LayoutSizes.rowHeight, r - l, b - t);
			}
			else
			{
				this.toggle.layout(0, padding, r, padding + ButtonSizes.titleHeight);
				this.editRow.layout(0, padding + ButtonSizes.titleHeight, r, 2 * ButtonSizes.titleHeight + padding);
				this.valueRow.layout(0, 2 * ButtonSizes.titleHeight + padding, r, 2 * ButtonSizes.titleHeight + padding + ButtonSizes.pickerHeight);
				this.list.layout(0, (2 * ButtonSizes.titleHeight) + (padding * 2), r, b - t);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Get sizes
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Measure
		if (this.adView != null)
		{
			this.toggle.measure(width, ButtonSizes.titleHeight);
			this.editRow.measure(width, ButtonSizes.titleHeight);
			this.valueRow.measure(width, ButtonSizes.pickerHeight);
			// The list gets the height left after two title rows, double padding and, here, the
			// banner row; 800 - 50 - 40 - 120 leaves 590.
			this.list.measure(width, height - LayoutSizes.rowHeight - (padding * 2) - (2 * ButtonSizes.titleHeight));
			((AdBannerView) this.adView).measureAd(width, LayoutSizes.rowHeight);
		}
		else
		{
			this.toggle.measure(width, ButtonSizes.titleHeight);
			this.editRow.measure(width, ButtonSizes.titleHeight);
			this.valueRow.measure(width, ButtonSizes.pickerHeight);
			// Without a banner the same example leaves 800 - 40 - 120 = 640.
			this.list.measure(width, height - (padding * 2) - (2 * ButtonSizes.titleHeight));
		}

		// This view always claims the full offered size.
		setMeasuredDimension(width, height);
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Nothing
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public NavItemConfig getNavigationItem()
	{
		return this.navItem;
	}

	@Override
	public String getTitle()
	{
		// The title is localized text key 5094.
		return Localizer.getInstance(this.activity).getText(this.activity, "5094");
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onRefresh()
	{
		// Re-attaches the toggle as the last child, causing it to lay out again.
		removeView(this.toggle);
		addView(this.toggle);
	}
}
