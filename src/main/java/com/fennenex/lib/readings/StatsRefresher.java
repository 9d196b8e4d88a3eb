package com.fennenex.lib.readings;

import android.content.Context;
import android.os.Handler;

import androidx.core.app.AppHelpers;

import com.fennenex.app.chart.DateSource;
import com.fennenex.app.chart.StatisticView;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.CrashHandler;
import com.fennenex.lib.sync.SyncMutex;

import java.util.Calendar;

/**
 * The Statistics Refresher refreshes the readings statistics in a background
 * thread. Each report is only refreshed when the settings request it.
 * 
 */
public class StatsRefresher {
	public static StatsRefresher instance = new StatsRefresher();
	DateSource settings;
	Context context;
	Handler handler = new Handler();
	boolean running = false;
	private ReadingsSummary monthlyReport;
	private ReadingsSummary dailyReport;
	private ReadingsSummary weeklyReport;
	private ReadingsSummary yearlyReport;
	private String exceptionMessage = null;
	private int errorCode;
	private String reportMessage;

	private StatsRefresher() {
	}

	/**
	 * Returns the latest monthly report
	 * 
	 * @return report
	 */
	public ReadingsSummary getMonthlyReport() {
		return monthlyReport;
	}

	/**
	 * Returns the latest daily report
	 * 
	 * @return report
	 */
	public ReadingsSummary getDailyReport() {
		return dailyReport;
	}

	/**
	 * Returns the latest yearly report
	 * 
	 * @return report
	 */
	public ReadingsSummary getYearlyReport() {
		return yearlyReport;
	}

	/**
	 * Returns the latest exception or <code>null</code> if no exception occurred.
	 * Only the latest exception can be retrieved.
	 * 
	 * @return exception message
	 */
	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public String getReportMessage() {
		return reportMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public ReadingsSummary getWeeklyReport() {
		return weeklyReport;
	}

	/**
	 * Synchronized, so two callers cannot both start a worker. A call that arrives while a refresh
	 * is running is dropped, not queued, and returns false.
	 */
	public synchronized boolean start(DateSource obj, Context c) {
		if (running) {
			return false;
		}

		running = true;
		settings = obj;
		context = c;
		Thread t = new LoadTask(this);
		t.start();
		return true;
	}

	/**
	 * Runs on the worker thread while the database mutex is held. Each report is refetched only
	 * when its flag in the date source is set, otherwise it is cleared to null. Both dates are
	 * read once, so every report covers the same range.
	 */
	static void runRefresh(StatsRefresher master, Context context) {
		SyncMutex.getDatabaseMutex().acquire();

		ReadingsStatistics m = new ReadingsStatistics();
		Calendar newestDate = master.settings.getDate();
		Calendar oldestDate = master.settings.getEndDate();
		int dmeId;

		// Clear the error state of the previous run first, so the getters never mix old messages
		// with new reports.
		master.errorCode = 0;
		master.exceptionMessage = null;
		master.reportMessage = null;

		try {

			if (master.settings.isToday()) {
				master.dailyReport = m.fetchReadings(oldestDate, newestDate,
						context);
				// A storage failure gives no report; its status is read below.
				if (master.dailyReport != null) {
					master.dailyReport.setStartDate(oldestDate);
					master.dailyReport.setEndDate(newestDate);
				}

				if (master.settings instanceof StatisticView) {
					// The chosen range is stored only when the statistic view is the date source;
					// other sources leave the stored range alone.
					dmeId = AppHelpers.dateOf(newestDate);
					AppSettings2.getInstance(context).setStatistikDateBis(dmeId);

					dmeId = AppHelpers.dateOf(oldestDate);
					AppSettings2.getInstance(context).setStatistikDateVon(dmeId);
				}

				master.errorCode = m.getStatus();
				if (master.errorCode != 0) {
					master.reportMessage = m.getErrorMessage();
				}
			} else {
				master.dailyReport = null;
			}

			if (master.settings.isPending()) {
				master.yearlyReport = m.fetchCgmsReadings(oldestDate,
						newestDate, context);
				if (master.yearlyReport != null) {
					master.yearlyReport.setStartDate(oldestDate);
					master.yearlyReport.setEndDate(newestDate);
				}

				if (master.settings instanceof StatisticView) {
					dmeId = AppHelpers.dateOf(newestDate);
					AppSettings2.getInstance(context).setStatistikDateBis(dmeId);

					dmeId = AppHelpers.dateOf(oldestDate);
					AppSettings2.getInstance(context).setStatistikDateVon(dmeId);
				}

				// This overwrites the status of the daily fetch, so a daily error followed by a
				// successful fetch here ends with error code zero.
				master.errorCode = m.getStatus();
				if (master.errorCode != 0) {
					master.reportMessage = m.getErrorMessage();
				}
			} else {
				master.yearlyReport = null;
			}

			// The weekly and monthly fetches are skipped once an earlier fetch reported an error,
			// and their reports become null.
			if (master.errorCode == 0 && master.settings.isEnabled()) {
				master.weeklyReport = m.fetchLatestSummary(oldestDate,
						newestDate, context);
				master.weeklyReport.setStartDate(oldestDate);
				master.weeklyReport.setEndDate(newestDate);

				master.errorCode = m.getStatus();
				if (master.errorCode != 0) {
					master.reportMessage = m.getErrorMessage();
				}
			} else {
				master.weeklyReport = null;
			}

			if (master.errorCode == 0 && master.settings.isSelected()) {
				master.monthlyReport = m.fetchRangeSummary(oldestDate,
						newestDate, context);
				master.monthlyReport.setStartDate(oldestDate);
				master.monthlyReport.setEndDate(newestDate);

				master.errorCode = m.getStatus();
				if (master.errorCode != 0) {
					master.reportMessage = m.getErrorMessage();
				}
			} else {
				master.monthlyReport = null;
			}

		} catch (Exception e) {
			// Reports that were already assigned stay in place; only the exception message tells
			// the caller that this run was cut short.
			master.exceptionMessage = e.getMessage();
			new CrashHandler().uncaughtException(Thread.currentThread(), e);
		}

		// The release is not in a finally block, so an Error thrown above would leave the mutex
		// held.
		SyncMutex.getDatabaseMutex().release();
	}

	/**
	 * Posted to the handler when a run ends, so the result is handled on the thread that created
	 * this object.
	 */
	final Runnable finishTask = new RefreshTask(this);

}
