package com.fennenex.app.gui.about;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennenex.app.R;
import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.app.gui.lib.PatternDrawable;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.text.Localizer;

import java.util.Calendar;

/**
 * The about view.
 * 
 */
public class AboutView extends NavigationScreen implements View.OnClickListener {

    /**
     * Pixel sizes are computed once, when the class loads, from the system display density, and
     * the int cast truncates. For example, a density of 1.5 gives topPadding 45, and a density of
     * 2 gives titleHeight 66. onMeasure and onLayout both read these sizes, so changing one moves
     * every view below it.
     */
    private static final int    topPadding           = (int) (Resources.getSystem().getDisplayMetrics().density * 30);
    private static final int    titleHeight          = (int) (Resources.getSystem().getDisplayMetrics().density * 33);
    private static final int    smallGap             = (int) (Resources.getSystem().getDisplayMetrics().density * 16);
    private static final int    versionGap           = (int) (Resources.getSystem().getDisplayMetrics().density * 16);
    private static final int    textBlockHeight      = (int) (Resources.getSystem().getDisplayMetrics().density * 55);
    private static final int    lineHeight           = (int) (Resources.getSystem().getDisplayMetrics().density * 20);
    private static final int    imageBlockHeight     = (int) (Resources.getSystem().getDisplayMetrics().density * 55);
    private static final int    logoOffset           = (int) (Resources.getSystem().getDisplayMetrics().density * 24);
    private static final int    logoHeight           = (int) (Resources.getSystem().getDisplayMetrics().density * 40);
    private static final int    ceLogoGap            = (int) (Resources.getSystem().getDisplayMetrics().density * 15);
    private static final int    ceLogoMargin         = (int) (Resources.getSystem().getDisplayMetrics().density * 10);

    private NavigationBarActivity activity;

    /**
     * Static, so the decoded logo bitmap is shared by every AboutView instance in the process and
     * is decoded only once, in the constructor.
     */
    private static Bitmap           sinovoLogo           = null;
    private ImageView               sinovoLogoView;
    private ImageView               ceLogoView;
    private TextView                titleView;
    private TextView                versionView;
    private TextView                releaseDateView;
    private TextView                copyrightView;
    private TextView                yearView;
    private TextView                companyNameView;
    private TextView                streetView;
    private TextView                cityView;
    private TextView                websiteView;
    private TextView                emailView;
    private TextView                privacyView;
    private TextView                manualView;

    /**
     * Built once in the constructor and returned unchanged by getNavigationItem.
     */
    private NavItemConfig           navBarOptions;

    /**
     * Constructor.
     * 
     * @param activity
     *            has to be activity
     */
    public AboutView(NavigationBarActivity activity) {

        // The activity is kept for the click handler, the toast in toggleSyncUrl and the localized
        // title.
        super(activity);
        this.activity = activity;

        // Set background.
        PatternDrawable backgroundDrawable = new PatternDrawable();
        setBackgroundDrawable(backgroundDrawable);

        // Get language
        String language = AppSettings2.getInstance(activity).getLanguage2().toUpperCase();
        // The delimiters on both sides mean only a whole code matches, so a code that is merely
        // part of a listed code does not. Languages found in the list fall back to EN for every
        // link choice below.
        int index = ";SI;MT;HA;GR;CT;BA;".indexOf(";" + language + ";");
        if (index > -1) {
            language = "EN";
        }

        // Navigation bar
        navBarOptions = new NavItemConfig();
        // In blind mode the left navigation action is enabled with this view as its listener, so
        // it reaches onClick and finishes the activity. In all other modes the item is disabled.
        if (AppSettings2.getInstance(activity).isBlindMode()) {
            navBarOptions.setEnabled(true);
            navBarOptions.setLeftClickListener(this);
            navBarOptions.setIconResId(0);
            navBarOptions.setTitle(Localizer.getInstance(activity).getText(activity, "649"));
        } else {
            navBarOptions.setEnabled(false);
        }
        // Whatever the mode, the item is hidden and has no right action.
        navBarOptions.setVisible(false);
        navBarOptions.setRightClickListener(null);

        // Create views.
        titleView = new TextView(activity);
        versionView = new TextView(activity);
        releaseDateView = new TextView(activity);
        copyrightView = new TextView(activity);
        yearView = new TextView(activity);
        companyNameView = new TextView(activity);
        streetView = new TextView(activity);
        cityView = new TextView(activity);
        websiteView = new TextView(activity);
        emailView = new TextView(activity);
        privacyView = new TextView(activity);
        manualView = new TextView(activity);

        // Initialize views.
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(24);
        titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        titleView.setText("FenneNex");

        versionView.setTextColor(Color.WHITE);
        versionView.setTextSize(12);
        versionView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        versionView.setText("Version 1.0.47");

        releaseDateView.setTextColor(Color.WHITE);
        releaseDateView.setTextSize(12);
        releaseDateView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        releaseDateView.setText("Releasedatum: 07.12.2021");

        copyrightView.setTextColor(Color.WHITE);
        copyrightView.setTextSize(16);
        copyrightView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        copyrightView.setText(Localizer.getInstance(activity).formatTwo(activity, "5646",
                Localizer.getInstance(activity).getText(activity, "5647"), "\n"));

        yearView.setTextColor(Color.WHITE);
        yearView.setTextSize(16);
        yearView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The end year is read from the device clock each time the screen is built.
        yearView.setText("© 2003-" + Calendar.getInstance().get(Calendar.YEAR) + " Example Vendor Company");

        companyNameView.setTextColor(Color.WHITE);
        companyNameView.setTextSize(16);
        companyNameView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        companyNameView.setText("Example Vendor Company");

        streetView.setTextColor(Color.WHITE);
        streetView.setTextSize(16);
        streetView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        streetView.setText("Example Street 1");

        cityView.setTextColor(Color.WHITE);
        cityView.setTextSize(16);
        cityView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        cityView.setText("D-00000 Sampletown");

        websiteView.setTextColor(Color.WHITE);
        websiteView.setTextSize(16);
        websiteView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Defaults to 2 for every language except DE, F, ES and RU. For example, "DE" gives the
        // query parameter IDSprache=1, and "IT" falls through to 2.
        int intSprache = 2;
        if (language.equals("DE")) {
            intSprache = 1;
        } else if (language.equals("F")) {
            intSprache = 4;
        } else if (language.equals("ES")) {
            intSprache = 10;
        } else if (language.equals("RU")) {
            intSprache = 15;
        }
        // Html.fromHtml turns the anchor into a URLSpan. colorLinks later replaces that span, and
        // the movement method is needed so taps on it open the link.
        websiteView.setText(Html.fromHtml("<a href=\"" + "http://www.vendor.example?IDSprache=" + intSprache + "\">www.vendor.example</a>"));
        websiteView.setMovementMethod(LinkMovementMethod.getInstance());

        emailView.setTextColor(Color.WHITE);
        emailView.setTextSize(16);
        emailView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        emailView.setText("info@vendor.example");

        privacyView.setTextColor(Color.WHITE);
        privacyView.setTextSize(16);
        privacyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The variable is reset before the privacy mapping, because the privacy page supports a
        // longer list of languages than the website link. Any code not listed keeps 2.
        intSprache = 2;
        if (language.equals("DE")) {
            intSprache = 1;
        } else if (language.equals("F")) {
            intSprache = 4;
        } else if (language.equals("I")) {
            intSprache = 5;
        } else if (language.equals("NL")) {
            intSprache = 6;
        } else if (language.equals("CZ")) {
            intSprache = 7;
        } else if (language.equals("SK")) {
            intSprache = 8;
        } else if (language.equals("DK")) {
            intSprache = 9;
        } else if (language.equals("ES")) {
            intSprache = 10;
        } else if (language.equals("HR")) {
            intSprache = 11;
        } else if (language.equals("PL")) {
            intSprache = 12;
        } else if (language.equals("PT")) {
            intSprache = 13;
        } else if (language.equals("SE")) {
            intSprache = 14;
        } else if (language.equals("RU")) {
            intSprache = 15;
        } else if (language.equals("TR")) {
            intSprache = 16;
        } else if (language.equals("FL")) {
            intSprache = 17;
        } else if (language.equals("NO")) {
            intSprache = 18;
        } else if (language.equals("HU")) {
            intSprache = 19;
        } else if (language.equals("CN")) {
            intSprache = 20;
        } else if (language.equals("RO")) {
            intSprache = 21;
        }
        privacyView.setText(Html.fromHtml("<a href=\"" + "https://portal.vendor.example/frmPrivacy.aspx?IDSprache=" + intSprache + "\">"
                + Localizer.getInstance(activity).getText(activity, "4461") + "</a>"));
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());

        manualView.setTextColor(Color.WHITE);
        manualView.setTextSize(16);
        manualView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Only DE, ES and RU have their own manual file. Every other language, including those
        // mapped to EN above, gets the EN file name.
        manualView.setText(Html.fromHtml("<a href=\"" + "https://www.product.example/download/manuals/FenneNexAndroid-"
                + (language.equals("DE") || language.equals("ES") || language.equals("RU") ? language : "EN") + ".pdf"
                + "\">" + Localizer.getInstance(activity).getText(activity, "5498") + "</a>"));
        manualView.setMovementMethod(LinkMovementMethod.getInstance());

        // The logo is decoded only if no earlier instance has cached it. The CE logo below is
        // decoded anew for each instance.
        if (sinovoLogo == null) {
            sinovoLogo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sinovo_logo);
        }
        sinovoLogoView = new ImageView(activity);
        sinovoLogoView.setImageBitmap(sinovoLogo);

        // Add views to group.
        addView(sinovoLogoView);
        // The logo views are added before the text views, so the text is drawn on top where their
        // bounds overlap in onLayout.
        Bitmap ceLogo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ce_logo);
        ceLogoView = new ImageView(activity);
        ceLogoView.setImageBitmap(ceLogo);
        addView(ceLogoView);

        versionView.setClickable(true);
        // The listener counts presses on the logo, and on the tenth it calls toggleSyncUrl with
        // the language chosen above.
        sinovoLogoView.setOnTouchListener(new UrlToggleTouchListener(this, language));

        addView(titleView);
        addView(versionView);
        addView(releaseDateView);
        addView(copyrightView);
        addView(yearView);
        addView(companyNameView);
        addView(streetView);
        addView(cityView);
        addView(websiteView);
        addView(emailView);
        addView(privacyView);
        addView(manualView);

        // This must come after setText with Html.fromHtml, because colorLinks rebuilds the span
        // list from the text already set.
        colorLinks(websiteView);
        colorLinks(privacyView);
        colorLinks(manualView);
    }

    /**
     * Color the links in the specified text view.
     * 
     * @param textview
     *            the text view to be alter
     */
    private void colorLinks(TextView textview) {
        // Copies the current text into a mutable spannable so its spans can be swapped.
        SpannableString markup = new SpannableString(textview.getText());
        // The span array is fetched once before the loop, so removing and adding spans inside the
        // loop does not affect iteration.
        for (URLSpan span : markup.getSpans(0, markup.length(), URLSpan.class)) {
            int start = markup.getSpanStart(span);
            int end = markup.getSpanEnd(span);
            // The old span is removed first so the text does not carry two URL spans over the same
            // range.
            markup.removeSpan(span);
            span = new URLSpanColored(span.getURL());
            // The replacement covers the same start and end with the same URL, so click handling
            // is unchanged and only the drawn color differs. Flag 0 uses the default span
            // behavior.
            markup.setSpan(span, start, end, 0);
        }
        // The rebuilt text must be set back, because the copy is separate from the text the view
        // displays.
        textview.setText(markup);
    }

    /**
     * Changes the static ServerConfig.syncUrl that is shared across the app, so every later reader
     * of that field sees the new address. Each call flips between the two hosts tested below. The
     * confirmation text is German when the language is DE and English otherwise.
     */
    void toggleSyncUrl(String language) {
        String message = "";
        if (ServerConfig.syncUrl.contains("portal.vendor.example")) {
            ServerConfig.syncUrl = "https://stage.product.example/frmJavaSync.aspx?";
            if (language.equals("DE")) {
                message = "Auf Stage URL gewechselt";
            } else {
                message = "Change to Stage URL";
            }
        } else if (ServerConfig.syncUrl.contains("stage.product.example")) {
            ServerConfig.syncUrl = "https://portal.vendor.example/frmJavaSync.aspx";
            if (language.equals("DE")) {
                message = "Auf Sync URL gewechselt";
            } else {
                message = "Change to Sync URL";
            }
        }
        // The toast uses the activity as its context, and it shows whatever message the branches
        // above set.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShow() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHide() {}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned only when this view's bounds change. A layout pass with
        // unchanged bounds keeps the earlier positions.
        if (changed) {
            int left = 0;
            int right = r - l;
            int top = topPadding;
            // Each text row starts where the previous one ended. At density 2, the title covers 60
            // to 126, the version line covers 126 to 158, and the release line covers 158 to 190.
            int bottom = top + titleHeight;
            titleView.layout(left, top, right, bottom);

            top = bottom;
            bottom = top + smallGap;
            versionView.layout(left, top, right, bottom);

            top = bottom;
            bottom = top + versionGap;
            releaseDateView.layout(left, top, right, bottom);

            // The CE logo sits ceLogoMargin below the release line. At density 2 this is 190 + 20
            // = 210, with a bottom of 240.
            top = bottom + ceLogoMargin;
            bottom = top + ceLogoGap;
            ceLogoView.layout(left, top, right, bottom);
            int ceLogoTop = top;

            // The other logo is placed relative to the title band, not below the CE logo. At
            // density 2 its top is 60 + 66 − 48 = 78 and its bottom is 158, so it overlaps the
            // title, version and release rows. Its right edge is a fixed 300 pixels instead of the
            // view's width.
            top = topPadding + titleHeight - logoOffset;
            bottom = top + logoHeight;
            sinovoLogoView.layout(left, top, 300, bottom);

            top = ceLogoTop + 2 * smallGap;
            // The height is the line count times the line height plus 10 pixels. getLineCount
            // reports 0 while the TextView has no text layout yet, which leaves only the 10-pixel
            // margin.
            bottom = top + copyrightView.getLineCount() * copyrightView.getLineHeight() + 10;
            copyrightView.layout(left, top, right, bottom);

            top = bottom + smallGap;
            bottom = top + lineHeight;
            yearView.layout(left, top, right, bottom);

            // A full topPadding separates the year line from the address block, which is a run of
            // rows each lineHeight tall.
            top = bottom + topPadding;
            bottom = top + lineHeight;
            companyNameView.layout(left, top, right, bottom);

            top = bottom;
            bottom = top + lineHeight;
            streetView.layout(left, top, right, bottom);

            top = bottom;
            bottom = top + lineHeight;
            cityView.layout(left, top, right, bottom);

            top = bottom;
            bottom = top + lineHeight;
            websiteView.layout(left, top, right, bottom);

            top = bottom;
            bottom = top + lineHeight;
            emailView.layout(left, top, right, bottom);

            // One empty row of lineHeight separates the email line from the privacy and manual
            // links.
            top = bottom + lineHeight;
            bottom = top + lineHeight;
            privacyView.layout(left, top, right, bottom);

            top = bottom;
            bottom = top + lineHeight;
            manualView.layout(left, top, right, bottom);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes the full size offered by its parent. The child sizes below come
        // from the density constants, not from the available space.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The logo is measured as a square of logoHeight, although onLayout gives it a different
        // box.
        sinovoLogoView.measure(logoHeight, logoHeight);

        titleView.setWidth(width);
        titleView.setHeight(titleHeight);
        titleView.measure(width, titleHeight);

        versionView.setWidth(width);
        versionView.setHeight(smallGap);
        versionView.measure(width, smallGap);

        releaseDateView.setWidth(width);
        releaseDateView.setHeight(versionGap);
        releaseDateView.measure(width, versionGap);

        copyrightView.setWidth(width);
        copyrightView.setHeight(textBlockHeight);
        copyrightView.measure(width, textBlockHeight);

        ceLogoView.measure(width, smallGap);

        yearView.setWidth(width);
        yearView.setHeight(lineHeight);
        yearView.measure(width, lineHeight);

        companyNameView.setWidth(width);
        companyNameView.setHeight(lineHeight);
        companyNameView.measure(width, lineHeight);

        streetView.setWidth(width);
        streetView.setHeight(lineHeight);
        streetView.measure(width, lineHeight);

        cityView.setWidth(width);
        cityView.setHeight(lineHeight);
        cityView.measure(width, lineHeight);

        websiteView.setWidth(width);
        websiteView.setHeight(lineHeight);
        websiteView.measure(width, lineHeight);

        emailView.setWidth(width);
        emailView.setHeight(lineHeight);
        emailView.measure(width, lineHeight);

        privacyView.setWidth(width);
        privacyView.setHeight(lineHeight);
        privacyView.measure(width, lineHeight);

        manualView.setWidth(width);
        manualView.setHeight(lineHeight);
        manualView.measure(width, lineHeight);

        // Reports the parent's offered width and height unchanged.
        setMeasuredDimension(width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Reached from the blind-mode navigation action set up in the constructor, and closes the
        // hosting activity.
        activity.finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NavItemConfig getNavigationItem() {
        return navBarOptions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        // The screen title is looked up through Localizer at each call, so it follows the current
        // language.
        return Localizer.getInstance(activity).getText(activity, "526");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRefresh() {
        // Removing and re-adding the title moves it to the end of the child list. It is then drawn
        // after, and on top of, the logo that overlaps it.
        removeView(titleView);
        addView(titleView);
    }

    /**
     * A URLSpan that keeps the link behavior but draws the link in a fixed color. colorLinks
     * installs it in place of the spans Html.fromHtml creates.
     */
    class URLSpanColored extends URLSpan {

        public URLSpanColored(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass is called first so its default link styling, such as the underline,
            // stays. Only the color is overridden afterwards.
            super.updateDrawState(ds);
            // An opaque ARGB color that replaces the theme's default link color.
            ds.setColor(0xFF0099CC);
        }
    }
}
