/*
 * Builds a fixed, scrollless about page that stacks white, centred text lines, two logo bitmaps
 * and two clickable links inside a navigation-bar page. The constructor does all the work once: it
 * reads the language setting, sets up the bar, creates and styles each text view, chooses numeric
 * language ids for the link queries and adds the children. onMeasure sizes each child to the full
 * page width and a fixed height, and onLayout then places them at hard-coded pixel offsets built
 * from the same dip constants. Link colour comes from colorLinks, which swaps each parsed link
 * span for the inner URLSpanColored.
 */
package com.fennenex.app.gui.about;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennenex.app.R;
import com.fennenex.app.gui.lib.BackgroundDrawable;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationBarConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarPage;
import com.fennenex.lib.ContextProvider;
import com.fennenex.lib.Settings;
import com.fennenex.lib.localization.Localization;

import java.util.Calendar;

/**
 * Also acts as the click listener for the bar's left button, so one page instance both shows the
 * content and closes the activity.
 */
public final class About extends NavigationBarPage implements View.OnClickListener {

	/**
	 * Each size constant is a dip value times screen density, truncated to whole pixels; at
	 * density 1.5 this gives 45 px, and TITLE_HEIGHT's 49.5 becomes 49. These run at class
	 * initialization, so ContextProvider must already return a context when About is first loaded.
	 */
	private static final int TOP_MARGIN = (int) (30
			* ContextProvider.getContext().getResources().getDisplayMetrics().density);

	private static final int TITLE_HEIGHT = (int) (33
			* ContextProvider.getContext().getResources().getDisplayMetrics().density);

	private static final int VERSION_HEIGHT = (int) (16
			* ContextProvider.getContext().getResources().getDisplayMetrics().density);

	private static final int LINE_HEIGHT = (int) (20
			* ContextProvider.getContext().getResources().getDisplayMetrics().density);
	
	/**
	 * Measured inward from the page's right edge to the logo's right side, not from the logo's
	 * left side.
	 */
	private static final int LOGO_RIGHT_OFFSET = (int) (55
			* ContextProvider.getContext().getResources().getDisplayMetrics().density);
	
	private static final int LOGO_TOP_OFFSET = (int) (24
			* ContextProvider.getContext().getResources().getDisplayMetrics().density);
	
	private static final int LOGO_SIZE = (int) (40
			* ContextProvider.getContext().getResources().getDisplayMetrics().density);

	private static final int CE_LOGO_HEIGHT = (int) (15
			* ContextProvider.getContext().getResources().getDisplayMetrics().density);

	private static final int SPACING_SMALL = (int) (5
			* ContextProvider.getContext().getResources().getDisplayMetrics().density);

	private NavigationBarActivity activity;

	private NavigationBarConfig navBarConfig;

	private TextView titleView;

	private TextView versionView;

	private TextView copyrightView;

	private TextView companyView;

	private TextView streetView;

	private TextView cityView;

	private TextView websiteView;

	private TextView emailView;

	private TextView privacyView;

	private ImageView sinovoLogoView;

	private ImageView ceLogoView;

	/**
	 * Held in a static field, so the decoded bitmap is shared by every About instance and decoded
	 * at most once per process.
	 */
	private static Bitmap sinovoLogo = null;

	public About(NavigationBarActivity activity) {
		super(activity);

		this.activity = activity;

		this.setBackgroundDrawable(new BackgroundDrawable());

		// Upper-cased so the comparisons below match regardless of how the setting stores the
		// code.
		String language = Settings.getInstance(this.activity).getLanguage().toUpperCase();

		// fall back to English for these languages
		String languages = ";SI;MT;HA;GR;CT;BA;";

		// The semicolons on both sides keep a short code from matching inside a longer one, so "S"
		// does not match ";SI;". A code such as "GR" becomes "EN" and then falls to the default id
		// 2 in both tables below.
		if (languages.indexOf(";" + language + ";") >= 0) {
			language = "EN";
		}

		// create button bar configurations
		this.navBarConfig = new NavigationBarConfig();
		// The bar's left button is shown only when the setting allows it; only then does this page
		// receive clicks.
		if (Settings.getInstance(activity).isCloseButtonEnabled()) {
			this.navBarConfig.setLeftButtonVisible(true);

			this.navBarConfig.setLeftButtonListener(this);
			this.navBarConfig.setLeftButtonType(0);

			String buttonText = Localization.getInstance(activity).getString(activity, "649");
			this.navBarConfig.setLeftButtonText(buttonText);
		} else {
			this.navBarConfig.setLeftButtonVisible(false);
		}
		this.navBarConfig.setRightButtonVisible(false);
		this.navBarConfig.setRightButtonListener(null);

		this.titleView = new TextView(activity);
		this.versionView = new TextView(activity);
		this.copyrightView = new TextView(activity);
		this.companyView = new TextView(activity);
		this.streetView = new TextView(activity);
		this.cityView = new TextView(activity);
		this.websiteView = new TextView(activity);
		this.emailView = new TextView(activity);
		this.privacyView = new TextView(activity);

		this.titleView.setTextColor(Color.WHITE);
		this.titleView.setTextSize(24);
		this.titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		this.titleView.setText("FenneNex");

		this.versionView.setTextColor(Color.WHITE);
		this.versionView.setTextSize(12);
		this.versionView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		this.versionView.setText("Version 1.0.45");

		this.copyrightView.setTextColor(Color.WHITE);
		this.copyrightView.setTextSize(16);
		this.copyrightView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// The end year is the current calendar year each time a page is built, not a fixed value.
		this.copyrightView.setText(""
				+ "\u00a9 2003-"
				+ Calendar.getInstance().get(Calendar.YEAR)
				+ " Example Corp.");

		this.companyView.setTextColor(Color.WHITE);
		this.companyView.setTextSize(16);
		this.companyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		this.companyView.setText("Example Corp.");

		this.streetView.setTextColor(Color.WHITE);
		this.streetView.setTextSize(16);
		this.streetView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		this.streetView.setText("Example Street 1");

		this.cityView.setTextColor(Color.WHITE);
		this.cityView.setTextSize(16);
		this.cityView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		this.cityView.setText("00000 Example City");

		this.websiteView.setTextColor(Color.WHITE);
		this.websiteView.setTextSize(16);
		this.websiteView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Any language not listed keeps id 2, which is also where the fallback codes end up.
		int languageId = 2;
		if (language.equals("DE")) {
			languageId = 1;
		} else if (language.equals("F")) {
			languageId = 4;
		} else if (language.equals("ES")) {
			languageId = 10;
		} else if (language.equals("RU")) {
			languageId = 15;
		}
		// Html.fromHtml turns the anchor into a URLSpan that colorLinks recolours later, and
		// LinkMovementMethod is needed for taps on that span to open it.
		this.websiteView.setText(Html
				.fromHtml("<a href=\"http://www.company.example?IDSprache="
						+ languageId + "\">www.company.example</a>"));
		this.websiteView.setMovementMethod(LinkMovementMethod.getInstance());

		this.emailView.setTextColor(Color.WHITE);
		this.emailView.setTextSize(16);
		this.emailView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		this.emailView.setText("info@company.example");

		this.privacyView.setTextColor(Color.WHITE);
		this.privacyView.setTextSize(16);
		this.privacyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Reuses the variable with a longer table, since the privacy link accepts more languages
		// than the website link.
		languageId = 2;
		if (language.equals("DE")) {
			languageId = 1;
		} else if (language.equals("F")) {
			languageId = 4;
		} else if (language.equals("I")) {
			languageId = 5;
		} else if (language.equals("NL")) {
			languageId = 6;
		} else if (language.equals("CZ")) {
			languageId = 7;
		} else if (language.equals("SK")) {
			languageId = 8;
		} else if (language.equals("DK")) {
			languageId = 9;
		} else if (language.equals("ES")) {
			languageId = 10;
		} else if (language.equals("HR")) {
			languageId = 11;
		} else if (language.equals("PL")) {
			languageId = 12;
		} else if (language.equals("PT")) {
			languageId = 13;
		} else if (language.equals("SE")) {
			languageId = 14;
		} else if (language.equals("RU")) {
			languageId = 15;
		} else if (language.equals("TR")) {
			languageId = 16;
		} else if (language.equals("FL")) {
			languageId = 17;
		} else if (language.equals("NO")) {
			languageId = 18;
		} else if (language.equals("HU")) {
			languageId = 19;
		} else if (language.equals("CN")) {
			languageId = 20;
		} else if (language.equals("RO")) {
			languageId = 21;
		}
		// The anchor text is a localized string, so the visible label follows the app language
		// while the id in the query follows the table above.
		this.privacyView.setText(Html
				.fromHtml("<a href=\"https://diabetes.company.example/frmPrivacy.aspx?IDSprache="
						+ languageId
						+ "\">"
						+ Localization.getInstance(activity).getString(activity, "4461")
						+ "</a>"));
		this.privacyView.setMovementMethod(LinkMovementMethod.getInstance());

		// Decoding is lazy: the first page pays for it, and later pages reuse the cached bitmap.
		if (About.sinovoLogo == null) {
			About.sinovoLogo = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.sinovo_logo);
		}
		this.sinovoLogoView = new ImageView(activity);
		this.sinovoLogoView.setImageBitmap(About.sinovoLogo);

		// Unlike the other logo, this bitmap is decoded again for every About instance.
		Bitmap ceLogo = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.ce_logo);
		this.ceLogoView = new ImageView(activity);
		this.ceLogoView.setImageBitmap(ceLogo);

		// Children are added in drawing order, so the CE logo sits below all the text views;
		// bringTitleToFront moves the title to the end of this order.
		this.addView(this.ceLogoView);
		this.addView(this.titleView);
		this.addView(this.versionView);
		this.addView(this.copyrightView);
		this.addView(this.companyView);
		this.addView(this.streetView);
		this.addView(this.cityView);
		this.addView(this.websiteView);
		this.addView(this.emailView);
		this.addView(this.privacyView);

		// Must run after the text is set, because it reads back the spans that Html.fromHtml
		// created.
		this.colorLinks(this.websiteView);
		this.colorLinks(this.privacyView);
	}

	/**
	 * Copies the view's text into a mutable Spannable and replaces every URLSpan with a
	 * URLSpanColored over the same start and end, so the links keep working but draw in the new
	 * colour.
	 */
	private void colorLinks(TextView view) {
		Spannable span = new SpannableString(view.getText());

		// getSpans returns an array, so removing spans from span inside the loop does not upset
		// the iteration.
		for (URLSpan u : span.getSpans(0, span.length(), URLSpan.class)) {
			int start = span.getSpanStart(u);
			int end = span.getSpanEnd(u);
			span.removeSpan(u);
			span.setSpan(new URLSpanColored(u.getURL()), start, end, 0);
		}

		// Putting the copy back is required, because the spans were changed on the copy and not on
		// the view's own text.
		view.setText(span);
	}

	@Override
	public final void bringTitleToFront() {
		// Removing and adding again makes the title the last child, so it is drawn above the
		// others.
		this.removeView(this.titleView);
		this.addView(this.titleView);
	}

	@Override
	protected final void onLayout(boolean changedSize, int left, int top,
			int right, int bottom) {
		// Children are positioned only when the page size changes, because every position depends
		// on the width and the fixed constants alone.
		if (changedSize) {
			int top1;

			// layout the app name
			top1 = TOP_MARGIN;
			// Each text row spans the full page width, from 0 to right - left, and its gravity
			// centres the text inside that width.
			this.titleView.layout(0, top1, right - left, top1 + TITLE_HEIGHT);

			// layout the version
			top1 = TOP_MARGIN + TITLE_HEIGHT;
			this.versionView.layout(0, top1, right - left, top1
					+ VERSION_HEIGHT);

			// layout the CE logo
			top1 = TOP_MARGIN + TITLE_HEIGHT + VERSION_HEIGHT
					+ SPACING_SMALL;
			this.ceLogoView.layout(0, top1, right - left, top1
					+ CE_LOGO_HEIGHT);
			
			// layout the logo
			 int right1 = right - LOGO_RIGHT_OFFSET;
			 // At density 1 the logo box runs from top 39 (30 + 33 - 24) to 79 and horizontally
			 // from right - 95 to right - 55, so it overlaps the title's band.
			 top1 = TOP_MARGIN + TITLE_HEIGHT - LOGO_TOP_OFFSET;
			 this.sinovoLogoView.layout(right1 - LOGO_SIZE, top1, right1,
					 top1 + LOGO_SIZE);

			// layout the copyright
			top1 = TOP_MARGIN + TITLE_HEIGHT + VERSION_HEIGHT * 3
					+ SPACING_SMALL;
			this.copyrightView.layout(0, top1, right - left, top1
					+ LINE_HEIGHT);

			// layout the company
			top1 = TOP_MARGIN + TITLE_HEIGHT + VERSION_HEIGHT * 3
					+ SPACING_SMALL + TOP_MARGIN + LINE_HEIGHT;
			this.companyView.layout(0, top1, right - left, top1
					+ LINE_HEIGHT);

			// layout the street
			top1 = TOP_MARGIN + TITLE_HEIGHT + VERSION_HEIGHT * 3
					+ SPACING_SMALL + TOP_MARGIN + LINE_HEIGHT * 2;
			this.streetView.layout(0, top1, right - left, top1 + LINE_HEIGHT);

			// layout the city
			top1 = TOP_MARGIN + TITLE_HEIGHT + VERSION_HEIGHT * 3
					+ SPACING_SMALL + TOP_MARGIN + LINE_HEIGHT * 3;
			this.cityView.layout(0, top1, right - left, top1 + LINE_HEIGHT);

			// layout the website
			top1 = TOP_MARGIN + TITLE_HEIGHT + VERSION_HEIGHT * 3
					+ SPACING_SMALL + TOP_MARGIN + LINE_HEIGHT * 4;
			this.websiteView.layout(0, top1, right - left, top1
					+ LINE_HEIGHT);

			// layout the email
			top1 = TOP_MARGIN + TITLE_HEIGHT + VERSION_HEIGHT * 3
					+ SPACING_SMALL + TOP_MARGIN + LINE_HEIGHT * 5;
			this.emailView.layout(0, top1, right - left, top1 + LINE_HEIGHT);

			// layout the privacy
			top1 = TOP_MARGIN + TITLE_HEIGHT + VERSION_HEIGHT * 3
					+ SPACING_SMALL + TOP_MARGIN + LINE_HEIGHT * 7;
			// Uses LINE_HEIGHT * 7 rather than 6, leaving one empty row after the email; at
			// density 1 the top is 286.
			this.privacyView.layout(0, top1, right - left, top1
					+ LINE_HEIGHT);
		}
	}

	/**
	 * Gives each text view a fixed width and height before calling measure, so their sizes do not
	 * depend on the text length.
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// measure the logo
		this.sinovoLogoView.measure(LOGO_SIZE, LOGO_SIZE);

		// measure the title
		this.titleView.setWidth(width);
		this.titleView.setHeight(TITLE_HEIGHT);
		this.titleView.measure(width, TITLE_HEIGHT);

		// measure the version
		this.versionView.setWidth(width);
		this.versionView.setHeight(VERSION_HEIGHT);
		this.versionView.measure(width, VERSION_HEIGHT);

		// measure the CE logo
		this.ceLogoView.measure(width, VERSION_HEIGHT);

		// measure the copyright
		this.copyrightView.setWidth(width);
		this.copyrightView.setHeight(LINE_HEIGHT);
		this.copyrightView.measure(width, LINE_HEIGHT);

		// measure the company
		this.companyView.setWidth(width);
		this.companyView.setHeight(LINE_HEIGHT);
		this.companyView.measure(width, LINE_HEIGHT);

		// measure the street
		this.streetView.setWidth(width);
		this.streetView.setHeight(LINE_HEIGHT);
		this.streetView.measure(width, LINE_HEIGHT);

		// measure the city
		this.cityView.setWidth(width);
		this.cityView.setHeight(LINE_HEIGHT);
		this.cityView.measure(width, LINE_HEIGHT);

		// measure the website
		this.websiteView.setWidth(width);
		this.websiteView.setHeight(LINE_HEIGHT);
		this.websiteView.measure(width, LINE_HEIGHT);

		// measure the email
		this.emailView.setWidth(width);
		this.emailView.setHeight(LINE_HEIGHT);
		this.emailView.measure(width, LINE_HEIGHT);

		// measure the privacy
		this.privacyView.setWidth(width);
		this.privacyView.setHeight(LINE_HEIGHT);
		this.privacyView.measure(width, LINE_HEIGHT);

		// Takes the full size offered by the parent, whatever the children measured.
		this.setMeasuredDimension(width, height);
	}

	@Override
	public final NavigationBarConfig getNavBarConfig() {
		return this.navBarConfig;
	}

	/**
	 * The page title is a localized string fetched on each call, so it follows the current
	 * language.
	 */
	@Override
	public final String getTitle() {
		return Localization.getInstance(this.activity).getString(this.activity,
				"526");
	}

	@Override
	public final void onShow() {
	}

	@Override
	public final void onHide() {
	}

	/**
	 * Any click routed here ends the hosting activity, which closes the page together with it.
	 */
	@Override
	public final void onClick(View view) {
		this.activity.finish();
	}

	/**
	 * Keeps the normal link drawing from URLSpan and then overrides only the text colour.
	 */
	class URLSpanColored extends URLSpan {

		public URLSpanColored(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);

			// The colour is set after super.updateDrawState, which sets the link colour first, so
			// this value takes its place.
			ds.setColor(0xFF0099CC);
		}
	};
}
