/*
 * Draws one striped row per label, top-down at multiples of ItemSizes.itemHeight, and rebuilds its
 * labels from the settings on refresh(); getVisibleCount() gives the row count, and rows past the
 * measured height are cut off.
 */
package com.fennenex.app.logbook;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.fennenex.app.dimens.ItemSizes;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.measurement.SensorInfo;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

/**
 * Label column left of the logbook grid: one label per grid row, in the row order EntryListView
 * builds (time, events, BE, bolus, basal, blood pressure, sport, custom types, weight, remark,
 * photo).
 */
public class DetailLayout extends View {

	/**
	 * Static and shared by every DetailLayout; each constructor sets the size again from its own
	 * display density.
	 */
	private static final Paint textPaint = new Paint();
	private static final Paint fillPaint = new Paint();
	private Activity activity;
	private boolean header;
	private Vector<String> labels = new Vector<String>();

	public DetailLayout(Activity activity, boolean header) {
		super(activity);
		this.activity = activity;
		this.header = header;
		float dens = activity.getResources().getDisplayMetrics().density;
		textPaint.setTextSize(14 * dens);
		textPaint.setColor(0xFFE5E5E5);
		textPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		refresh();
	}

	/**
	 * Rebuilds the labels from the visibility settings.
	 */
	public void refresh() {
		// Cleared first, so repeated calls rebuild rather than append.
		labels.clear();
		AppSettings2 settings = AppSettings2.getInstance(activity);
		if (header) {
			labels.add(text("50"));
		}
		if (settings.isEreignisSichtbar()) {
			labels.add(text("43"));
		}
		if (settings.isBeKheSichtbar()) {
			String unit = ProfileSettings.getInstance(activity).getExchangeUnit();
			// An enabled, non-empty exchange unit replaces the localized label; otherwise the
			// localized label is used.
			if (ProfileSettings.getInstance(activity).isExchangeUnitEnabled() && unit != null && unit.length() > 0) {
				labels.add(unit);
			} else {
				labels.add(text("240"));
			}
		}
		if (settings.isBolusSichtbar()) {
			labels.add(text("45"));
		}
		if (settings.isBasalSichtbar()) {
			labels.add(text("46"));
		}
		if (settings.isBlutdruckSichtbar()) {
			labels.add(text("916"));
		}
		if (settings.isSportSichtbar()) {
			labels.add(text("246"));
		}
		// One row per selected type, in the returned order, labelled with the type's own name.
		Vector types = UnitFormatter.getSelectedTypes(activity);
		for (int i = 0; i < types.size(); i++) {
			labels.add(((SensorInfo) types.elementAt(i)).getName());
		}
		if (settings.isGewichtSichtbar()) {
			labels.add(text("111"));
		}
		if (settings.isBemerkungSichtbar()) {
			labels.add(text("172"));
		}
		if (settings.isAttachmentSichtbar()) {
			labels.add("Foto");
		}
		invalidate();
	}

	public int getVisibleCount() {
		return labels.size();
	}

	private String text(String id) {
		return Localizer.getInstance(activity).getText(activity, id);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float dens = getResources().getDisplayMetrics().density;
		// Centres a 14dp line: with itemHeight 48 and density 2 the text size is 28, so baseline =
		// 48 - (48 - 28) / 2 = 38.
		float baseline = ItemSizes.itemHeight - (ItemSizes.itemHeight - 14 * dens) / 2;
		int width = getWidth();
		for (int i = 0; i < labels.size(); i++) {
			int top = i * ItemSizes.itemHeight;
			// Odd and even rows alternate between two fills.
			fillPaint.setColor(i % 2 == 1 ? 0x66202020 : 0xB3303030);
			canvas.drawRect(0, top, width, top + ItemSizes.itemHeight, fillPaint);
			// Text starts 3dp in and may use the width less 3dp on each side; longer labels are
			// shortened to fit.
			String label = UnitFormatter.ellipsizeToWidth(labels.elementAt(i), textPaint, (int) (width - 6 * dens));
			canvas.drawText(label, 3 * dens, top + baseline, textPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the offered size as is; the height does not follow the label count.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
}
