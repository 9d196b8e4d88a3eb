/*
 * Edits one InputItem's value in a single field, optionally with an on-screen number pad and an ad
 * banner. As in InputScreen, setTitle, setEntry and setLabel fill statics that the constructor and
 * onShow read, so they must run first. onShow chooses the banner by app mode and loads entry's
 * value into the field. When there is no number pad, it also starts a DelayedFocusTask thread,
 * which after 500 ms has FocusKeyboardTask show the soft keyboard and register this screen for
 * editor actions. onHide writes changed text back to entry and label, and getErrorMessage checks
 * the text against per-column limits.
 */
package com.fennenex.app.gui.inputscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.NumPadView;
import com.fennenex.app.gui.lib.NumericKeyListener;
import com.fennenex.app.gui.lib.fields.InputCell;
import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.InputValidator;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.data.input.InputItem;
import com.fennenex.lib.measurement.SensorInfo;
import com.fennenex.lib.storage.ColumnRepository;
import com.fennenex.lib.text.Localizer;

/**
 * 
 * Use algorithm
 * 
 * 1. setTitle();
 * 
 * 2. setEntry();
 * 
 * 3. setLabel();
 * 
 * 4. onShow();
 * 
 * 5. onSave();
 * 
 */

/**
 * ValueInputScreen provides NavigationBarActivity version to edit a measurement status
 * 
 */
public class ValueInputScreen extends NavigationScreen implements TextView.OnEditorActionListener, View.OnKeyListener,
        View.OnClickListener {

    /**
     * Input element
     */
    static InputCell editField;
    /**
     * Shared by all instances; onShow and getErrorMessage read it, and a null value makes onShow
     * and onHide throw.
     */
    private static InputItem entry;
    private static KeyValueRow label;
    private static String title;
    private static final int topMargin = (int) (BleUtils.getDisplayMetrics().density * 10.0F);
    /**
     * True when the entry is numeric and no physical keyboard is present; it decides whether a
     * NumPadView is built in the constructor and again in onRefresh.
     */
    private boolean useKeyboard;
    /**
     * Reference to this screen that FocusKeyboardTask registers as the edit field's editor action
     * listener.
     */
    ValueInputScreen self = this;
    /**
     * Package visible so DelayedFocusTask and FocusKeyboardTask can reach the activity for the UI
     * thread and the input method service.
     */
    NavigationBarActivity activity;
    private NavItemConfig navBarState;
    private NumericKeyListener keyboardHandler;
    /**
     * Null when no pad is used; onShow, onMeasure and onLayout test it to choose between the two
     * layouts.
     */
    private NumPadView keyboardView;
    /**
     * Null when no banner is shown; in app modes 3 and 4, onShow leaves it null.
     */
    private BannerAd adView;

    /**
     * constructor set layout and create editField
     */
    public ValueInputScreen(NavigationBarActivity activity) {
        super(activity);
        this.activity = activity;
        // Semi-transparent black, with alpha 0xcc over black.
        setBackgroundColor(0xcc000000);
        navBarState = new NavItemConfig();
        navBarState.setEnabled(false);
        navBarState.setLeftClickListener(null);
        if (AppSettings2.getInstance(activity).isBlindMode() == true) {
            navBarState.setVisible(true);
            navBarState.setRightClickListener(this);
            navBarState.setLabelResId(1);
            navBarState.setDescription(Localizer.getInstance(activity).getText(activity, "174"));
        } else {
            navBarState.setVisible(false);
        }
        final boolean bPhysicalKeyboard = UnitFormatter.hasPhysicalKeyboard();
        // A numeric entry on a device without a hardware keyboard gets the number pad; with a
        // hardware keyboard, or for a non-numeric entry, the system keyboard is used.
        useKeyboard = entry.isNumeric() && !bPhysicalKeyboard;
        editField = new InputCell(activity, useKeyboard, entry.isDecimal());
        editField.setIconType(4);
        editField.setKeyListener(this);
        addView(editField);
        // Create the on-screen number pad if it is needed
        if (useKeyboard) {
            // The handler writes pad keys into the field's EditText and is kept in a field, so
            // onRefresh can attach it to a new pad.
            keyboardHandler = new NumericKeyListener(activity);
            keyboardView = new NumPadView(activity);
            keyboardView.setOnKeyboardActionListener(keyboardHandler);
            keyboardHandler.setEditText(editField.getEditText());
            keyboardHandler.setInputLocked(true);
            addView(keyboardView);
        }
        activity.setTitle(title);
    }

    public static void setTitle(String title) {
        ValueInputScreen.title = title;
    }

    public static void setEntry(InputItem entry) {
        ValueInputScreen.entry = entry;
    }

    public static void setLabel(KeyValueRow label) {
        ValueInputScreen.label = label;
    }

    @Override
    public void onShow() {

        // In app modes 4 and 3, loadBanner is called with false and any banner it returns is
        // removed and dropped, so adView ends up null. In other modes, the banner's view is added
        // to this screen.
        if ((AppSettings2.getInstance(activity).getAppMode() == 4)
                || (AppSettings2.getInstance(activity).getAppMode() == 3)) {
            adView = BannerManager.getInstance(activity).loadBanner(activity, LayoutSizes.rowHeight, this, false);
            if (adView != null) {
                removeView(((AdBannerView) adView).getView());
                adView = null;
            }
        } else {
            adView = BannerManager.getInstance(activity).loadBanner(activity, LayoutSizes.rowHeight, this, true);
            addView(((AdBannerView) adView).getView());
        }
        if (entry == null) {
            throw new RuntimeException();
        }
        // An empty value clears the editable through TextKeyListener.clear; otherwise the value is
        // copied in.
        if (entry.getValue().length() == 0) {
            TextKeyListener.clear(editField.getEditText().getText());
        } else {
            editField.setText(entry.getValue());
        }
        editField.setHint(entry.getHint());
        editField.getEditText().requestFocus();
        // Without the number pad the soft keyboard is shown after a short delay
        if (keyboardView == null) {
            // DelayedFocusTask waits 500 ms off the UI thread and then posts FocusKeyboardTask to
            // it. Only that task attaches onEditorAction, so with the number pad this class does
            // not register it.
            Thread t = new Thread(new DelayedFocusTask(this));
            t.start();
        }
    }

    /**
     * Unlike InputScreen, the comparison is case-sensitive, so any difference marks entry
     * modified, stores the text and copies it to the label with the description "left; right".
     */
    @Override
    public void onHide() {
        String content;
        if (entry == null) {
            throw new RuntimeException();
        }
        content = editField.getText().toString();
        if (entry.getValue().equals(content) == false) {
            entry.setModified(true);
            entry.setValue(editField.getText().toString());
            label.setRightText(entry.getValue());
            label.setContentDescription(label.getLeftText() + "; " + label.getRightText());
        }
    }

    /**
     * Only the nav bar's right button reacts, and it is wired only in blind mode; there it acts as
     * a back press.
     */
    @Override
    public void onClick(View v) {
        if (v == activity.getContentView().getRightButton()) {
            activity.handleBackPress();
        }
    }

    /**
     * Enter or IME done hides the keyboard, sets result RESULT_FIRST_USER + 1 and finishes the
     * activity; false is returned in every case.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Event beim Drücken der <ENTER>-Taste
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {

            // Tastatur ausblenden
            ((InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    findFocus().getApplicationWindowToken(), 0);

            // Die aktuelle Aktivität mit gutem Ergebnis beenden
            Intent intent = new Intent();
            activity.setResult(Activity.RESULT_FIRST_USER + 1, intent);
            activity.finish();
        }
        return false;
    }

    /**
     * Enter is consumed only in landscape; in portrait, and for any other key, false lets normal
     * handling continue.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int orientation = getResources().getConfiguration().orientation;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * The pad height depends on orientation. With both pad and banner, the banner takes the row
     * just above the pad: for a height of 1000, rowHeight 100 and pad height 400, the banner spans
     * 500 to 600 and the pad 600 to 1000. Without the pad, the banner takes the last row, 900 to
     * 1000.
     */
    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom) {
        boolean bIsLandscapeOrientation = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        int intPadHeight;
        if (bIsLandscapeOrientation == true) {
            intPadHeight = NumPadView.landscapePadHeight;
        } else {
            intPadHeight = NumPadView.portraitPadHeight;
        }
        // Children are laid out on every pass, also when the view keeps its size.
        {
            if (adView != null) {
                editField.layout(left, topMargin, right, topMargin + ButtonSizes.titleHeight);
                if (keyboardView != null) {
                    // Banner sits directly above the number pad
                    ((AdBannerView) adView).layoutAd(0, //
                            bottom - top - LayoutSizes.rowHeight - intPadHeight, //
                            right - left, //
                            bottom - top - intPadHeight);
                    keyboardView.layout(0, // left
                            bottom - top - intPadHeight, // top
                            right - left, // right
                            bottom - top); // bottom
                } else {
                    ((AdBannerView) adView).layoutAd(0, //
                            bottom - top - LayoutSizes.rowHeight, //
                            right - left, //
                            bottom - top);
                }
            } else {
                editField.layout(left, topMargin, right, topMargin + ButtonSizes.titleHeight);
                if (keyboardView != null) {
                    keyboardView.layout(0, // left
                            bottom - top - intPadHeight, // top
                            right - left, // right
                            bottom - top); // bottom
                }
            }
        }
    }

    /**
     * Measures the same children as onLayout, using the same orientation-dependent pad height.
     * Both banner branches measure the banner to one row height, and this view always takes the
     * full offered size.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = View.MeasureSpec.getSize(widthSpec);
        int h = View.MeasureSpec.getSize(heightSpec);
        int intPadHeight;
        boolean bIsLandscapeOrientation = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (bIsLandscapeOrientation == true) {
            intPadHeight = NumPadView.landscapePadHeight;
        } else {
            intPadHeight = NumPadView.portraitPadHeight;
        }
        if (adView != null) {
            editField.measure(w, ButtonSizes.titleHeight);
            if (keyboardView == null) {
                ((AdBannerView) adView).measureAd(w, LayoutSizes.rowHeight);
            } else {
                ((AdBannerView) adView).measureAd(w, LayoutSizes.rowHeight);
                keyboardView.measure(w, intPadHeight);
            }
        } else {
            editField.measure(w, ButtonSizes.titleHeight);
            if (keyboardView != null) {
                keyboardView.measure(w, intPadHeight);
            }
        }
        setMeasuredDimension(w, h);
    }

    /**
     * Returns the shared static entry, the same object that onHide updates.
     */
    @Override
    public InputItem getStatus() {
        return entry;
    }

    @Override
    public NavItemConfig getNavigationItem() {
        return navBarState;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Rebuilds the children from scratch. It removes the banner, field and pad, then adds a banner
     * outside app modes 4 and 3, then the field, then a new NumPadView wired to the existing
     * keyboardHandler, which still targets the same EditText.
     */
    @Override
    public void onRefresh() {
        if (adView != null) {
            removeView(((AdBannerView) adView).getView());
            adView = null;
        }
        removeView(editField);
        if (keyboardView != null) {
            removeView(keyboardView);
            keyboardView = null;
        }
        if ((AppSettings2.getInstance(activity).getAppMode() != 4)
                && (AppSettings2.getInstance(activity).getAppMode() != 3)) {
            adView = BannerManager.getInstance(activity).loadBanner(activity, LayoutSizes.rowHeight, this, true);
            addView(((AdBannerView) adView).getView());
        }
        addView(editField);
        if (useKeyboard) {
            keyboardView = new NumPadView(activity);
            keyboardView.setOnKeyboardActionListener(keyboardHandler);
            addView(keyboardView);
        }
        editField.getEditText().requestFocus();
    }

    /**
     * Detaches the pad only when one is in use; keyboardView keeps its reference, so measure and
     * layout still treat it as non-null.
     */
    public void removeKeyboardView() {
        if (useKeyboard == true) {
            removeView(keyboardView);
        }
    }

    /**
     * Returns null when the text is accepted or no check applies, and otherwise a localized
     * message filled with the allowed bounds. Only entries of type 0 are checked. Column ids above
     * 10 use the range stored for that column, ids 1, 3, 4, 5, 6 and 9 have fixed checks, and
     * every other id passes.
     */
    @Override
    public String getErrorMessage() {
        if (entry.getType() == 0) {
            if (entry.getColumnId() > 10) {
                // An unknown column id yields no error.
                SensorInfo entity = ColumnRepository.getInstance(activity).findById(entry.getColumnId());
                if (entity == null) {
                    return null;
                }
                // Equal min and max means no range is configured, so any text passes.
                if (entity.getMinValue() != entity.getMaxValue()) {
                    // range check only when a min/max range is configured
                    double value = 0;
                    String strContent = editField.getText();
                    try {
                        // Commas become dots, so "3,5" parses as 3.5. If parsing fails, value
                        // stays 0 and passes whenever 0 lies in the range.
                        strContent = strContent.replaceAll(",", ".");
                        value = Double.parseDouble(strContent);
                    } catch (Exception e) {
                    }
                    // For a range of 2 to 8, "3,5" gives 3.5 and passes, while "9" falls through
                    // to the message with both bounds rounded to one decimal.
                    if (value >= entity.getMinValue() && value <= entity.getMaxValue()) {
                        return null;
                    }
                    // Blank text that failed the range check still reports no error.
                    if (strContent.trim().length() == 0) {
                        return null;
                    }
                    return Localizer.getInstance(activity).formatTwo(activity, "5169",
                            UnitFormatter.roundToOneDecimal(entity.getMinValue()),
                            UnitFormatter.roundToOneDecimal(entity.getMaxValue()));
                }
            } else {
                if (entry.getColumnId() == 1) {
                    // blood glucose
                    UnitFormatter.parseLeadingFloat(UnitFormatter.formatSignedInt(editField.getText(), activity));
                    // The formatted text is checked by isValidCount. The message shows 10 and
                    // 1000, or 0.6 and 55.5 when the profile's blood glucose unit setting is 1.
                    if (InputValidator.isValidCount(UnitFormatter.formatSignedInt(editField.getText(), activity)) == false) {
                        String strMin = Integer.toString(10);
                        String strMax = Integer.toString(1000);
                        if (ProfileSettings.getInstance(activity).getBloodGlucoseUnit() == 1) {
                            strMin = Float.toString(0.6F);
                            strMax = Float.toString(55.5F);
                        }
                        return Localizer.getInstance(activity).formatTwo(activity, "5169", strMin, strMax);
                    }
                } else if (entry.getColumnId() == 3) {
                    // The bounds for the message are chosen first: 1 to 300, or 1 to 25 with the
                    // exchange unit enabled. The text then passes through convertRangeForDisplay
                    // before isValidDose.
                    String strMin = Integer.toString(1);
                    String strMax = Integer.toString(300);
                    if (ProfileSettings.getInstance(activity).isExchangeUnitEnabled() == true) {
                        strMin = Integer.toString(1);
                        strMax = Integer.toString(25);
                    }
                    if (InputValidator.isValidDose(UnitFormatter.convertRangeForDisplay(editField.getText(), activity), activity) == false) {
                        return Localizer.getInstance(activity).formatTwo(activity, "5169", strMin, strMax);
                    }
                } else if (entry.getColumnId() == 4) {
                    // Float.toString yields "0.001" and "100.0" for the message.
                    if (InputValidator.isValidQuantity100(editField.getText()) == false) {
                        return Localizer.getInstance(activity).formatTwo(activity, "5169",
                                Float.toString(0.001F),
                                Float.toString(100.0F));
                    }
                } else if (entry.getColumnId() == 5) {
                    // Float.toString yields "0.001" and "150.0" for the message.
                    if (InputValidator.isValidQuantity150(editField.getText()) == false) {
                        return Localizer.getInstance(activity).formatTwo(activity, "5169",
                                Float.toString(0.001F),
                                Float.toString(150.0F));
                    }
                } else if (entry.getColumnId() == 9) {
                    // weight
                    if (ProfileSettings.getInstance(activity).isWeightInKg() == true) {
                        // With weight in kg, the text is checked by isValidSteps and the message
                        // shows 2 to 250; otherwise it is checked by isValidWeight and shows 5 to
                        // 500.
                        if (InputValidator.isValidSteps(editField.getText()) == false) {
                            return Localizer.getInstance(activity).formatTwo(activity, "5169",
                                    Integer.toString(2),
                                    Integer.toString(250));
                        }
                    } else {
                        if (InputValidator.isValidWeight(editField.getText()) == false) {
                            return Localizer.getInstance(activity).formatTwo(activity, "5169",
                                    Integer.toString(5),
                                    Integer.toString(500));
                        }
                    }
                } else if (entry.getColumnId() == 6) {
                    // blood pressure
                    if (InputValidator.isDate(editField.getText()) == false) {
                        // Fixed text is passed in place of numeric bounds.
                        return Localizer.getInstance(activity).formatTwo(activity, "5169", "systole: 70-240",
                                "Diastole: 40-140 und Puls:40-240");
                    }
                }
            }
        }
        // Reached for entries of other types, for ids without a check, and whenever a check
        // passes.
        return null;
    }

}
