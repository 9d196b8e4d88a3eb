/*
 * Lays out the logbook grid: one DayCellView column per day, placed side by side and each as tall
 * as the number of visible data rows, with up to three full-width HighlightView rows beneath it.
 * buildLayout turns the AppSettings2 visibility switches and the selected measurement types into
 * row indexes stored in ItemPositions. onLayout reloads entries from the LogbookLayout source,
 * binds every column and extra row, and positions them from those indexes. onShow either rebuilds
 * or just redraws, depending on the shared AppSettings flags.
 */
package com.fennenex.app.logbook;

import android.app.Activity;
import android.view.View;

import com.fennenex.app.dimens.ItemSizes;
import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.obj.ItemPositions;
import com.fennenex.lib.text.Localizer;

import com.fennenex.lib.BleUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class EntryListView extends AbstractActionLayout {

	/**
	 * Day columns. The length is a capacity: it is 30 after each buildLayout and grows in onLayout
	 * when more days load, and columns past the loaded day count are collapsed.
	 */
	private DayCellView[] rows;
	private HighlightView sectionRow = null;
	private HighlightView titleRow = null;
	private HighlightView noteRow = null;
	private boolean showHeader;

	private LogbookSource listSource;
	/**
	 * Number of rows each day column spans: the header, each switched-on category and each
	 * selected measurement type. The extra full-width rows are not counted here.
	 */
	int rowCount = 0;
	Activity activity;
	/**
	 * Row index of each visible row, filled by buildLayout and passed to every column on bind.
	 */
	private ItemPositions rowPositions;

	private OnClickListener clickListener = new FotoRowClickListener(this);

	public EntryListView(Activity activity, LogbookSource listSource,
			boolean showHeader) {
		super(activity);
		this.activity = activity;
		this.listSource = listSource;
		this.showHeader = showHeader;
		// buildLayout reads listSource and showHeader, so both must be assigned before this point.
		setBackgroundColor(-1509949440);
		buildLayout();
		// The view has just been built, so any pending invalidate request is dropped.
		AppSettings.getInstance().setInvalidateRequested(false);
	}

	/**
	 * Removes every previous column before creating rowNumber new ones bound to listSource. Old
	 * columns are discarded, not reused.
	 */
	private void rebuildRows(int rowNumber) {
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				removeView(rows[i]);
			}
		}
		rows = new DayCellView[rowNumber];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new DayCellView(activity, listSource);
			addView(rows[i]);
		}
	}

	/**
	 * Indexes are handed out in a fixed order, skipping hidden categories. For example, with the
	 * header and only the beKhe and bolus switches on, header=0, beKhe=1, bolus=2 and
	 * measurementStart=3; with two selected types, rowCount ends at 5.
	 */
	private ItemPositions buildLayout() {
		rowCount = 0;
		rowPositions = new ItemPositions();
		// set main grid
		rebuildRows(30);
		// set various rows
		if (showHeader) {
			rowPositions.header = rowCount;
			rowCount++;
		}
		if (AppSettings2.getInstance(activity).isEreignisSichtbar()) {
			rowPositions.event = rowCount;
			rowCount++;
		}
		if (AppSettings2.getInstance(activity).isBeKheSichtbar()) {
			rowPositions.beKhe = rowCount;
			rowCount++;
		}
		if (AppSettings2.getInstance(activity).isBolusSichtbar()) {
			rowPositions.bolus = rowCount;
			rowCount++;
		}
		if (AppSettings2.getInstance(activity).isBasalSichtbar()) {
			rowPositions.basal = rowCount;
			rowCount++;
		}
		if (AppSettings2.getInstance(activity).isBlutdruckSichtbar()) {
			rowPositions.bloodPressure = rowCount;
			rowCount++;
		}
		if (AppSettings2.getInstance(activity).isSportSichtbar()) {
			rowPositions.sport = rowCount;
			rowCount++;
		}
		rowPositions.measurementStart = rowCount;
		Vector<?> displayMeasurements = UnitFormatter
				.getSelectedTypes(activity);
		// Each selected measurement type takes one row, counting from measurementStart.
		rowCount += displayMeasurements.size();

		// full width rows below the day columns, not counted in rowCount; a rebuild drops the old
		// ones first
		removeView(titleRow);
		removeView(sectionRow);
		removeView(noteRow);
		titleRow = null;
		sectionRow = null;
		noteRow = null;
		// The extra rows continue numbering after rowCount. With rowCount 5 and all three switched
		// on, titleRow=5, sectionRow=6 and noteRow=7.
		int extraRow = rowCount;
		if (AppSettings2.getInstance(activity).isGewichtSichtbar()) {
			titleRow = new HighlightView(activity);
			addView(titleRow);
			rowPositions.titleRow = extraRow;
			extraRow++;
		}
		if (AppSettings2.getInstance(activity).isBemerkungSichtbar()) {
			sectionRow = new HighlightView(activity);
			addView(sectionRow);
			rowPositions.sectionRow = extraRow;
			extraRow++;
		}
		if (AppSettings2.getInstance(activity).isAttachmentSichtbar()) {
			noteRow = new HighlightView(activity);
			// noteRow is the only extra row that reacts to clicks.
			noteRow.setOnClickListener(clickListener);
			addView(noteRow);
			rowPositions.noteRow = extraRow;
		}
		// Clearing the flag here keeps onShow from rebuilding again on the next pass.
		AppSettings.getInstance().setRebuildRequested(false);
		return rowPositions;
	}

	@Override
	public void onShow() {
		// A pending rebuild takes priority over a pending invalidate. The invalidate flag is
		// cleared only in its own branch.
		if (AppSettings.getInstance().isRebuildRequested()) {
			buildLayout();
		} else if (AppSettings.getInstance().isInvalidateRequested()) {
			invalidate();
			AppSettings.getInstance().setInvalidateRequested(false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// get rows to display
		int dayCount = ((LogbookLayout) listSource).loadEntries();
		Vector<SensorSlots> displayDays = ((LogbookLayout) listSource)
				.getEntries();
		// check if rebuild is necessary
		if (dayCount > rows.length) {
			rebuildRows(dayCount);
		}
		// Columns fall into three ranges. For example, with dayCount 7 and 5 entries: columns 0–4
		// get data, 5–6 get the localized placeholder with no entry, and 7–29 are collapsed to an
		// empty rectangle.
		for (int i = 0; i < displayDays.size(); i++) {
			SensorSlots ed = (SensorSlots) displayDays.elementAt(i);
			rows[i].bind(i, rowCount, rowPositions, ed, ed.getLabel(),
					androidx.core.app.AppHelpers
							.timeText(ed.getCode(), activity));
			// Columns are buttonHeight wide and stacked left to right. With buttonHeight 60,
			// column 2 spans x = l+120 to l+180, and its height is rowCount * itemHeight.
			rows[i].layout(l + i * ItemSizes.buttonHeight, t, l + (i + 1)
					* ItemSizes.buttonHeight, t + rowCount
					* ItemSizes.itemHeight);
		}
		// update until end
		for (int i = displayDays.size(); i < dayCount; i++) {
			rows[i].bind(i, rowCount, rowPositions, null, Localizer
					.getInstance(activity).getText(activity, "97"), "");
			rows[i].layout(+l + i * ItemSizes.buttonHeight, t, l + (i + 1)
					* ItemSizes.buttonHeight, t + rowCount
					* ItemSizes.itemHeight);
		}
		// hide everything outside of range
		for (int i = dayCount; i < rows.length; i++) {
			// A row count of -1 and null positions mark a column outside the loaded range.
			rows[i].bind(i, -1, null, null, "", "");
			rows[i].layout(0, 0, 0, 0);
		}

		// get display weights
		Vector<SensorSlots> displayWeights = ((LogbookLayout) listSource)
				.getExtraEntries();
		if (titleRow != null) {
			LightReading weight = null;
			String comment = "";
			Iterator<SensorSlots> wit = displayWeights.iterator();
			// The first extra entry that has a slot 9 reading supplies both the value and the
			// label. If there is none, the label stays empty.
			while (wit.hasNext()) {
				SensorSlots ed = (SensorSlots) wit.next();
				weight = SensorSlots.getSlot9(ed);
				if (weight != null) {
					comment = ed.getLabel();
					break;
				}
			}
			// no reading
			if (weight == null) {
				// The last argument is true for odd row indexes.
				titleRow.bind(null, comment, rowPositions.titleRow % 2 == 1);
			}
			// reading exists
			else {
				String text = UnitFormatter.formatConverted(weight.getValue(),
						1, activity);
				String displayText = UnitFormatter
						.ellipsizeToWidth(text, HighlightView.normalPaint, r - l - 10);
				titleRow.bind(displayText, comment, rowPositions.titleRow % 2 == 1);
			}
			titleRow.layout(l, rowPositions.titleRow * ItemSizes.itemHeight + t,
					l + dayCount * ItemSizes.buttonHeight, t
							+ (rowPositions.titleRow + 1)
							* ItemSizes.itemHeight);
		}
		if (sectionRow != null) {
			LightReading bemerkungenSlot = null;
			String comment = "";
			Iterator<SensorSlots> cit = displayWeights.iterator();
			while (cit.hasNext()) {
				SensorSlots ed = (SensorSlots) cit.next();
				bemerkungenSlot = SensorSlots.getSlot7(ed);
				if (bemerkungenSlot != null) {
					comment = ed.getLabel();
					break;
				}
			}
			if (bemerkungenSlot == null) {
				sectionRow.bind(null, comment, rowPositions.sectionRow % 2 == 1);
			} else {
				String text = UnitFormatter.unescapeNewlines(bemerkungenSlot
						.getValue());
				String displayText = UnitFormatter
						.ellipsizeToWidth(text, HighlightView.normalPaint, r - l - 10);
				sectionRow.bind(displayText, comment, rowPositions.sectionRow % 2 == 1);
			}
			sectionRow.layout(l, rowPositions.sectionRow * ItemSizes.itemHeight
					+ t, l + dayCount * ItemSizes.buttonHeight, t
					+ (rowPositions.sectionRow + 1) * ItemSizes.itemHeight);
		}
		if (noteRow != null) {
			String attachementText = "";
			// Scans the day entries, not the extra entries. Each day whose slot 11 value names an
			// existing file in the attachments directory adds one "   *" marker, so three such
			// days give three markers.
			Iterator<SensorSlots> i = displayDays.iterator();
			while (i.hasNext()) {
				SensorSlots e = (SensorSlots) i.next();
				LightReading f = SensorSlots.getSlot11(e);
				if (f != null
						&& new File(UnitFormatter.getAttachmentsDir(activity), f
								.getValue()).exists()) {
					attachementText = BleUtils.appendText(attachementText,
							"   *");
				}
			}
			noteRow.bind(attachementText, "", rowPositions.noteRow % 2 == 1);
			noteRow.layout(l, rowPositions.noteRow * ItemSizes.itemHeight + t,
					l + dayCount * ItemSizes.buttonHeight, t
							+ (rowPositions.noteRow + 1) * ItemSizes.itemHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int dw = View.MeasureSpec.getSize(widthMeasureSpec);
		int dh = View.MeasureSpec.getSize(heightMeasureSpec);

		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				// Day columns get fixed sizes; the extra rows below get the full available width.
				rows[i].measure(ItemSizes.buttonHeight, ItemSizes.fieldWidth);
			}
		}
		if (sectionRow != null) {
			sectionRow.measure(dw, ItemSizes.fieldWidth);
		}
		if (titleRow != null) {
			titleRow.measure(dw, ItemSizes.fieldWidth);
		}
		if (noteRow != null) {
			noteRow.measure(dw, ItemSizes.fieldWidth);
		}
		setMeasuredDimension(dw, dh);
	}

}
