/*
 * Builds a navigation bar of icon buttons around a centered two-line label and swaps between two
 * button sets according to mode. Mode 1 shows previous, calendar, statistic, an optional switch,
 * plus and next around a title. Mode 2, entered through the statistic button, shows one-day,
 * one-week, two-week and four-week buttons and a logbook button around a date-range text. Clicks
 * are forwarded to the host, cast to LogbookLayout, and the range buttons set dayCount, which
 * buildRangeText turns into the label. onLayout places every child from 10 px edge margins and 14
 * px gaps, and the label width it computes decides how setLabelText wraps or blanks a text.
 */
package com.fennenex.app.logbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.R;
import com.fennenex.app.gui.lib.navbar.GrayNavButton;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.text.Localizer;

import java.util.Calendar;

/**
 * The navigation bar.
 */
public class NavigationBar extends ViewGroup
    implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Bar and button height is 44 density-independent pixels scaled to the screen, e.g. density
     * 2.0 gives 88 px and 1.5 gives 66 px; the int cast drops any fraction.
     */
    public final static int BAR_HEIGHT = (int) (44 * BleUtils.getDisplayMetrics().density);

    public final static int BUTTON_HEIGHT = BAR_HEIGHT;

    /**
     * The bitmaps are static, loaded once in the static block and shared by every bar; each button
     * has a normal and a pressed icon, and the selectable ones also have a selected icon.
     */
    private final static Bitmap background;

    /**
     * Covers the whole bitmap, so onDraw stretches the complete background image.
     */
    private final static Rect backgroundSource;

    /**
     * One destination rectangle shared by all instances; onDraw overwrites right and bottom with
     * the current size before each draw.
     */
    private final static Rect backgroundTarget;

    private final static Bitmap leftArrow;

    private final static Bitmap leftArrowPressed;

    private final static Bitmap rightArrow;

    private final static Bitmap rightArrowPressed;

    private final static Bitmap calendar;

    private final static Bitmap calendarPressed;

    private final static Bitmap statistic;

    private final static Bitmap statisticPressed;

    private final static Bitmap switchIcon;

    private final static Bitmap switchPressed;

    private final static Bitmap switchSelected;

    private final static Bitmap plus;

    private final static Bitmap plusPressed;

    private final static Bitmap logbook;

    private final static Bitmap logbookPressed;

    private final static Bitmap oneDay;

    private final static Bitmap oneDayPressed;

    private final static Bitmap oneDaySelected;

    private final static Bitmap oneWeek;

    private final static Bitmap oneWeekPressed;

    private final static Bitmap oneWeekSelected;

    private final static Bitmap twoWeeks;

    private final static Bitmap twoWeeksPressed;

    private final static Bitmap twoWeeksSelected;

    private final static Bitmap fourWeeks;

    private final static Bitmap fourWeeksPressed;

    private final static Bitmap fourWeeksSelected;

    /** Current number of days */
    private int dayCount;

    /**
     * Every call made on the host in this class first casts it to LogbookLayout.
     */
    private LogbookSource host;

    private Activity activity;

    private GrayNavButton previousButton;

    private GrayNavButton nextButton;

    private GrayNavButton calendarButton;

    private GrayNavButton plusButton;

    private NavigationButton switchButton;

    private GrayNavButton statisticButton;

    private GrayNavButton logbookButton;

    private NavigationButton oneDayButton;

    private NavigationButton oneWeekButton;

    private NavigationButton twoWeeksButton;

    private NavigationButton fourWeeksButton;

    /**
     * Two-line centered label between the button groups; a long click on it calls the host's
     * selectToday.
     */
    TextView label;

    /**
     * Label width from the latest onLayout; it is 0 until the first layout, and setLabelText
     * checks every text against it.
     */
    private int labelWidth;

    /**
     * Last text given to setTitle; onLayout and addButtons reapply it.
     */
    private String titleText;

    /**
     * Date-range text shown in mode 2, rebuilt from dayCount by buildRangeText.
     */
    private String rangeText;

    /**
     * 1 for the logbook button set and 2 for the statistic range set; onClick switches it, and
     * onLayout picks the arrangement from it.
     */
    private int mode;

    /**
     * Decides whether addButtons attaches the switch button and whether the logbook button reads
     * the summary mode from the switch.
     */
    private boolean showsSwitch;

    /**
     * When true, onLayout ignores mode and places only the arrows, the calendar button and the
     * plus button.
     */
    private boolean compact = false;

    /**
     * Button widths come from measureButtonWidth; they are fixed in the constructor and summed in
     * onLayout to get positions.
     */
    private int arrowWidth;

    private int calendarWidth;

    private int statisticWidth;

    private int plusWidth;

    private int switchWidth;

    private int logbookWidth;

    private int oneDayWidth;

    private int oneWeekWidth;

    private int twoWeeksWidth;

    private int fourWeeksWidth;

    static {
        background = BleUtils.loadBitmap(R.drawable.grid_navigation_bar);
        backgroundSource = new Rect(0, 0, background.getWidth(),
            background.getHeight());
        backgroundTarget = new Rect(0, 0, 0, 0);
        leftArrow = BleUtils.loadBitmap(R.drawable.grid_navigation_left_arrow);
        leftArrowPressed = BleUtils.loadBitmap(R.drawable.grid_navigation_left_arrow_pressed);
        rightArrow = BleUtils.loadBitmap(R.drawable.grid_navigation_right_arrow);
        rightArrowPressed = BleUtils.loadBitmap(R.drawable.grid_navigation_right_arrow_pressed);
        calendar = BleUtils.loadBitmap(R.drawable.grid_navigation_calendar);
        calendarPressed = BleUtils.loadBitmap(R.drawable.grid_navigation_calendar_pressed);
        statistic = BleUtils.loadBitmap(R.drawable.grid_navigation_statistic);
        statisticPressed = BleUtils.loadBitmap(R.drawable.grid_navigation_statistic_pressed);
        switchIcon = BleUtils.loadBitmap(R.drawable.grid_navigation_switch);
        switchPressed = BleUtils.loadBitmap(R.drawable.grid_navigation_switch_pressed);
        switchSelected = BleUtils.loadBitmap(R.drawable.grid_navigation_switch_selected);
        plus = BleUtils.loadBitmap(R.drawable.grid_navigation_plus);
        plusPressed = BleUtils.loadBitmap(R.drawable.grid_navigation_plus_pressed);
        logbook = BleUtils.loadBitmap(R.drawable.grid_navigation_logbook);
        logbookPressed = BleUtils.loadBitmap(R.drawable.grid_navigation_logbook_pressed);
        oneDay = BleUtils.loadBitmap(R.drawable.grid_navigation_one_day);
        oneDayPressed = BleUtils.loadBitmap(R.drawable.grid_navigation_one_day_pressed);
        oneDaySelected = BleUtils.loadBitmap(R.drawable.grid_navigation_one_day_selected);
        oneWeek = BleUtils.loadBitmap(R.drawable.grid_navigation_one_week);
        oneWeekPressed = BleUtils.loadBitmap(R.drawable.grid_navigation_one_week_pressed);
        oneWeekSelected = BleUtils.loadBitmap(R.drawable.grid_navigation_one_week_selected);
        twoWeeks = BleUtils.loadBitmap(R.drawable.grid_navigation_two_weeks);
        twoWeeksPressed = BleUtils.loadBitmap(R.drawable.grid_navigation_two_weeks_pressed);
        twoWeeksSelected = BleUtils.loadBitmap(R.drawable.grid_navigation_two_weeks_selected);
        fourWeeks = BleUtils.loadBitmap(R.drawable.grid_navigation_four_weeks);
        fourWeeksPressed = BleUtils.loadBitmap(R.drawable.grid_navigation_four_weeks_pressed);
        fourWeeksSelected = BleUtils.loadBitmap(R.drawable.grid_navigation_four_weeks_selected);
    }

    /**
     * Creates the navigation bar.
     *
     * @param activity
     *          The activity
     * @param host
     *          The host
     * @param compact
     *          True, if the compact navigation bar should be used
     * @param showsSwitch
     *          True, if the switch button should be shown
     */
    public NavigationBar(Activity activity, LogbookSource host,
        boolean compact, boolean showsSwitch) {
        super(activity);

        // Save parameters
        this.activity = activity;
        this.host = host;
        this.showsSwitch = showsSwitch;
        this.compact = compact;

        // Starts in mode 1 with a one-day span, so the first range text covers only today.
        dayCount = 1;
        mode = 1;
        rangeText = "";
        titleText = "";

        // The arrows, calendar, statistic and plus are plain gray buttons; the switch and the
        // range buttons are selectable NavigationButtons.
        previousButton = new GrayNavButton(getContext());
        nextButton = new GrayNavButton(getContext());

        setBackgroundColor(Color.WHITE);
        previousButton.setTextColor(Color.WHITE);
        nextButton.setTextColor(Color.WHITE);

        calendarButton = new GrayNavButton(getContext());
        calendarButton.setTextColor(Color.WHITE);
        plusButton = new GrayNavButton(getContext());
        plusButton.setTextColor(Color.WHITE);
        statisticButton = new GrayNavButton(getContext());
        statisticButton.setTextColor(Color.WHITE);
        switchButton = new NavigationButton(getContext());
        switchButton.setTextColor(Color.WHITE);

        label = new TextView(getContext());
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(Color.WHITE);
        // Two lines allow setLabelText to move part of a long text onto a second line.
        label.setSingleLine(false);
        label.setLines(2);
        label.setPadding(0, 0, 0, 0);
        label.setGravity(Gravity.CENTER);
        label.setOnLongClickListener(this);
        label.setFocusable(true);
        label.setFocusableInTouchMode(true);

        // Measure arrow buttons
        Bitmap icon = leftArrow;
        // Each width is measured from the normal icon only; the pressed and selected icons reuse
        // that width.
        arrowWidth = measureButtonWidth(icon);

        // Add arrow buttons
        previousButton.setIcon(icon);
        icon = leftArrowPressed;
        previousButton.setPressedIcon(icon);
        icon = rightArrow;
        nextButton.setIcon(icon);
        icon = rightArrowPressed;
        nextButton.setPressedIcon(icon);

        // Measure the calendar button
        icon = calendar;
        calendarWidth = measureButtonWidth(icon);

        // Set the calendar button icons
        calendarButton.setIcon(icon);
        icon = calendarPressed;
        calendarButton.setPressedIcon(icon);

        // Measure the statistic button
        icon = statistic;
        statisticWidth = measureButtonWidth(icon);

        // Add button to jump to the statistic
        statisticButton.setIcon(icon);
        icon = statisticPressed;
        statisticButton.setPressedIcon(icon);

        // Measure the switch button
        icon = switchIcon;
        switchWidth = measureButtonWidth(icon);

        // Add the switch button
        switchButton.setIcon(icon);
        icon = switchPressed;
        switchButton.setPressedIcon(icon);
        icon = switchSelected;
        switchButton.setSelectedIcon(icon);

        // Measure the plus button
        icon = plus;
        plusWidth = measureButtonWidth(icon);

        // Add the plus button
        plusButton.setIcon(icon);
        icon = plusPressed;
        plusButton.setPressedIcon(icon);

        // All buttons report to onClick, which tells them apart by identity.
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        calendarButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        statisticButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);

        // The mode 2 buttons are created here but are only attached when the statistic button is
        // clicked.
        logbookButton = new GrayNavButton(getContext());
        logbookButton.setTextColor(Color.WHITE);
        oneDayButton = new NavigationButton(getContext());
        oneDayButton.setTextColor(Color.WHITE);
        oneWeekButton = new NavigationButton(getContext());
        oneWeekButton.setTextColor(Color.WHITE);
        twoWeeksButton = new NavigationButton(getContext());
        twoWeeksButton.setTextColor(Color.WHITE);
        fourWeeksButton = new NavigationButton(getContext());
        fourWeeksButton.setTextColor(Color.WHITE);

        // Measure the logbook button
        icon = logbook;
        logbookWidth = measureButtonWidth(icon);

        // Add button to jump back to the logbook
        logbookButton.setIcon(icon);
        icon = logbookPressed;
        logbookButton.setPressedIcon(icon);

        // Measure one day button
        icon = oneDay;
        oneDayWidth = measureButtonWidth(icon);

        // Add button for one day
        oneDayButton.setIcon(icon);
        icon = oneDayPressed;
        oneDayButton.setPressedIcon(icon);
        icon = oneDaySelected;
        oneDayButton.setSelectedIcon(icon);

        // Measure one week button
        icon = oneWeek;
        oneWeekWidth = measureButtonWidth(icon);

        // Add button for one week
        oneWeekButton.setIcon(icon);
        icon = oneWeekPressed;
        oneWeekButton.setPressedIcon(icon);
        icon = oneWeekSelected;
        oneWeekButton.setSelectedIcon(icon);

        // Measure two weeks button
        icon = twoWeeks;
        twoWeeksWidth = measureButtonWidth(icon);

        // Add button for two weeks
        twoWeeksButton.setIcon(icon);
        icon = twoWeeksPressed;
        twoWeeksButton.setPressedIcon(icon);
        icon = twoWeeksSelected;
        twoWeeksButton.setSelectedIcon(icon);

        // Measure four weeks button
        icon = fourWeeks;
        fourWeeksWidth = measureButtonWidth(icon);

        // Add button for four weeks
        fourWeeksButton.setIcon(icon);
        icon = fourWeeksPressed;
        fourWeeksButton.setPressedIcon(icon);
        icon = fourWeeksSelected;
        fourWeeksButton.setSelectedIcon(icon);

        logbookButton.setOnClickListener(this);
        oneDayButton.setOnClickListener(this);
        oneWeekButton.setOnClickListener(this);
        twoWeeksButton.setOnClickListener(this);
        fourWeeksButton.setOnClickListener(this);

        // Sizes are fixed and measured once here; onLayout only positions these buttons and never
        // measures them again.
        previousButton.setWidth(arrowWidth);
        previousButton.setHeight(BUTTON_HEIGHT);
        previousButton.measure(arrowWidth, BUTTON_HEIGHT);
        nextButton.setWidth(arrowWidth);
        nextButton.setHeight(BUTTON_HEIGHT);
        nextButton.measure(arrowWidth, BUTTON_HEIGHT);

        calendarButton.setWidth(calendarWidth);
        calendarButton.setHeight(BUTTON_HEIGHT);
        calendarButton.measure(calendarWidth, BUTTON_HEIGHT);

        statisticButton.setWidth(statisticWidth);
        statisticButton.setHeight(BUTTON_HEIGHT);
        statisticButton.measure(statisticWidth, BUTTON_HEIGHT);

        switchButton.setWidth(switchWidth);
        switchButton.setHeight(BUTTON_HEIGHT);
        switchButton.measure(switchWidth, BUTTON_HEIGHT);

        plusButton.setWidth(plusWidth);
        plusButton.setHeight(BUTTON_HEIGHT);
        plusButton.measure(plusWidth, BUTTON_HEIGHT);

        oneDayButton.setWidth(oneDayWidth);
        oneDayButton.setHeight(BUTTON_HEIGHT);
        oneDayButton.measure(oneDayWidth, BUTTON_HEIGHT);

        oneWeekButton.setWidth(oneWeekWidth);
        oneWeekButton.setHeight(BUTTON_HEIGHT);
        oneWeekButton.measure(oneWeekWidth, BUTTON_HEIGHT);

        twoWeeksButton.setWidth(twoWeeksWidth);
        twoWeeksButton.setHeight(BUTTON_HEIGHT);
        twoWeeksButton.measure(twoWeeksWidth, BUTTON_HEIGHT);

        fourWeeksButton.setWidth(fourWeeksWidth);
        fourWeeksButton.setHeight(BUTTON_HEIGHT);
        fourWeeksButton.measure(fourWeeksWidth, BUTTON_HEIGHT);

        logbookButton.setWidth(logbookWidth);
        logbookButton.setHeight(BUTTON_HEIGHT);
        logbookButton.measure(logbookWidth, BUTTON_HEIGHT);

        // Add buttons to the bar
        addButtons();
    }

    /**
     * Builds the text describing the days.
     *
     * @return
     *    The label
     */
    private String buildRangeText() {
        // dayCount 1 gives no earlier days; dayCount 7 gives 6, so the start lies 6 * 86,400,000 =
        // 518,400,000 ms before now.
        int daysBefore = dayCount - 1;

        // Calculate in milliseconds
        long before = System.currentTimeMillis();
        // The 1000L makes only the last multiplication long; daysBefore * 24 * 60 * 60 is done in
        // int and reaches at most 2,332,800 for 28 days.
        before -= daysBefore * 24 * 60 * 60 * 1000L;

        // Build start date
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(before);

        // Compose
        String startDateText = "";

        // A single day yields only today's date; a longer span yields the start date, a hyphen,
        // then today's date.
        if (daysBefore > 0) {
            startDateText = androidx.core.app.AppHelpers.dateText(androidx.core.app.AppHelpers.dateOf(startDate), activity) + "-";
        }

        startDateText += androidx.core.app.AppHelpers.dateText(androidx.core.app.AppHelpers.dateOf(Calendar.getInstance()), activity);

        return startDateText;
    }

    /**
     * Updates the content descriptions.
     */
    public void updateDescriptions() {
        // The descriptions are rewritten only if this bar is registered or a refresh is pending,
        // but the delayed post below runs on every call.
        if (AppSettings.getInstance().isRegistered(this)
            || AppSettings.getInstance().hasRefreshRequest()) {
            // Get localizer
            Localizer localizer = Localizer.getInstance(activity);

            // Get texts
            String nextText = localizer.getText(activity, "507");
            String previousText = localizer.getText(activity, "506");
            String calendarText = localizer.getText(activity, "277");
            String plusText = localizer.getText(activity, "939");

            // Set texts
            nextButton.setContentDescription(nextText);
            previousButton.setContentDescription(previousText);
            calendarButton.setContentDescription(calendarText);
            plusButton.setContentDescription(plusText);
        }

        // Posts a FocusRunnable for this bar to run on the label's message queue after 500 ms.
        label.postDelayed(new FocusRunnable(this), 500L);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("InlinedApi")
	@Override
    public void onClick(View view) {
        // The range-button branches fall through to the range-text rebuild at the end; every other
        // branch returns first.
        if (view == previousButton) {
            ((LogbookLayout) host).showExportError();
        } else if (view == nextButton) {
            ((LogbookLayout) host).showImportError();
        } else if (view == plusButton) {
            ((LogbookLayout) host).openEntryEditor(Integer.MAX_VALUE);
        } else if (view == calendarButton) {
            ((LogbookLayout) host).showDatePicker();
        } else if (view == statisticButton) {
            // Entering the statistic set detaches the mode 1 views and the label, then attaches
            // the range buttons and the label again.
            mode = 2;

            removeView(statisticButton);
            removeView(previousButton);
            removeView(calendarButton);
            removeView(nextButton);
            removeView(switchButton);
            removeView(plusButton);
            removeView(label);

            // Add day buttons
            addView(logbookButton);
            addView(oneDayButton);
            addView(oneWeekButton);
            addView(twoWeeksButton);
            addView(fourWeeksButton);

            // Add label
            addView(label);

            rangeText = rangeText;
            setLabelText(rangeText);

            oneDayButton.setSelectedState(false);
            oneWeekButton.setSelectedState(false);
            twoWeeksButton.setSelectedState(false);
            fourWeeksButton.setSelectedState(false);

            // Rebuilt from the dayCount kept from earlier visits, so the span chosen before is
            // shown again.
            rangeText = buildRangeText();
            setLabelText(rangeText);

            // Select one of the day buttons
            switch (dayCount) {
            // Highlights the button that matches dayCount; any other value leaves all four
            // unselected.
            case 1:
                oneDayButton.setSelectedState(true);
                break;

            case 7:
                oneWeekButton.setSelectedState(true);
                break;

            case 14:
                twoWeeksButton.setSelectedState(true);
                break;

            case 28:
                fourWeeksButton.setSelectedState(true);
                break;

            default:
                break;
            }

            // Show the statistic
            ((LogbookLayout) host).showDaysAgo(dayCount);

            // Returns early because the range text was already set above.
            return;
        } else if (view == logbookButton) {
            mode = 1;

            // With a switch, summary mode is the inverse of the switch's selected state; without
            // one it is set to true.
            if (showsSwitch) {
                LogbookSource host2 = host;
                boolean selectedFlag = !switchButton.isSelectedState();

                ((LogbookLayout) host2).setSummaryMode(selectedFlag);
            } else {
                ((LogbookLayout) host).setSummaryMode(true);
            }

            removeView(logbookButton);
            removeView(oneDayButton);
            removeView(oneWeekButton);
            removeView(twoWeeksButton);
            removeView(fourWeeksButton);
            removeView(label);

            // Reattaches the mode 1 views and reapplies titleText to the label.
            addButtons();

            return;
        } else if (view == oneDayButton) {
            // The four range buttons act as a radio group: one is selected and the other three are
            // cleared, then dayCount and the host follow the choice.
            oneDayButton.setSelectedState(true);
            oneWeekButton.setSelectedState(false);
            twoWeeksButton.setSelectedState(false);
            fourWeeksButton.setSelectedState(false);

            dayCount = 1;

            ((LogbookLayout) host).showDaysAgo(1);
        } else if (view == oneWeekButton) {
            oneDayButton.setSelectedState(false);
            oneWeekButton.setSelectedState(true);
            twoWeeksButton.setSelectedState(false);
            fourWeeksButton.setSelectedState(false);

            dayCount = 7;

            ((LogbookLayout) host).showDaysAgo(7);
        } else if (view == twoWeeksButton) {
            oneDayButton.setSelectedState(false);
            oneWeekButton.setSelectedState(false);
            twoWeeksButton.setSelectedState(true);
            fourWeeksButton.setSelectedState(false);

            dayCount = 14;

            ((LogbookLayout) host).showDaysAgo(14);
        } else if (view == fourWeeksButton) {
            oneDayButton.setSelectedState(false);
            oneWeekButton.setSelectedState(false);
            twoWeeksButton.setSelectedState(false);
            fourWeeksButton.setSelectedState(true);

            dayCount = 28;

            ((LogbookLayout) host).showDaysAgo(28);
        } else if (view == switchButton) {
            // Toggle the switch state
            boolean selectedFlag = switchButton.isSelectedState();

            // The host call uses the state from before the toggle: a switch that was selected
            // shows the summary pane, and one that was not selected shows the entry list.
            switchButton.setSelectedState(!selectedFlag);

            if (selectedFlag) {
                ((LogbookLayout) host).showSummaryPane();
            } else {
                ((LogbookLayout) host).showEntryList();
            }

            return;
        } else {
            // Views that are not handled here leave the label untouched.
            return;
        }

        // Reached only after a range-button click; this rebuilds the label for the new dayCount.
        rangeText = buildRangeText();
        setLabelText(rangeText);
    }

    /**
     * Lays out the buttons and the label.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The first half sizes and measures the label; the second half places every child and
        // recomputes labelWidth for the label's own position.
        int width = r - l;
        int height = b - t;
        int availableWidth = 0;
        // Captured before recomputing, so the end of the method can tell whether the label width
        // changed.
        int knownWidth = labelWidth;

        if (!compact) {
            if (mode == 1) {
                // Width of label: Available space minus paddings etc. minus
                // sum of button widths
                availableWidth = width - 10;
                // Mode 1 has four 14 px gaps, after the previous and calendar buttons on the left
                // and after the switch and plus buttons on the right, plus 10 px margins at both
                // ends.
                availableWidth -= 14;
                availableWidth -= 14;
                availableWidth -= 14;
                availableWidth -= 14;

                availableWidth -= 10;

                availableWidth -= arrowWidth;
                availableWidth -= arrowWidth;

                availableWidth -= plusWidth;
                availableWidth -= calendarWidth;
                availableWidth -= statisticWidth;
                availableWidth -= switchWidth;
            } else {
                // Width of label: Available space minus paddings etc. minus
                // sum of button widths
                availableWidth = width - 10;
                // Mode 2 has three 14 px gaps, one between each pair of the four range buttons;
                // the label touches the last range button and the logbook button directly.
                availableWidth -= 14;
                availableWidth -= 14;
                availableWidth -= 14;

                availableWidth -= 10;

                availableWidth -= oneDayWidth;
                availableWidth -= oneWeekWidth;
                availableWidth -= twoWeeksWidth;
                availableWidth -= fourWeeksWidth;

                availableWidth -= logbookWidth;
            }
        } else {
            // Width of label: Available space minus paddings etc. minus
            // sum of button widths
            availableWidth = width - 10;
            // Compact has two 14 px gaps, one between previous and calendar and one between plus
            // and next.
            availableWidth -= 14;
            availableWidth -= 14;

            availableWidth -= 10;

            availableWidth -= arrowWidth;
            availableWidth -= arrowWidth;

            availableWidth -= plusWidth;
            availableWidth -= calendarWidth;
        }

        labelWidth = availableWidth;

        // Measure label
        label.setWidth(labelWidth);
        label.setHeight(BAR_HEIGHT);
        // The label is measured at its final width before layout, so its two lines wrap within
        // that width.
        label.measure(labelWidth, BAR_HEIGHT);

        if (!compact) {
            if (mode == 1) {
                // The left group starts at the 10 px margin: previous, calendar, then statistic.
                previousButton.layout(10, 0, arrowWidth + 10, BUTTON_HEIGHT);
                calendarButton.layout(arrowWidth + 14 + 10, 0, arrowWidth
                    + 14 + 10 + calendarWidth, BUTTON_HEIGHT);
                statisticButton.layout(arrowWidth + 14 + 10 + calendarWidth + 14,
                    0, arrowWidth + 14 + 10 + calendarWidth + 14 + statisticWidth,
                    BUTTON_HEIGHT);

                // With width 720 and every button 88 px: 720 - 10 - 6 * 88 - 56 - 10 = 116, and
                // labelLeft is 10 + 88 + 14 + 88 + 14 + 88 = 302, so the label ends at 418, the
                // switch button's left edge.
                labelWidth = width - 10;
                labelWidth -= arrowWidth;
                labelWidth -= plusWidth;
                labelWidth -= switchWidth;
                labelWidth -= calendarWidth;
                labelWidth -= statisticWidth;
                labelWidth -= 4 * 14;
                labelWidth -= arrowWidth;
                labelWidth -= 10;

                int labelLeft = 10;
                labelLeft += arrowWidth;
                labelLeft += 14;
                labelLeft += calendarWidth;
                labelLeft += 14;
                labelLeft += statisticWidth;

                // The right group is placed from the far edge: next, then plus 14 px to its left,
                // then switch 14 px further; each right-edge expression reduces to its left edge
                // plus its width.
                nextButton.layout(width - 10 - arrowWidth,
                    0, width - 10 - arrowWidth + arrowWidth, BUTTON_HEIGHT);
                plusButton.layout(width - 10 - arrowWidth - 14
                    - plusWidth, 0, width - 10 - arrowWidth - 14
                    - plusWidth + plusWidth, BUTTON_HEIGHT);
                switchButton.layout(width - 10 - arrowWidth - 14
                    - plusWidth - 14 - switchWidth,
                    0, width - 10 - arrowWidth - 14 - plusWidth - 14
                    - switchWidth + switchWidth, BUTTON_HEIGHT);

                label.layout(labelLeft, 0, labelLeft + labelWidth, height);
            } else {
                // The logbook button sits at the right margin, and the four range buttons run from
                // the left margin with 14 px gaps.
                logbookButton.layout(width - 10 - logbookWidth, 0, width - 10
                    - logbookWidth + logbookWidth, BUTTON_HEIGHT);
                oneDayButton.layout(10, 0, 10 + oneDayWidth, BUTTON_HEIGHT);
                oneWeekButton.layout(10 + oneDayWidth + 14, 0, 10 + oneDayWidth
                    + 14 + oneWeekWidth, BUTTON_HEIGHT);
                twoWeeksButton.layout(10 + oneDayWidth + 14 + oneWeekWidth + 14, 0,
                    10 + oneDayWidth + 14 + oneWeekWidth + 14 + twoWeeksWidth,
                    BUTTON_HEIGHT);
                fourWeeksButton.layout(
                    10 + oneDayWidth + 14 + oneWeekWidth + 14 + twoWeeksWidth + 14, 0, 10
                        + oneDayWidth + 14 + oneWeekWidth + 14 + twoWeeksWidth + 14
                        + fourWeeksWidth, BUTTON_HEIGHT);

                // With width 720 and all buttons 88 px: 720 - 10 - 5 * 88 - 42 - 10 = 218, and
                // labelLeft is 10 + 4 * 88 + 3 * 14 = 404, so the label ends at 622, the logbook
                // button's left edge.
                labelWidth = width - 10;
                labelWidth -= logbookWidth;
                labelWidth -= oneDayWidth;
                labelWidth -= 14;
                labelWidth -= oneWeekWidth;
                labelWidth -= 14;
                labelWidth -= twoWeeksWidth;
                labelWidth -= 14;
                labelWidth -= fourWeeksWidth;
                labelWidth -= 10;

                int labelLeft = 10;
                labelLeft += oneDayWidth;
                labelLeft += 14;
                labelLeft += oneWeekWidth;
                labelLeft += 14;
                labelLeft += twoWeeksWidth;
                labelLeft += 14;
                labelLeft += fourWeeksWidth;

                label.layout(labelLeft, 0, labelLeft + labelWidth, height);
            }
        } else {
            // Compact keeps previous and calendar on the left and plus and next on the right;
            // statistic and switch get no position in this branch.
            previousButton.layout(10, 0, 10 + arrowWidth, BUTTON_HEIGHT);
            calendarButton.layout(10 + arrowWidth + 14, 0, 10 + arrowWidth
                + 14 + calendarWidth, BUTTON_HEIGHT);

            // Width of label: Available space minus paddings etc. minus
            // sum of button widths
            labelWidth = width;
            labelWidth -= 10;
            labelWidth -= 14;
            labelWidth -= 14;

            labelWidth -= 10;

            labelWidth -= arrowWidth;
            labelWidth -= arrowWidth;

            labelWidth -= plusWidth;
            labelWidth -= calendarWidth;

            // With width 720 and 88 px buttons, labelWidth is 720 - 48 - 4 * 88 = 320 starting at
            // 200, so the label ends at 520, where the plus button begins.
            int labelLeft = 10 + arrowWidth + 14 + calendarWidth;

            nextButton.layout(width - 10 - arrowWidth, 0, width - 10
                - arrowWidth + arrowWidth, BUTTON_HEIGHT);
            plusButton
                .layout(width - 10 - arrowWidth - 14 - plusWidth, 0, width
                    - 10 - arrowWidth - 14 - plusWidth + plusWidth,
                    BUTTON_HEIGHT);

            label.layout(labelLeft, 0, labelLeft + labelWidth, height);
        }

        // Texts set before the label's width was known may have been hidden; show them again.
        if (labelWidth != knownWidth && labelWidth > 0) {
            // Mode 2 gets rangeText back and any other mode gets titleText.
            setLabelText(mode == 2 ? rangeText : titleText);
        }
    }

    /**
     * Measures the width of the given button.
     *
     * @param icon
     *         The icon of the button
     *
     * @return
     *         The width
     */
    private int measureButtonWidth(Bitmap icon) {
        // Adds 10 px of padding around the icon and raises the result to at least BUTTON_HEIGHT.
        // At an 88 px height, a 30 px icon gives 40, raised to 88; a 31 px icon gives 41, raised
        // to 89 because its width is odd; a 100 px icon keeps 110.
        int width = 10 + icon.getWidth();

        if (width < BUTTON_HEIGHT) {
            if (icon.getWidth() % 2 != 0) {
                width = BUTTON_HEIGHT + 1;
            } else {
                width = BUTTON_HEIGHT;
            }
        }

        return width;
    }

    /**
     * Adds the normal buttons.
     */
    private void addButtons() {
        // Add the buttons and the label
        addView(previousButton);
        // Child order is previous, calendar, statistic, label, the optional switch, plus, next;
        // onLayout positions them by coordinates, not by this order.
        addView(calendarButton);
        addView(statisticButton);
        addView(label);

        if (showsSwitch) {
            addView(switchButton);
        }

        addView(plusButton);
        addView(nextButton);

        // Reapplies the stored title, fitting it to the current labelWidth and refreshing its
        // spoken description.
        setTitle(titleText);
    }

    /**
     * Sets the given text to the label.
     *
     * @param title
     *            The text
     */
    private void setLabelText(String title) {
        // A text too wide for labelWidth is split at its first space, or else at the last date
        // separator ('-' for US date format, '.' otherwise), and that character becomes a line
        // break; e.g. "a.b.c" without spaces becomes "a.b" over "c" outside US format.
        if (!UnitFormatter.fitsWidth(label, title, labelWidth)) {
            int spacePos = title.indexOf(' ');

            // If no space or separator is found, spacePos stays -1 and the text is left unsplit.
            if (spacePos == -1) {
                spacePos = title.lastIndexOf(AppSettings2.getInstance(activity)
                    .isUsDateFormat() ? "-" : ".");
            }

            if (spacePos != -1) {
                title = title.substring(0, spacePos) + "\n"
                    + title.substring(spacePos + 1);
            }
        }

        // If even the split text does not fit, the label is emptied rather than clipped; onLayout
        // shows it again once the width changes.
        if (!UnitFormatter.fitsWidth(label, title, labelWidth)) {
            label.setText("");
        } else {
            label.setText(title);
        }

        // Build description
        StringBuilder buffer = new StringBuilder();
        // The description is the localized text for key "5083", then ": ", then the spoken form of
        // the possibly split title; it is set even when the visible label was emptied.
        BleUtils.appendText(Localizer.getInstance(activity), activity, "5083", buffer, ": ");
        buffer.append(androidx.core.app.AppHelpers.spokenDate(title));

        label.setContentDescription(buffer.toString());
    }

    /**
     * Sets the title of the logbook.
     *
     * @param title
     *            Die Ueberschrift
     */
    @SuppressLint("InlinedApi")
	public void setTitle(String title) {
        // Stored before display so that onLayout and addButtons can reapply it later.
        titleText = title;

        setLabelText(titleText);

        // Requests accessibility focus for the label; any Throwable from this call is swallowed,
        // so it never escapes setTitle.
        try {
            label.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        } catch (Throwable t) {
            // Ignored
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        super.onDraw(canvas);

        // The target follows the current size so the background image stretches over the whole
        // bar; it is drawn after the white background color and covers it.
        backgroundTarget.right = getWidth();
        backgroundTarget.bottom = getHeight();

        // Draw background bitmap
        canvas.drawBitmap(background, backgroundSource, backgroundTarget,
            null);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("InlinedApi")
    @Override
    public boolean onLongClick(View view) {
        ((LogbookLayout) host).selectToday();

        // Returning true consumes the long click, so no click follows on the label.
        return true;
    }
}
