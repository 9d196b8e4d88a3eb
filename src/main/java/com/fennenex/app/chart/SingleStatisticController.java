package com.fennenex.app.chart;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.readings.ReadingsSummary;
import com.fennenex.lib.readings.StatsRefresher;
import com.fennenex.lib.text.Localizer;

import java.util.Calendar;

/**
 * One-day statistics shown in the logbook: the figures of the set day and its 24-hour chart. It
 * is the date source of StatsRefresher for that single day; the stored statistics range is left
 * alone, since StatsRefresher only stores it for the StatisticView.
 */
public class SingleStatisticController extends AbstractActionLayout implements DateSource {
	/**
	 * Height of the title row and of the values row, 24 dp in pixels.
	 */
	private static final int textHeight = (int) (24 * com.fennenex.lib.BleUtils.getDisplayMetrics().density);

	private Activity activity;
	private Calendar day;
	private boolean liveMode;
	private TextView titleView;
	private TextView valuesView;
	private GlucoseSummaryPanel chartPanel;

	public SingleStatisticController(Activity activity) {
		super(activity);

		this.activity = activity;
		// Until setCalendar is called, the range starts and ends today.
		day = androidx.core.app.AppHelpers.midnightOf(androidx.core.app.AppHelpers.today());
		setBackgroundColor(0xFF333333);

		titleView = new TextView(activity);
		titleView.setTextSize(16);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);
		valuesView = new TextView(activity);
		valuesView.setTextSize(12);
		valuesView.setTextColor(Color.WHITE);
		valuesView.setGravity(Gravity.CENTER);
		chartPanel = new GlucoseSummaryPanel(activity, null, false);

		addView(titleView);
		addView(valuesView);
		addView(chartPanel);
	}

	/**
	 * True while the logbook shows this view; only then does onShow load the day.
	 */
	public void setLiveMode(boolean live) {
		liveMode = live;
	}

	public void setCalendar(Calendar calendar) {
		// The calendar is stored as given, and getEndDate returns this same object.
		day = calendar;
	}

	/**
	 * Loads the set day in live mode once the logbook has asked for it (AppSettings statistics
	 * shown flag).
	 */
	@Override
	public void onShow() {
		// The chart panel is told first, whether or not the day is reloaded.
		chartPanel.onShow();
		// The flag is shared with the logbook's column layout, so it is read here but not cleared.
		if (liveMode && AppSettings.getInstance().isLayoutChanged()) {
			String today = androidx.core.app.AppHelpers.dateText(getDate(), activity);
			String first = androidx.core.app.AppHelpers.dateText(day, activity);
			// A range of one day shows today's date alone; otherwise it shows the oldest day, a
			// dash, then today.
			titleView.setText(first.equals(today) ? today : first + "-" + today);
			// The load runs in StatsRefresher, which calls clear once it is done.
			StatsRefresher.instance.start(this, activity);
		}
	}

	/** The newest day of the range: today. */
	@Override
	public Calendar getDate() {
		return androidx.core.app.AppHelpers.midnightOf(androidx.core.app.AppHelpers.today());
	}

	/** The oldest day of the range, as the logbook set it. */
	@Override
	public Calendar getEndDate() {
		return day;
	}

	@Override
	public boolean isToday() {
		return true;
	}

	@Override
	public boolean isPending() {
		return false;
	}

	/**
	 * Called by StatsRefresher on the UI thread when the day is loaded.
	 */
	@Override
	public void clear() {
		ReadingsSummary report = null;
		// Any error code or exception message leaves the report null.
		if (StatsRefresher.instance.getErrorCode() == 0 && StatsRefresher.instance.getExceptionMessage() == null) {
			report = StatsRefresher.instance.getDailyReport();
		}
		chartPanel.setData(report);
		chartPanel.updateLabels();
		valuesView.setText(formatValues(report));
	}

	private String formatValues(ReadingsSummary report) {
		Localizer text = Localizer.getInstance(activity);
		// A missing report counts as zero readings, so only the count is shown.
		int count = (report == null) ? 0 : report.getReadingCount();
		StringBuilder values = new StringBuilder();
		values.append(text.getText(activity, "88")).append(": ").append(count);
		if (count > 0) {
			boolean mgdl = ProfileSettings.getInstance(activity).getBloodGlucoseUnit() == 0;
			// As the statistics tab shows them: the mean with decimals, minimum and maximum whole in mg/dl.
			values.append(", ").append(text.getText(activity, "89")).append(": ")
					.append(UnitFormatter.formatNumber(report.getMean()));
			values.append(", ").append(text.getText(activity, "87")).append(": ")
					.append(mgdl ? String.valueOf((int) report.getMinValue()) : UnitFormatter.formatNumber(report.getMinValue()));
			values.append(", ").append(text.getText(activity, "86")).append(": ")
					.append(mgdl ? String.valueOf((int) report.getMaxValue()) : UnitFormatter.formatNumber(report.getMaxValue()));
		}
		return values.toString();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// The two text rows have a fixed height on top, and the chart gets the rest, never less
		// than 0.
		titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.EXACTLY));
		valuesView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.EXACTLY));
		chartPanel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.max(0, height - textHeight * 2), MeasureSpec.EXACTLY));

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		titleView.layout(0, 0, r - l, textHeight);
		valuesView.layout(0, textHeight, r - l, textHeight * 2);
		// The bottom never goes above the chart's top, so a short view never gives a negative
		// height.
		chartPanel.layout(0, textHeight * 2, r - l, Math.max(textHeight * 2, b - t));
	}
}
