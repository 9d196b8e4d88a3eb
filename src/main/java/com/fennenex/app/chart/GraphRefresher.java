/*
 * Refreshes a statistics chart for a stored date span by overriding GraphLayout's refreshLabels.
 * It reads start and end dates from AppSettings2, then lets the inherited computeColumns and
 * layoutColumns derive columns, x positions and day span. It adjusts the series values and axis
 * titles to the profile's weight unit, sets up the value axis, places the labels, and finally
 * hands data, positions and bounds to chartView.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.view.View;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;

import java.util.Calendar;
import java.util.Vector;

public class GraphRefresher extends GraphLayout {
	private Context context5;
	
	public GraphRefresher(Context context, View.OnClickListener listener) {
		super(context, listener, 3);
		
		this.context5 = context;
	}

	@Override
	public void refreshLabels() {
		// Until data is set nothing changes, and chartView keeps its previous fields.
		if (this.data == null) {
			return;
		}
		
		this.scaleView.refreshValues();
		
		// Zeitraum anpassen
		int startDay[] = { 0 };
		int endDay[] = { 0 };
		int columns[] = { 0 };
		Calendar fromDate;
		Calendar toDate;
		boolean addEmptyBars[] = { false };
		int spanDays[] = { 0 };
		int maxValue[] = { 0 };
		int minValue[] = { 0 };
		 
		// The stored start and end dates pass through midnightOf before columns are derived from
		// them.
		fromDate = androidx.core.app.AppHelpers.midnightOf(AppSettings2.getInstance(
				this.context5).getStatistikDateVon());
		toDate = androidx.core.app.AppHelpers.midnightOf(AppSettings2.getInstance(
				this.context5).getStatistikDateBis());
		
		this.computeColumns(endDay, startDay, columns, fromDate, toDate,
				addEmptyBars);
		
		Vector labels = new Vector();
		Vector columnPositions = new Vector();
		this.layoutColumns(columns[0], startDay[0], endDay[0],
				labels, columnPositions, spanDays);
		
		// pr³fen ob Gewichtswerte in KG -> Chart w‰re ausgelegt f¸r
		// Pfund
		Vector w = this.data.getSeries().items;
		String weightTitles[] = {
			"60",
			"70",
			"80",
			"90",
			"100"
		};
		int scaleValue;
		int shiftValue;

		// When weights are not in kg, each value is reformatted by formatTwoDecimals and parsed
		// back. A comma separator is turned into a dot first so parseFloat accepts it. Clearing
		// enabled makes a later call skip that loop. The titles become the defaults times 2.2, for
		// example 60 to 132.
		if (!ProfileSettings.getInstance(
				this.context5).isWeightInKg()) {
			if (this.data.getSeries().enabled) {
				for (int j = 0; j < w.size(); j++) {
					w.set(
							j,
							Float.parseFloat(UnitFormatter
									.formatTwoDecimals(((Float) w.elementAt(j)).toString(), this.context5)
									.replace(',', '.')));
				}
			}

			weightTitles = new String[] { "132", "154", "176", "198", "220" };
			this.data.getSeries().enabled = false;
			scaleValue = 1;
			shiftValue = -1;
		} else {
			scaleValue = 100;
			shiftValue = 9;
		}

		// Graphik Infos setzen
		androidx.core.app.AppHelpers.layoutValueAxis(w, scaleValue, minValue, maxValue, weightTitles,
				this.valueLabels, shiftValue, this.context5);

		this.placeLabels(labels, startDay[0], endDay[0]);

		// chartView gets the same data object, whose list may just have changed, plus the
		// positions and bounds written into the arrays.
		this.chartView.data = this.data;
		this.chartView.xPositions = columnPositions;
		this.chartView.spanDays = spanDays[0];
		this.chartView.maxValue = maxValue[0];
		this.chartView.minValue = minValue[0];
	}
}
