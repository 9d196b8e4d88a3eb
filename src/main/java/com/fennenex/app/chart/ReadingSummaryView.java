/*
 * Shows a ReadingsSummary as a scrolling list of labelled rows. Each row holds a caption, a
 * displayed value and a longer text assembled from localized strings. A caller hands in the
 * summary with setEntry and then calls rebuild, which discards the current list view and adapter
 * and builds new ones; nothing from the summary is shown before that. The unit connector used in
 * those texts is read from localized text in loadUnit, once at construction and again in onShow
 * when AppSettings reports that this view needs an update. Layout and measurement give the single
 * list view the full size of this view.
 */
package com.fennenex.app.chart;

import android.app.Activity;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ItemListView2;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.items.ButtonItem;
import com.fennenex.lib.items.ThreeValueItem;
import com.fennenex.lib.readings.ReadingsSummary;
import com.fennenex.lib.text.Localizer;

/**
 * View that shows a summary of readings.
 */
public class ReadingSummaryView extends SummaryBaseView {

	/** Entry. */
	private ReadingsSummary entry;

	/** Unit. */
	private String unit;

	/** Activity. */
	private Activity activity;

	/** Listener. */
	private OnClickListener listener;

	/** Item list view. */
	private ItemListView2 listView;

	/** Item adapter. */
	private ItemAdapter adapter;	

	/**
	 * Constructor.
	 * 
	 * @param act - Activity.
	 * @param lis - Listener.
	 */
	public ReadingSummaryView(Activity act, OnClickListener lis) {
		// The activity supplies localized text, profile settings and the context for every list
		// view and adapter this view creates.
		super(act);

		// Set values
		this.activity = act;
		// The stored listener is given to the header button on each rebuild.
		this.listener = lis;

		// Set background
		setBackgroundColor(0xFF333333);

		// Create list view and adapter
		this.listView = new ItemListView2(act);
		// Until rebuild runs, the list view on screen is this empty one; the adapter is not
		// attached to it here.
		this.adapter = new ItemAdapter(act);

		// Load unit
		loadUnit();

		// Add to the view
		addView(listView);
	}

	/**
	 * Load unit.
	 */
	private void loadUnit() {

		// Splits the localized text for key 672 on single spaces and keeps its second token as the
		// word placed between units; consecutive spaces give empty tokens, so 'a  b' yields ['a',
		// '', 'b'] and takes the fallback below.
		String[] uni = Localizer.getInstance(activity).getText(activity, "672").split(" ");

		// Falls back when there is no second token, when it is empty, or when it is just '/'.
		if (uni.length < 2 || uni[1].length() == 0 || uni[1].equals("/")) {
			unit = " per ";
		} else {
			// Otherwise the second token is passed to BleUtils together with a leading and a
			// trailing space.
			unit = BleUtils.appendToString(BleUtils.builderOf(" "), uni[1], " ");
		}
	}

	/** 
	 * Update.
	 */
	@Override
	public void onShow() {

		// Reload the unit if this view needs a refresh
		if (AppSettings.getInstance().needsUpdate(this)) {
			// Clearing the flag first means repeated onShow calls reload the unit once per update;
			// only the unit is reloaded here, so the rows keep their old texts until rebuild runs
			// again.
			AppSettings.getInstance().markUpdated(this);

			// Load unit
			loadUnit();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Fills this view with the list view, using sizes relative to this view's own origin.
		listView.layout(0, 0, r - l, b - t);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Takes the sizes offered by the parent and claims all of them, whatever the measure mode.
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		listView.measure(parentWidth, parentHeight);

		this.setMeasuredDimension(parentWidth, parentHeight);
	}

	/**
	 * Rebuild the list.
	 */
	public void rebuild() {

		// Without a summary there is nothing to show, so the current list view stays as it is.
		if (entry == null) {
			return;
		}

		// Remove the old list
		removeView(listView);

		// Create the list
		listView = new ItemListView2(activity);
		// A fresh list view and adapter replace the old ones on each rebuild, so rows from a
		// previous summary are not carried over.
		adapter = new ItemAdapter(activity);

		// Set content description
		listView.setContentDescription(Localizer.getInstance(activity).getText(activity, "5066"));

		// Add header button
		ButtonItem mb = new ButtonItem(listener);
		mb.setCaption(Localizer.getInstance(activity).getText(activity, "5066"));
		mb.setSubtitle(Localizer.getInstance(activity).getText(activity, "5066"));
		StringBuilder text = new StringBuilder();
		// The header description joins the text for key 199 and the text for key 28, with a space
		// passed as the separator.
		BleUtils.appendText(Localizer.getInstance(activity), activity, "199", text, " ");
		mb.setDescription(text.append(Localizer.getInstance(activity).getText(activity, "28")).toString());
		adapter.addHeader(mb);

		// Add reading count header
		ThreeValueItem rdh = new ThreeValueItem();

		rdh.setFirst(Localizer.getInstance(activity).getText(activity, "88"));
		rdh.setSecond("" + entry.getReadingCount());
		text = new StringBuilder();
		BleUtils.appendText(Localizer.getInstance(activity), activity, "88", text, ", ");
		// Third texts throughout are the label followed by the value, with ', ' or a space passed
		// as the separator, so a row reads like label, value.
		rdh.setThird(text.append(entry.getReadingCount()).toString());

		adapter.addItem(rdh, 0);

		// Get unit
		String un = (ProfileSettings.getInstance(activity).getBloodGlucoseUnit() == 0) ? 
				BleUtils.builderOf(" mg ").append(unit).append(" dl").toString() : BleUtils.builderOf(" mmol").append(unit).append("l").toString();

		// Add maximum
		if (ProfileSettings.getInstance(activity).getBloodGlucoseUnit() == 0) {

			// un is assembled as ' mg ' + unit + ' dl' or as ' mmol' + unit + 'l'; with the
			// fallback unit ' per ' the mg form reads ' mg  per  dl'. In mg/dl the maximum is cast
			// to int, which drops the fraction, so 142.8 shows as 142.
			rdh = new ThreeValueItem();
			rdh.setFirst(Localizer.getInstance(activity).getText(activity, "86"));
			rdh.setSecond("" + (int) entry.getMaxValue() + " mg/dl");
			text = new StringBuilder();
			BleUtils.appendText(Localizer.getInstance(activity), activity, "86", text, ", ");
			rdh.setThird(text.append(String.valueOf((int) entry.getMaxValue())).append(un).toString());

			adapter.addItem(rdh, 0);
		} else {

			rdh = new ThreeValueItem();
			rdh.setFirst(Localizer.getInstance(activity).getText(activity, "86"));
			// In mmol/l the value goes through UnitFormatter.roundToOneDecimal instead of an int
			// cast.
			rdh.setSecond(UnitFormatter.roundToOneDecimal(entry.getMaxValue()) + " mmol/l");
			text = new StringBuilder();
			BleUtils.appendText(Localizer.getInstance(activity), activity, "86", text, ", ");
			rdh.setThird(text.append(UnitFormatter.roundToOneDecimal(entry.getMaxValue())).append(un).toString());

			adapter.addItem(rdh, 0);
		}

		// Add minimum
		if (ProfileSettings.getInstance(activity).getBloodGlucoseUnit() == 0) {

			rdh = new ThreeValueItem();
			rdh.setFirst(Localizer.getInstance(activity).getText(activity, "164"));
			// The minimum follows the same per-unit pattern as the maximum.
			rdh.setSecond("" + (int) entry.getMinValue() + " mg/dl");
			text = new StringBuilder();
			BleUtils.appendText(Localizer.getInstance(activity), activity, "164", text, ", ");
			rdh.setThird(text.append(String.valueOf((int) entry.getMinValue())).append(un).toString());

			adapter.addItem(rdh, 0);
		} else {

			rdh = new ThreeValueItem();
			rdh.setFirst(Localizer.getInstance(activity).getText(activity, "164"));
			rdh.setSecond(UnitFormatter.roundToOneDecimal(entry.getMinValue()) + " mmol/l");
			text = new StringBuilder();
			BleUtils.appendText(Localizer.getInstance(activity), activity, "164", text, ", ");
			rdh.setThird(text.append(UnitFormatter.roundToOneDecimal(entry.getMinValue())).append(un).toString());

			adapter.addItem(rdh, 0);
		}

		// Add mean
		if (ProfileSettings.getInstance(activity).getBloodGlucoseUnit() == 0) {

			rdh = new ThreeValueItem();
			rdh.setFirst(Localizer.getInstance(activity).getText(activity, "89"));
			// Unlike the maximum and minimum, the mean keeps one decimal place in both units.
			rdh.setSecond(UnitFormatter.roundToOneDecimal(entry.getMean()) + " mg/dl");
			text = new StringBuilder();
			BleUtils.appendText(Localizer.getInstance(activity), activity, "89", text, ", ");
			rdh.setThird(text.append(UnitFormatter.roundToOneDecimal(entry.getMean())).append(un).toString());

			adapter.addItem(rdh, 0);
		} else {

			rdh = new ThreeValueItem();
			rdh.setFirst(Localizer.getInstance(activity).getText(activity, "89"));
			rdh.setSecond(UnitFormatter.roundToOneDecimal(entry.getMean()) + " mmol/l");
			text = new StringBuilder();
			BleUtils.appendText(Localizer.getInstance(activity), activity, "89", text, ", ");
			rdh.setThird(text.append(UnitFormatter.roundToOneDecimal(entry.getMean())).append(un).toString());

			adapter.addItem(rdh, 0);
		}

		// Add standard deviation
		rdh = new ThreeValueItem();
		rdh.setFirst(Localizer.getInstance(activity).getText(activity, "160"));
		// The standard deviation carries no unit suffix; the third text reuses getSecond so it
		// matches the displayed value exactly.
		rdh.setSecond(UnitFormatter.roundToOneDecimal(entry.getStdDev()));
		text = new StringBuilder();
		BleUtils.appendText(Localizer.getInstance(activity), activity, "160", text, ", ");
		rdh.setThird(text.append(rdh.getSecond()).toString());
		adapter.addItem(rdh, 0);

		// Add estimated HbA1c
		rdh = new ThreeValueItem();
		rdh.setFirst(Localizer.getInstance(activity).getText(activity, "159"));
		// The estimated HbA1c value is shown with a ' %' suffix and is likewise reused for the
		// third text.
		rdh.setSecond(UnitFormatter.roundToOneDecimal(entry.getEstimatedHba1c()) + " %");
		text = new StringBuilder();
		BleUtils.appendText(Localizer.getInstance(activity), activity, "159", text, ", ");
		rdh.setThird(text.append(rdh.getSecond()).toString());
		adapter.addItem(rdh, 0);

		// Add daily average
		rdh = new ThreeValueItem();

		String ed, ex;
		// With the exchange unit enabled, the daily value has no suffix and the profile's exchange
		// unit fills the caption; otherwise ' gr' is appended and the text for key 240 is used.
		if (ProfileSettings.getInstance(activity).isExchangeUnitEnabled()) {
			ed = UnitFormatter.formatRange(UnitFormatter.roundToTwoDecimals(entry.getAverageDaily()), 1, activity);
			ex = ProfileSettings.getInstance(activity).getExchangeUnit();
		} else {
			ed = UnitFormatter.formatRange(UnitFormatter.roundToTwoDecimals(entry.getAverageDaily()), 1, activity) + " gr";
			ex = Localizer.getInstance(activity).getText(activity, "240");
		}

		// The caption comes from formatting key 5126 with ex.
		String title = Localizer.getInstance(activity).formatOne(activity, "5126", ex);
		text = new StringBuilder();
		BleUtils.appendText(Localizer.getInstance(activity), activity, "89", text, " ");
		String dr = text.append(Localizer.getInstance(activity).formatOne(activity, "5126", ex)).toString();
		// Strips 'Ø' and 'Cp.' from the assembled text and replaces each '/' with unit, so with
		// unit ' per ' a '/' reads ' per '.
		dr = dr.replace("Ø", "").replace("/", unit).replace("Cp.", "");

		rdh.setSecond(ed);
		rdh.setFirst(title);
		// The third text ends with ', ' and the same value that is shown as the second.
		rdh.setThird(dr + ", " + ed);

		adapter.addItem(rdh, 0);

		// Add mean major
		rdh = new ThreeValueItem();
		// The captions for the two major rows and the two minor rows share a label and differ only
		// by the appended '1' or '2'.
		rdh.setFirst(Localizer.getInstance(activity).getText(activity, "156") + "1");
		rdh.setSecond(UnitFormatter.roundToTwoDecimals(entry.getAverageMajor()));
		text = new StringBuilder();
		BleUtils.appendText(Localizer.getInstance(activity), activity, "89", text, " ");
		// Here each '/' becomes ':1 ' followed by unit, e.g. ':1  per ' with the fallback unit,
		// before ', ' and the value are joined on.
		rdh.setThird(BleUtils.joinToBuilder(text.append(Localizer.getInstance(activity).getText(activity, "156")).toString()
				.replace("Ø", "").replace("/", BleUtils.builderOf(":1 ").append(unit).toString()).replace("Cp.", ""), ", ")
				.append(UnitFormatter.roundToTwoDecimals(entry.getAverageMajor())).toString());

		adapter.addItem(rdh, 0);

		// Add mean major 2
		rdh = new ThreeValueItem();
		rdh.setFirst(Localizer.getInstance(activity).getText(activity, "156") + "2");
		rdh.setSecond(UnitFormatter.roundToTwoDecimals(entry.getAverageMajorAlt()));
		text = new StringBuilder();
		BleUtils.appendText(Localizer.getInstance(activity), activity, "89", text, " ");
		// Same as the row above, with ':2 ' in place of ':1 '.
		rdh.setThird(BleUtils.joinToBuilder(text.append(Localizer.getInstance(activity).getText(activity, "156")).toString()
				.replace("Ø", "").replace("/", BleUtils.builderOf(":2 ").append(unit).toString()).replace("Cp.", ""), ", ")
				.append(UnitFormatter.roundToTwoDecimals(entry.getAverageMajorAlt())).toString());

		adapter.addItem(rdh, 0);

		// Add mean minor
		rdh = new ThreeValueItem();
		rdh.setFirst(Localizer.getInstance(activity).getText(activity, "157") + "1");
		rdh.setSecond(UnitFormatter.roundToTwoDecimals(entry.getAverageMinor()));
		text = new StringBuilder();
		BleUtils.appendText(Localizer.getInstance(activity), activity, "89", text, " ");
		rdh.setThird(BleUtils.joinToBuilder(text.append(Localizer.getInstance(activity).getText(activity, "157")).toString()
				.replace("Ø", "").replace("/", BleUtils.builderOf(":1 ").append(unit).toString()).replace("Cp.", ""), ", ")
				.append(UnitFormatter.roundToTwoDecimals(entry.getAverageMinor())).toString());

		adapter.addItem(rdh, 0);

		// Add mean minor 2
		rdh = new ThreeValueItem();
		rdh.setFirst(Localizer.getInstance(activity).getText(activity, "157") + "2");
		rdh.setSecond(UnitFormatter.roundToTwoDecimals(entry.getAverageMinorAlt()));
		text = new StringBuilder();
		BleUtils.appendText(Localizer.getInstance(activity), activity, "89", text, " ");
		rdh.setThird(BleUtils.joinToBuilder(text.append(Localizer.getInstance(activity).getText(activity, "157")).toString()
				.replace("Ø", "").replace("/", BleUtils.builderOf(":2 ").append(unit).toString()).replace("Cp.", ""), ", ")
				.append(UnitFormatter.roundToTwoDecimals(entry.getAverageMinorAlt())).toString());

		adapter.addItem(rdh, 0);

		// Add total average
		rdh = new ThreeValueItem();
		rdh.setFirst(Localizer.getInstance(activity).getText(activity, "158"));
		rdh.setSecond(UnitFormatter.roundToTwoDecimals(entry.getAverageTotal()));
		text = new StringBuilder();
		BleUtils.appendText(Localizer.getInstance(activity), activity, "89", text, " ");
		// The total average replaces '/' with unit alone, without a number prefix.
		rdh.setThird(BleUtils.joinToBuilder(text.append(Localizer.getInstance(activity).getText(activity, "158")).toString()
				.replace("Ø", "").replace("/", unit).replace("Cp.", ""), ", ")
				.append(UnitFormatter.roundToTwoDecimals(entry.getAverageTotal())).toString());

		adapter.addItem(rdh, 0);

		// Add average weight
		rdh = new ThreeValueItem();
		rdh.setFirst(Localizer.getInstance(activity).getText(activity, "5125"));
		// Weight is formatted to two decimals and suffixed with ' kg' or ' lbs' according to the
		// profile setting.
		rdh
				.setSecond(UnitFormatter.formatTwoDecimals(UnitFormatter.roundToTwoDecimals(entry.getAverageAux()), activity) + ((ProfileSettings.getInstance(activity).isWeightInKg()) ? " kg" : " lbs"));
		text = new StringBuilder();
		BleUtils.appendText(Localizer.getInstance(activity), activity, "89", text, " ");
		rdh.setThird(BleUtils.joinToBuilder(text.append(Localizer.getInstance(activity).getText(activity, "5125")).toString()
				.replace("Ø", "").replace("/", unit).replace("Cp.", ""), ", ").append(rdh.getSecond()).toString());

		adapter.addItem(rdh, 0);

		// Add variability index
		rdh = new ThreeValueItem();
		rdh.setFirst(Localizer.getInstance(activity).getText(activity, "116"));
		rdh.setSecond(UnitFormatter.roundToTwoDecimals(entry.getVariabilityIndex()));
		text = new StringBuilder();
		BleUtils.appendText(Localizer.getInstance(activity), activity, "89", text, " ");
		rdh.setThird(BleUtils.joinToBuilder(text.append(Localizer.getInstance(activity).getText(activity, "116")).toString()
				.replace("Ø", "").replace("/", unit).replace("Cp.", ""), ", ").append(rdh.getSecond()).toString());

		adapter.addItem(rdh, 0);

		// Dash count
		rdh = new ThreeValueItem();
		rdh.setFirst(Localizer.getInstance(activity).getText(activity, "235"));
		// Shows both counts separated by a slash, so counts 3 and 5 give '3/5'.
		rdh.setSecond("" + entry.getDashCount() + "/" + entry.getDashDashCount());

		StringBuilder tt = new StringBuilder();
		// The third text spells out both counts after their own labels (keys 357 and 358) instead
		// of using the slash.
		BleUtils.appendText(Localizer.getInstance(activity), activity, "235", tt, ", ");
		BleUtils.appendText(Localizer.getInstance(activity), activity, "357", tt, " ");
		tt.append(entry.getDashCount());
		tt.append(", ");
		BleUtils.appendText(Localizer.getInstance(activity), activity, "358", tt, " ");
		tt.append(entry.getDashDashCount());

		rdh.setThird(tt.toString());
		adapter.addItem(rdh, 0);

		// Mark this view as updated
		AppSettings.getInstance().markUpdated(this);

		// Set adapter
		listView.setAdapter(adapter);
		// The adapter is set and the new list is added only after every row exists; rebuild also
		// calls markUpdated just before, which clears this view's pending update as AppSettings
		// tracks it.
		addView(listView);
	}

	/**
	 * Setter.
	 * 
	 * @param entry - data.
	 */
	public void setEntry(ReadingsSummary entry) {
		// Only stores the summary; nothing changes on screen until rebuild is called.
		this.entry = entry;
	}		
}
