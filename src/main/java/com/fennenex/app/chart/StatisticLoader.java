/*
 * Applies StatsRefresher results to every page of a StatisticView and runs on the UI thread from
 * StatisticView.onShow or clear. On an error code or exception, all pages are emptied and the
 * report message is kept. Otherwise, if a reload was requested, the daily report goes to four
 * pages and the weekly, monthly and yearly reports go to one page each, and then the pages
 * refresh. After that it hides the loading dialog, attaches the detail page for the current mode,
 * stores an alert on error and clears needsReload.
 */
package com.fennenex.app.chart;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.readings.ReadingsSummary;
import com.fennenex.lib.readings.StatsRefresher;

class StatisticLoader implements Runnable {

	final StatisticView view;
	
	StatisticLoader(StatisticView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		// The flag is cleared first, so a later onShow applies stored data instead of starting
		// another refresh.
		AppSettings.getInstance().setReloadNeeded(false);
		
		view.loadStatus = StatsRefresher.instance.getErrorCode();
		if (view.loadStatus != 0 || StatsRefresher.instance.getExceptionMessage() != null) {
			view.overviewPage.setReading(null);
			view.detailPage.setEntry(null);
			view.summaryPage.setData(null);
			view.chartPage.setData(null);
			view.historyPage.setData(null);
			view.comparePage.setData(null);
			view.settingsPage.setData(null);
					
			view.errorMessage = StatsRefresher.instance.getReportMessage();
		} else {
			// Without a requested reload, the pages keep the data they already hold and are only
			// refreshed below.
			if (view.needsReload == true) {
				ReadingsSummary tempSummary = StatsRefresher.instance.getDailyReport();
						
				view.errorMessage = null;
						
				view.overviewPage.setReading(tempSummary);
				view.detailPage.setEntry(tempSummary);
				view.summaryPage.setData(tempSummary);
				view.chartPage.setData(tempSummary);
				
				tempSummary = StatsRefresher.instance.getWeeklyReport();
				view.historyPage.setData(tempSummary);
						
				tempSummary = StatsRefresher.instance.getMonthlyReport();
				view.comparePage.setData(tempSummary);
						
				tempSummary = StatsRefresher.instance.getYearlyReport();
				view.settingsPage.setData(tempSummary);
			}
		}	
				
		boolean error = false;
		if (view.loadStatus != 0 || StatsRefresher.instance.getExceptionMessage() != null) {
			error = true;
		} else {
			view.overviewPage.refresh();
			view.summaryPage.refreshLabels();
			view.chartPage.updateLabels();
			view.detailPage.rebuild();
			view.historyPage.refreshLabels();
			view.comparePage.refreshLabels();
			view.settingsPage.refreshLabels();
		}
		
		// Hidden only after a show by StatisticView.onShow; a run without a load has shown nothing.
		if (view.loadingShown == true) {
			view.loadingShown = false;
			String loadingString = Localizer.getInstance(view.activity).getText(view.activity, "957").replaceAll("\\.", "");
			LoadingDialog.changeVisibility(false, "StatisticController", loadingString, view);
		}
				
		view.needsLayout = true;
			
		if (AppSettings2.getInstance(view.activity).isBlindMode() == true) {
			// in blind mode the detail page is shown directly, without the flipper
			view.flipper.removeView(view.detailPage);
			view.addView(view.detailPage);
			view.detailPage.onShow();
		} else {
			// Appends the detail page as the flipper's last child only if it is not already there,
			// for example after a blind-mode run moved it onto the view itself.
			if (view.flipper.getChildAt(view.flipper.getChildCount() - 1) != view.detailPage) {
				view.removeView(view.detailPage);
				view.flipper.addView(view.detailPage);
			}
			// onShow and onHide detach the flipper, so it is attached again here.
			view.addView(view.flipper);			
		}
				
		String errorMsg = null;
		if (error == true) {
			// Status 3 or 4 gets a fixed storage message; any other error uses the localized
			// report message if there is one, and otherwise the exception text.
			if (view.loadStatus == 3 || view.loadStatus == 4) {
				errorMsg = "SD Card not ready!";
				AlertManager.storeAlert("Error", errorMsg);
			} else {
				if (view.errorMessage != null) {
					Localizer L = Localizer.getInstance(view.activity);
					errorMsg = L.formatTwo(view.activity, "5054", " ", view.errorMessage);
					AlertManager.storeAlert("Error", errorMsg);
				} else {
					if (StatsRefresher.instance.getExceptionMessage() != null) {
						errorMsg = StatsRefresher.instance.getExceptionMessage();
						AlertManager.storeAlert("Error", errorMsg);
					}
				}
			}
		}
		
		view.needsReload = false;
	}
	
}
