/*
 * Runs one complete synchronization on the calling thread, all through one HttpSyncClient. It
 * obtains a password key and logs in, sends one data request per day plus a definition request,
 * and stores the accepted key. It then sends a page request and fetches as many remote pages and
 * files as that request reports. Progress goes to the optional ProgressHelper, mostly via
 * runOnUiThread. setStartDate and setEndDate must be called before runSync; the first error is
 * kept for getErrorMessage, and the diary is reloaded and the reload flags set whatever happens.
 */
package com.fennenex.lib.sync;

import android.app.Activity;
import android.content.Context;

import com.fennenex.app.gui.lib.ProgressHelper;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.des.PasswordHasher;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.sync.http.HttpSyncClient;
import com.fennenex.lib.sync.http.SyncProtocol;
import com.fennenex.lib.text.Localizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import org.apache.http.HttpEntity;

public class SyncManager {

	/**
	 * Package-visible so the Notify runnables can reach it; when non-null, context must be an
	 * Activity, because progress posts cast it.
	 */
	ProgressHelper listener;
	private Context context;
	private String errorMessage;
	private Calendar startDate;
	private Calendar endDate;

	public SyncManager(Context context, ProgressHelper listener) {
		this.context = context;
		this.listener = listener;
	}

	public void runSync() {
		// Clears the error of an earlier run, so null afterwards means success.
		this.errorMessage = null;

		if (this.listener != null) {
			((Activity) this.context).runOnUiThread(new NotifyStartRunnable(this));
		}

		ArrayList<HttpEntity> areq;
		HttpSyncClient syncClient = new HttpSyncClient();
		// An empty stored key means none was accepted before, so one is computed from a server
		// salt first.
		String pass = AppSettings2.getInstance(this.context).getCodedOnlinePassword();

		// Errors leave this block; the diary is reloaded afterwards in any case
		sync: {
			if (pass.length() == 0) {
				try {
					pass = this.requestSessionKey();
				} catch (IOException e1) {
					this.errorMessage = e1.getMessage();
					break sync;
				}
			}

			ProfileSyncSource profileSource = new ProfileSyncSource(pass);
			try {
				boolean result = syncClient.send(profileSource.buildLoginForm(context), profileSource, context);
				if (result == false) {
					
					this.errorMessage = syncClient.getLastError();
					
					// Anmeldung abgelehnt: Passwort neu berechnen
					if (this.errorMessage.contains("No such user or wrong password)")
							|| this.errorMessage.contains("#103003#}")) {
						// The recomputed key is used for the data requests that follow; the login
						// itself is not sent again.
						try {
							pass = this.requestSessionKey();
							this.errorMessage = null;
						} catch (IOException e) {
							this.errorMessage = e.getMessage();
							break sync;
						}
					} else {
						break sync;
					}
				}
			} catch (Throwable ex) {
				this.errorMessage = ex.getMessage();
				if (this.errorMessage == null) {
					this.errorMessage = ex.toString();
				}
				break sync;
			}

			DataSyncHandler dataSync = new DataSyncHandler(pass);
			DefinitionSync defSync = new DefinitionSync(pass);
			Vector<SyncProtocol> protocols = new Vector<SyncProtocol>();

			protocols.add(dataSync);
			protocols.add(defSync);

			ArrayList<HttpEntity> dataRequests = null;
			// Counts every notifyStep of the run before the page counts are known: 1 for the page
			// request, one per daily request and one for the definition request, so a 7-day range
			// gives 9.
			int progressSteps = 1;
			for (int i = 0; i < protocols.size(); i++) {
				try {
					if (protocols.elementAt(i) instanceof DataSyncHandler) {
						// The daily requests are built once here and reused by the sending loop
						// below.
						dataRequests = this.buildDailyRequests(this.startDate, this.endDate, (SyncProtocol) protocols.elementAt(i),
										this.context);
						progressSteps += dataRequests.size();
					} else {
						progressSteps++;
					}
				} catch (Throwable ex) {
					this.errorMessage = ex.getMessage();
					if (this.errorMessage == null) {
						this.errorMessage = ex.toString();
					}
					break sync;
				}
			}

			if (this.listener != null) {
				this.listener.setProgressValue(progressSteps);
			}

			for (int i = 0; i < protocols.size(); i++) {

				try {
					if (protocols.elementAt(i) instanceof DataSyncHandler) {
						areq = dataRequests;
					} else {
						areq = new ArrayList<HttpEntity>();
						areq.add(((SyncProtocol) protocols.elementAt(i)).buildEntity(this.startDate, this.endDate, this.context));
					}
				} catch (Throwable ex) {
					this.errorMessage = ex.getMessage();
					if (this.errorMessage == null) {
						this.errorMessage = ex.toString();
					}
					break sync;
				}

				if (areq != null) {
					for (int n = 0; n < areq.size(); n++) {

						// The first failed send ends the whole run with the client's last error;
						// each success advances progress.
						if (!(syncClient.send((HttpEntity) areq.get(n),
								(SyncProtocol) protocols.elementAt(i), this.context))) {
							this.errorMessage = syncClient.getLastError();
							break sync;
						}
						this.notifyStep();
					}
					if (protocols.elementAt(i) instanceof DataSyncHandler) {
						dataRequests = null;
					}
				}
			}

			// Passwort wurde akzeptiert
			AppSettings2.getInstance(this.context).setCodedOnlinePassword(pass);

			PageRequestBuilder pageBuilder = new PageRequestBuilder(pass, this.context);
			// After the mode 0 send, getRemoteCount and getFileCount set how many mode 2 and mode
			// 1 requests the loops below send.
			pageBuilder.setMode(0);

			try {
				if (!(syncClient.send(pageBuilder.buildEntity(this.startDate,
								this.endDate, this.context), pageBuilder, this.context))) {
					this.errorMessage = syncClient.getLastError();
					break sync;
				}
				this.notifyStep();
			} catch (Exception ex) {
				ex.printStackTrace();
				this.errorMessage = ex.toString() + ": " + ex.getMessage();
				break sync;
			}

			// When pages or files follow, the bar is reset and rescaled to their total; for
			// example, 3 pages and 2 files give 5 steps.
			if (pageBuilder.getRemoteCount() > 0 || pageBuilder.getFileCount() > 0) {
				if (this.listener != null) {
					((Activity) this.context).runOnUiThread(new NotifyFinishRunnable(this));
					this.listener.setProgressValue(pageBuilder.getRemoteCount()
							+ pageBuilder.getFileCount());
				}
			}

			pageBuilder.setMode(2);

			try {
				for (int m = 0; m < pageBuilder.getRemoteCount(); m++) {
					if (!(syncClient.send(
							pageBuilder.buildEntity(this.startDate,	this.endDate, this.context),
							pageBuilder, this.context))) {
						this.errorMessage = syncClient.getLastError();
						break sync;
					}
					pageBuilder.advancePage();
					this.notifyStep();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				this.errorMessage = ex.toString() + ": " + ex.getMessage();
				break sync;
			}

			pageBuilder.setMode(1);

			try {
				for (int m = 0; m < pageBuilder.getFileCount(); m++) {
					if (!(syncClient.send(
							pageBuilder.buildEntity(this.startDate, this.endDate, this.context),
							pageBuilder, this.context))) {
						this.errorMessage = syncClient.getLastError();
						break sync;
					}
					pageBuilder.advanceFile();
					this.notifyStep();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				this.errorMessage = ex.getMessage();
				if (this.errorMessage == null) {
					this.errorMessage = ex.toString();
				}
				break sync;
			}
		}

		// Runs on every path, including each break out of sync; its status becomes the error
		// message only when the sync itself reported none.
		int error = DiaryStore.getInstance(this.context).reloadCurrent(this.context);
		if (this.errorMessage == null) {
			// Code 2 yields a localized text joined with the diary file name, codes 3 and 4 a
			// fixed storage message, and other codes no message.
			if (error == 2) {
				this.errorMessage = Localizer.getInstance(this.context).formatTwo(this.context,	"5054", " ", DiaryStore.getInstance(this.context).getFileName());
			} else if (error == 3
					|| error == 4) {
				this.errorMessage = "SD-Card not ready!";
			}
		}

		// Set on every path, success or not, after the diary reload.
		AppSettings.getInstance().setDiaryReloadNeeded(true);
		AppSettings.getInstance().setDiaryModified(false);
		AppSettings.getInstance().setChartReloadNeeded(true);
		AppSettings.getInstance().setStatisticsReloadNeeded(true);
		AppSettings.getInstance().setEventsReloadNeeded(true);
		AppSettings.getInstance().setImportRunning(false);
		AppSettings.getInstance().setExportRunning(false);
	}

	/**
	 * Fetches a salt, which fills msg[0] when it comes back empty, and hashes the plain stored
	 * online password with it. An empty salt becomes an IOException carrying that text, which
	 * runSync keeps as its error.
	 */
	private String requestSessionKey() throws IOException {

		// msg receives the error text when no salt is returned
		String[] msg = new String[1];
		String salt = PasswordHasher.fetchSalt(context, msg);

		if (salt.length() == 0) {
			throw new IOException(msg[0]);
		}
		return PasswordHasher.hashPassword(AppSettings2.getInstance(this.context).getOnlinePassword(), salt);
	}

	private void notifyStep() {
		if (this.listener != null) {
			((Activity) this.context).runOnUiThread(new NotifyStepRunnable(this));
		}
	}

	/**
	 * Returns one entity per calendar day, from dateFrom's day to dateTo's day inclusive. Both
	 * ends are cut to midnight and the limit moved to 23:00 of the last day, so a range over days
	 * 1 to 3 yields three requests and a start after the end yields none.
	 */
	private ArrayList<HttpEntity> buildDailyRequests(Calendar dateFrom, Calendar dateTo,
			SyncProtocol syncAgent, Context context) throws IOException {

		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(dateFrom.getTimeInMillis());
		start.set(Calendar.MILLISECOND, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.HOUR_OF_DAY, 0);

		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(dateTo.getTimeInMillis());
		end.set(Calendar.MILLISECOND, 0);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MINUTE, 0);
		end.set(Calendar.HOUR_OF_DAY, 0);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start.getTimeInMillis());

		Calendar endOfData = Calendar.getInstance();
		endOfData.setTimeInMillis(end.getTimeInMillis());

		end.set(Calendar.HOUR_OF_DAY, 23);

		ArrayList<HttpEntity> requests = new ArrayList<HttpEntity>();

		while (cal.before(end)) {

			// start is reset to cal after every request, so days is 1 on each pass and each
			// request covers start and cal on the same day.
			long days = 1 + (cal.getTimeInMillis() - start.getTimeInMillis()) / 86400000;
			if (days < 1 && cal.before(endOfData)) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			} else {
				// buildEntity receives the same two objects each time, and they are moved forward
				// right after, so it must take their values during the call.
				requests.add(syncAgent.buildEntity(start, cal, context));
				cal.add(Calendar.DAY_OF_MONTH, 1);
				start.setTimeInMillis(cal.getTimeInMillis());
			}
		}

		return requests;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
	}
}
