/*
 * Copies the outcome of a StatsManager run into a TrendController on the UI thread. It clears the
 * trend-changed flag, records the error code, fills the TrendView on success, hides the loading
 * dialog, reattaches the flipper, and on failure may store an alert.
 */
package com.fennenex.app.trend;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.stats.StatsManager;
import com.fennenex.lib.stats.StatsReport;
import com.fennenex.lib.text.Localizer;

class TrendRefreshTask implements Runnable {
    final TrendController controller;

    TrendRefreshTask(TrendController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Cleared first, so a settings change saved after this point flags the trend for another
        // refresh.
        AppSettings.getInstance().setTrendChanged(false);

        controller.state = StatsManager.instance.getErrorCode();

        if (controller.state != 0) {

            // On error the view's data is cleared and populate is not called, so rows already in
            // the list stay.
            controller.trendView.setData(null);
            controller.errorMessage = StatsManager.instance
                    .getErrorMessage();

        } else {
            StatsReport report = StatsManager.instance.getReport();

            controller.errorMessage = null;

            controller.trendView.forceLayout();

            controller.trendView.setData(report);
        }

        boolean showMessage = true;

        if (controller.state == 0) {
            controller.trendView.populate();

            showMessage = false;

        }

        // Hidden in both outcomes, matching the single show in TrendController.onShow under the
        // same key.
        LoadingDialog.changeVisibility(false, "TrendController",
                null, controller);

        controller.removeView(controller.flipper);
        controller.addView(controller.flipper);

        controller.flipper.forceLayout();

        if (showMessage) {
            String message;

            // states 3 and 4: SD card unavailable
            if ((controller.state == 3) ||
                    (controller.state == 4)) {

                message = "SD Card not ready!";

            } else {

                if (controller.errorMessage == null) {
                    // A nonzero code with no message ends the task without an alert; the dialog
                    // and layout work is already done.
                    return;
                }

                message = Localizer.getInstance(controller.activity)
                        .formatTwo(
                                controller.activity, "5054",
                                " ", controller.errorMessage);

            }

            AlertManager.storeAlert("Error", message);
        }
    }
}
