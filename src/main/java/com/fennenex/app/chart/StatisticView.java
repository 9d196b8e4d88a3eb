/*
 * Statistics screen with a page indicator above a ViewFlipper of report pages and an optional
 * banner ad at the bottom; in blind mode only the detail page is shown. onShow sets up the banner,
 * shows the current page, and then either starts a StatsRefresher run behind a loading dialog or
 * posts StatisticLoader to apply stored data. StatisticLoader then re-attaches the flipper or the
 * detail page. A horizontal swipe moves the flipper, the indicator and currentPage together.
 * onMeasure and onLayout give the indicator a card-height strip and give the pages the height that
 * remains above any banner.
 */
package com.fennenex.app.chart;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.fennenex.app.R;
import com.fennenex.app.dimens.CardSizes;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.tab.StatisticActivity;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.storage.ColumnRepository;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.measurement.SensorInfo;
import com.fennenex.lib.readings.StatsRefresher;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

public class StatisticView extends AbstractActionLayout 
	implements View.OnClickListener, DateSource, DialogInterface.OnDismissListener {

	/**
	 * Set by the constructor, so getInstance returns the most recently created view.
	 */
	static private StatisticView instance;
	
	private PageIndicator pageIndicator;
	StatisticPanel overviewPage;
	GraphLayout summaryPage;
	GlucoseSummaryPanel chartPage;
	ReadingSummaryView detailPage;	
	GraphRefresher historyPage;
	GraphPanel comparePage;	
	GraphLayout settingsPage;
	ViewFlipper flipper;	
	/**
	 * Holds the six report pages in flipper order. The detail page, which StatisticLoader appends
	 * to the flipper as its seventh child, is not in this list.
	 */
	private Vector pages;

	/**
	 * needsReload tells StatisticLoader to push fresh reports, needsLayout forces onLayout to run
	 * with unchanged bounds, and loadingShown records whether onShow raised the loading dialog.
	 */
	boolean needsReload = false;
	boolean needsLayout = false;
	boolean loadingShown = false;
	
	StatisticActivity activity;
	private float touchStartX;
	private int currentPage;
	/**
	 * Error code that StatisticLoader copies from StatsRefresher; any nonzero value is handled as
	 * an error.
	 */
	int loadStatus;
	String errorMessage;
	private BannerAd adView;
	
	@Override
	public Calendar getEndDate() {
		Calendar result = Calendar.getInstance();
		long longDate = System.currentTimeMillis();
		int zeitraum = AppSettings2.getInstance(activity).getStatistikZeitraum();	
		
		// Maps the stored period flag to a number of days to look back; for example, 8 gives 7
		// days. A value not listed keeps -1, which moves the date one day ahead instead.
		int days = -1;
		switch (zeitraum) {
			case 2:	
				days = 0;
				break;
			case 4: 
				days = 1;
				break;
			case 8: 
				days = 7;
				break;
			case 16:
				days = 14;
				break;
			case 32: 
				days = 30;
				break;
			case 64: 
				days = 45;
				break;
			case 128: 
				days = 60;
				break;
			case 256: 
				days = 90;
				break;
			case 512: 
				days = 180;
				break;
			case 1024:
				days = 365;
				break;
		}
		// The long literal keeps the product in long; 365 days is 31,536,000,000 ms, which is
		// beyond the int range.
		long timeAdd = days * 86400000L;
				
		result.setTimeInMillis(longDate - timeAdd);
		result = androidx.core.app.AppHelpers.midnightOf(androidx.core.app.AppHelpers.dateOf(result));
		
		return result;
	}

	@Override
	public void onShow() {
		// In app modes 3 and 4, any loaded banner view is removed and adView is cleared, so
		// measure and layout reserve no space for it.
		if ((AppSettings2.getInstance(activity).getAppMode() != 4) &&
				(AppSettings2.getInstance(activity).getAppMode() != 3)) {
			adView = BannerManager.getInstance(activity).loadBanner(activity, 
							LayoutSizes.rowHeight, this, true);
			addView(((AdBannerView)adView).getView());
		} else {
			adView = BannerManager.getInstance(activity).loadBanner(activity, 
					LayoutSizes.rowHeight, this, false);
			if (adView != null) {
				removeView(((AdBannerView)adView).getView());
				adView = null;
			}
		}
				
		// Both are detached here and re-added by StatisticLoader according to blind mode; adding a
		// view that already has a parent would throw.
		removeView(flipper);
		removeView(detailPage);
		if (AppSettings2.getInstance(activity).isBlindMode() == false) {
			overviewPage.createGraph();
			// Shows whichever flipper page is current and falls back to the overview page while
			// the flipper is empty.
			if (flipper.getCurrentView() != null) {							
				AbstractActionLayout panel = (AbstractActionLayout)flipper.getCurrentView();				
				panel.onShow(); 
			} else {
				overviewPage.onShow();
			}
		}
		
		// A reload runs through StatsRefresher with the loading dialog shown; otherwise the stored
		// data is applied directly and focus is moved as if the dialog had closed.
		// The dialog is shown once per load; StatisticLoader hides it only when it was shown here.
		if (AppSettings.getInstance().isReloadNeeded() == true) {
			needsReload = true;
			if (StatsRefresher.instance.start(this, activity) && loadingShown == false) {
				loadingShown = true;
				String loadingString = Localizer.getInstance(activity).getText(activity, "957").replaceAll("\\.", "");
				LoadingDialog.setLoadingWithMessage(true, "StatisticController", loadingString);
			}
		} else {	
			activity.runOnUiThread(new StatisticLoader(this));			
			onDismiss(null);
		}
		
		// Makes onLayout re-place the children that were just removed and re-added, even if the
		// bounds did not change.
		needsLayout = true;
		requestLayout();		
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// react on swipe gesture in flipper
		boolean parentHandled = false;
		boolean handled = false;
		
		// Swipes are ignored in blind mode, because the flipper is not attached there.
		if (AppSettings2.getInstance(activity).isBlindMode() == true) {
			return false;
		}
				
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: 
				touchStartX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				float deltaX = event.getX();
				// A horizontal move of less than 20 px counts as a tap and is left to the
				// children.
				if (Math.abs(touchStartX - deltaX) < 20) {
					parentHandled = false;
					handled = true;
				}
				// A finger moving right (end x larger than start x) goes back one page, and a
				// finger moving left goes forward one page.
				if (handled == false &&
						(touchStartX < deltaX)) {
					if (currentPage == 0) {
						// do not swipe over first page
						parentHandled = false;
						handled = true;
					}
					
					if (handled == false) {
						currentPage--;						
						
						flipper.setInAnimation(activity, R.anim.push_right_in);
						flipper.setOutAnimation(activity, R.anim.push_right_out);
						pageIndicator.retreat();
						flipper.showPrevious();
						// The check passes only for the six pages in the list; index 6 is the
						// detail page, which has no entry here, so no onShow is called for it.
						if (currentPage < pages.size()) {
							((AbstractActionLayout)pages.elementAt(currentPage)).onShow();
						}
						needsLayout = true;
						requestLayout();
						
						// Intercepting the up event makes the framework send the children a
						// cancel, so the swipe does not also act as a tap on the page.
						parentHandled = true;
						handled = true;
					}
				}
				if (handled == false &&
					(touchStartX > deltaX)) {
					// Index 6 is the detail page, the flipper's seventh and last child.
					if (currentPage == 6) {
						// do not swipe over last page
						parentHandled = false;
						handled = true;
					}
					
					if (handled == false) {
						currentPage++;						
						
						flipper.setInAnimation(activity, R.anim.push_left_in);
						flipper.setOutAnimation(activity, R.anim.push_left_out);
						pageIndicator.advance();
						flipper.showNext();
						if (currentPage < pages.size()) {
							((AbstractActionLayout)pages.elementAt(currentPage)).onShow();
						}
						needsLayout = true;
						requestLayout();	
						
						parentHandled = true;
						handled = true;
					}
				}
				break;
		}
				
		return parentHandled;
	}
	
	public StatisticView(StatisticActivity context) {
		super(context);
		
		activity = context;
		instance = this;
		
		pageIndicator = new PageIndicator(context);
		overviewPage = new StatisticPanel(context, this);
		summaryPage = new GraphLayout(context, this, 1);
		chartPage = new GlucoseSummaryPanel(context, this, true);
		detailPage = new ReadingSummaryView(context, this);
		historyPage = new GraphRefresher(context, this);		
		comparePage = new GraphPanel(context, this);		
		settingsPage = new GraphLayout(context, this, 5);
		
		flipper = new ViewFlipper(context);
		pages = new Vector();
		currentPage = 0;
		
		addView(pageIndicator);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		flipper.setFocusable(true);
		flipper.setFocusableInTouchMode(true);
		
		// Fills the flipper and the pages list before the first onShow; a loadStatus of 0 means no
		// error.
		rebuildPages();
		
		loadStatus = 0;
	}
	
	static public StatisticView getInstance() {
		return instance;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The indicator strip is the card height, or zero in blind mode where no indicator row is
		// shown.
		int navBarHeight = 0;
		if (AppSettings2.getInstance(activity).isBlindMode() == false) {
			navBarHeight = CardSizes.cardHeight;
		}
		int bannerHeight = 0;		
		boolean hasAd = false;		
		if (adView != null && ((AdBannerView)adView).hasAdView()) {
			hasAd = true;
			bannerHeight = LayoutSizes.rowHeight;
		}
		
		int buttonHeight;
		if (hasAd == true) {
			pageIndicator.measure(width, navBarHeight);
			
			buttonHeight = heightMeasureSpec - navBarHeight - bannerHeight;
			flipper.measure(width, buttonHeight);
			for (int i = 0; i < flipper.getChildCount(); i++) {
				flipper.getChildAt(i).measure(width, buttonHeight);
			}
			
			((AdBannerView)adView).measureAd(width, LayoutSizes.rowHeight);
		} else {
			pageIndicator.measure(width, navBarHeight);

			buttonHeight = heightMeasureSpec - navBarHeight;
			flipper.measure(width, buttonHeight);
			for (int i = 0; i < flipper.getChildCount(); i++) {
				flipper.getChildAt(i).measure(width, buttonHeight);
			}
		}		

		// Every page is also measured directly, so pages not attached to the flipper still get a
		// size, such as the detail page in blind mode.
		overviewPage.measure(width, buttonHeight);
		detailPage.measure(width, buttonHeight);
		summaryPage.measure(width, buttonHeight);
		chartPage.measure(width, buttonHeight);
		historyPage.measure(width, buttonHeight);
		comparePage.measure(width, buttonHeight);
		settingsPage.measure(width, buttonHeight);
		
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs only when the bounds changed or when onShow, StatisticLoader or a swipe set
		// needsLayout.
		if (changed || needsLayout) {
			needsLayout = false;
			
			int width = r - l;
			int height = b - t;
			int navBarHeight = 0;
			if (AppSettings2.getInstance(activity).isBlindMode() == false) {
				navBarHeight = CardSizes.cardHeight;
			}
			
			int bannerHeight = 0;	
			boolean hasAd = false;
			if (adView != null && ((AdBannerView)adView).hasAdView()) {
				hasAd = true;
				bannerHeight = LayoutSizes.rowHeight;
			}

			if (hasAd == true) {
				pageIndicator.layout(0, 0, width, navBarHeight);
				// With a height of 800, a card height of 100 and a banner of 50, the flipper spans
				// y 100 to 750 and each page is 650 tall, placed at 0,0 within the flipper.
				flipper.layout(0, navBarHeight, width, b - t - bannerHeight);
				for (int i = 0; i < flipper.getChildCount(); i++) {
					flipper.getChildAt(i).layout(0, 0, width, b - t - navBarHeight - bannerHeight);
				}
				
				((AdBannerView)adView).layoutAd(0, height - LayoutSizes.rowHeight,
						width, height);
			} else {
				pageIndicator.layout(0, 0, width, navBarHeight);
				flipper.layout(0, navBarHeight, width, b - t);
				for (int i = 0; i < flipper.getChildCount(); i++) {
					flipper.getChildAt(i).layout(0, 0, width, b - t - navBarHeight);
				}				
			}
			
			// The pages are laid out again at the same height, so pages outside the flipper match
			// those inside it.
			overviewPage.layout(0, 0, width, b - t - navBarHeight - bannerHeight);
			detailPage.layout(0, 0, width, b - t - navBarHeight - bannerHeight);
			summaryPage.layout(0, 0, width, b - t - navBarHeight - bannerHeight);
			chartPage.layout(0, 0, width, b - t - navBarHeight - bannerHeight);
			historyPage.layout(0, 0, width, b - t - navBarHeight - bannerHeight);
			comparePage.layout(0, 0, width, b - t - navBarHeight - bannerHeight);
			settingsPage.layout(0, 0, width, b - t - navBarHeight - bannerHeight);			
		}
	}
	
	public void rebuildPages() {
		// In blind mode both the flipper and the list stay empty. This also removes the detail
		// page, which StatisticLoader appends again in normal mode.
		flipper.removeAllViews();
		pages.clear();
		
		if (AppSettings2.getInstance(activity).isBlindMode() == false) {	
			flipper.addView(overviewPage);
			pages.add(overviewPage);
			flipper.addView(summaryPage);
			pages.add(summaryPage);
			flipper.addView(chartPage);
			pages.add(chartPage);
			flipper.addView(historyPage);
			pages.add(historyPage);
			flipper.addView(comparePage);
			pages.add(comparePage);
			flipper.addView(settingsPage);
			pages.add(settingsPage);
			// Restores the page that was shown before the rebuild.
			flipper.setDisplayedChild(currentPage);
		}
	}

	@Override
	public Calendar getDate() {
		Calendar result = androidx.core.app.AppHelpers.midnightOf(androidx.core.app.AppHelpers.today());
		return result;
	}

	/**
	 * DateSource: the weight report is loaded.
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}

	/**
	 * DateSource: the blood pressure report is loaded.
	 */
	@Override
	public boolean isSelected() {
		return true;
	}

	@Override
	public void clear() {
		// Runs StatisticLoader again on the UI thread; without a pending reload, page data changes
		// only if StatsRefresher reports an error, and otherwise the pages are only refreshed and
		// re-attached.
		activity.runOnUiThread(new StatisticLoader(this));
	}

	@Override
	public boolean isToday() {
		return true;
	}

	@Override
	public boolean isPending() {
		// Becomes true at the first record whose unit equals "CGMS", and stays false for an empty
		// repository.
		boolean result = false;
		
		Vector sensors = ColumnRepository.getInstance(activity).getRecords();
		Iterator it = sensors.iterator();
		while (it.hasNext()) {
			SensorInfo info = (SensorInfo)it.next();
			if (info.getUnit().equals("CGMS")) {
				result = true;
				break;
			}
		}		
		
		return result;
	}
	
	@Override
	public void onHide() {
		// Releases the overview graph that onShow creates and detaches the flipper;
		// StatisticLoader attaches it again after the next onShow.
		overviewPage.releaseGraph();
		removeView(flipper);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getContext(), NavigationBarActivity.class);
		intent.putExtra("ViewToShow", 14);
		activity.startActivityForResult(intent, 0);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Posted on the detail page, so FocusTask runs on the UI thread 500 ms later.
		detailPage.postDelayed(new FocusTask(this), 500);
	}
	
}
