/*
 * Shows the bolus calculator screen: a result list holding one input item and one item with
 * calculated results, with an on-screen numeric keypad below it when no physical keyboard is
 * present and the keypad is not suppressed. rebuildContent recreates the list from the cached
 * input strings, falling back to profile and last-saved values outside design mode. computeResults
 * stores the inputs, asks BolusCalculator for results and then rebuilds the list, so each
 * recalculation replaces the list views. onLayout and onMeasure pin the keypad to the bottom with
 * a fixed per-orientation height and give the list the rest. The suppressed flag, set by
 * hideKeyboard and cleared by resumeKeyboard, decides whether showKeyboard adds a keypad.
 */
package com.fennenex.app.gui.bolusrechner;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.fennenex.app.gui.lib.NumPadView;
import com.fennenex.app.gui.lib.NumericKeyListener;
import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ResultListView;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.BolusCalculator;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.items.ArrayItem;
import com.fennenex.lib.items.DetailItem;
import com.fennenex.lib.text.Localizer;

/**
 * The bolus calculation result list with an embedded numeric keypad at the
 * bottom side of the window.
 */
public class BolusRechnerView
extends NavigationScreen
implements View.OnClickListener {

	/**
	 * Set only when computeResults returns non-empty results: true if the glucose value parsed
	 * above zero, false otherwise; a failed or empty calculation leaves the previous value.
	 */
	private boolean insulinFound;


	/*
     * (non-Javadoc)
     * 
     * @see com.fennenex.app.gui.lib.navbar.NavigationScreen#onRefresh()
     */
    @Override
    public void onRefresh() {
        // The keypad is dropped before the rebuild, so rebuildContent does not re-add it; it comes
        // back only through resumeKeyboard.
        this.removeView(this.keyboard);
        this.keyboard = null;
        rebuildContent();
    }

    private final BolusRechnerActivity activity;

    private NumPadView keyboard;
    private ResultListView resultList;
    private ItemAdapter adapter;
    private DetailItem bolusInput;
    /**
     * The last five strings handed to computeResults; rebuildContent prefers these over profile or
     * saved defaults, so typed values survive each rebuild.
     */
    private String glucose = null, targetGlucose = null, carbRatio = null, timeFactor = null, correctionRatio = null;
    /**
     * Result lines from BolusCalculator, null until the first computeResults call; each rebuild
     * wraps them in a new ArrayItem.
     */
    private String[] results;
    private NavItemConfig navBarConfig;

    /** The key listener which is used to interpret the numerical keys. */
    private NumericKeyListener keyListener;

    /**
     * Hides the numeric keypad.
     */
    public void hideKeyboard() {
        this.removeView(this.keyboard);
        this.keyboard = null;
        // While true, showKeyboard adds nothing and rebuildContent skips the landscape scroll to
        // the last row.
        this.suppressed = true;
    }
    
    /** Determines whether the numeric keypad should be suppressed. */
    private boolean suppressed = false;
    

    /**
     * Construct the bolus calculator view.
     * 
     * @param activity
     *        The main activity of the view.
     */
    public BolusRechnerView(final BolusRechnerActivity activity) {
        super(activity);
        // Save the activity in order to know the context.
        this.activity = activity;
        // Instantiate new key listener for the keypad.
        this.keyListener = new NumericKeyListener();
        // Build the list content.
        rebuildContent();
        // Associate menu items with the screen.
        this.navBarConfig = new NavItemConfig();
        // Outside design mode the right button is shown and clicks go to onClick; in design mode
        // it is hidden and has no listener.
        this.navBarConfig.setEnabled(false);
        if (!BolusRechnerActivity.designMode) {
                this.navBarConfig.setVisible(true);
                this.navBarConfig.setRightClickListener(this);
                this.navBarConfig.setLabelResId(1);
                this.navBarConfig.setDescription(
                    Localizer.getInstance(activity).getText(
                        activity, "530"
                    )
                );
        } else {
                this.navBarConfig.setVisible(false);
                this.navBarConfig.setRightClickListener(null);
        }

        this.insulinFound = false;
        // The calculation result becomes the suppressed flag, so the keypad is added below only
        // when computeResults returned false, for example when an input is null and the parse
        // throws.
        this.suppressed = computeResults(
            this.bolusInput.getTitle(),
            this.bolusInput.getDose(),
            this.bolusInput.getUnit(),
            this.bolusInput.getInsulin(),
            this.bolusInput.getCarbs()
        );
        showKeyboard();
    }


    /**
     * Does nothing with a physical keyboard or while suppressed; otherwise each call builds a
     * fresh NumPadView wired to the shared key listener and adds it to this view.
     */
    @SuppressWarnings("deprecation")
    private void showKeyboard() {
        // Show keyboard
		if (!UnitFormatter.hasPhysicalKeyboard() && !this.suppressed) {
	        this.keyboard = new NumPadView(this.activity);
	        this.keyboard.setOnKeyboardActionListener(this.keyListener);
	        addView(this.keyboard);
		}
    }


    /** Recreate content. */
    private void rebuildContent() {
        // Old list and keypad are removed first and added back in order list then keypad, so the
        // keypad stays the later child.
        if (this.resultList != null) {
            removeView(this.resultList);
        }
        
        if (this.keyboard != null) {
            removeView(this.keyboard);
        }

        // Create list view which holds the result list.
        this.resultList = new ResultListView(this.activity);

        // Create a new menu item adapter to be used in the list view.
        this.adapter = new ItemAdapter(this.activity);

        // Assign key listener to adapter.
        this.adapter.setKeyListener(this.keyListener);

        // Assign to new result list item.
        this.bolusInput = new DetailItem();
        this.bolusInput.setCalculator(this);

        // Set initial values.
        if (this.glucose != null) {
            // A cached glucose string wins; otherwise design mode starts empty and normal mode
            // uses the last saved value.
            this.bolusInput.setTitle(this.glucose);
        } else {
            if (BolusRechnerActivity.designMode) {
                this.bolusInput.setTitle("");
            } else {
                this.bolusInput.setTitle(AppSettings2.getInstance(this.activity).getLastSavedBzValue());
            }
        }

        // Unit code 0 selects the mg/dl branch; any other code selects mmol/l, where the target is
        // converted before display.
        if (ProfileSettings.getInstance(this.activity).getBloodGlucoseUnit() == 0) {
            // Use mg/dl unit.
            this.bolusInput.setCorrection("[mg/dl]");
            this.bolusInput.setNote("[mg/dl]");
            if (this.targetGlucose != null) {
                this.bolusInput.setDose(this.targetGlucose);
            }
            else if( !BolusRechnerActivity.designMode){
                // Target default is the middle of the profile range using integer division: min 80
                // and max 160 give 80 / 2 + 80 = 120, min 70 and max 181 give 111 / 2 = 55, so
                // 125.
                int zielbereichCenter = ProfileSettings.getInstance(activity).getBloodGlucoseTargetMax() - ProfileSettings.getInstance(activity).getBloodGlucoseTargetMin();
                zielbereichCenter = zielbereichCenter / 2;
                zielbereichCenter += ProfileSettings.getInstance(activity).getBloodGlucoseTargetMin();
                this.bolusInput.setDose(String.valueOf(zielbereichCenter));
            }
            else {
                this.bolusInput.setDose("");
            }
        }
        else {
            // Use mmol/l unit.
            this.bolusInput.setCorrection("[mmol/l]");
            this.bolusInput.setNote("[mmol/l]");
            if (this.targetGlucose != null) {
                this.bolusInput.setDose(this.targetGlucose);
            }
            else if( !BolusRechnerActivity.designMode){
                int zielbereichCenter = ProfileSettings.getInstance(this.activity).getBloodGlucoseTargetMax() - ProfileSettings.getInstance(this.activity).getBloodGlucoseTargetMin();
                zielbereichCenter = zielbereichCenter / 2;
                zielbereichCenter += ProfileSettings.getInstance(this.activity).getBloodGlucoseTargetMin();
                // Same integer midpoint as the mg/dl branch, converted with toPrimaryUnit and
                // rounded to two decimals.
                this.bolusInput.setDose(UnitFormatter.roundToTwoDecimals(UnitFormatter.toPrimaryUnit(zielbereichCenter, this.activity)));

            }
            else {
                this.bolusInput.setDose("");
            }
        }

        String be_value = null;
        // The last saved time selects a rule slot by dividing by 100, e.g. 1430 gives index 14;
        // the rule arrays must be at least that long.
        int timeOfDay = AppSettings2.getInstance(this.activity).getLastSavedValueTime();
        int kh_index = -1;
        if( this.carbRatio != null){
            be_value = this.carbRatio;
        }
        float corr_rules[] = ProfileSettings.getInstance(this.activity).getCorrectionRules();
        // A first rule of -1 or a time of -1 skips the lookup, leaving a null value unless a
        // cached string exists.
        if( timeOfDay > -1 && corr_rules[0] > -1F){
            kh_index = timeOfDay / 100;
            if( be_value == null){
                    if (BolusRechnerActivity.designMode) {
                    be_value = "";
                } else {
                    be_value = String.valueOf(corr_rules[kh_index]);
                    // Float text such as "12.0" loses its fraction to "12", while "1.5" keeps it
                    // with the locale decimal separator.
                    if( be_value.indexOf('.') >-1){
                        int test = Integer.parseInt(be_value.substring(be_value.indexOf('.')+1));
                        if( test == 0){
                            be_value = be_value.substring(0, be_value.indexOf('.'));
                        }
                        else {
                            be_value = be_value.replace('.', UnitFormatter.getDecimalSeparator());
                        }
                    }
                		// Only this value goes through convertSingleValue; the second rule value
                		// below is shown without it.
                		be_value = UnitFormatter.convertSingleValue(be_value, activity);
                }
            }
        }
        
        this.bolusInput.setUnit(be_value);

		

        be_value = null;
        if( this.correctionRatio != null){
            be_value = this.correctionRatio;
        }
        // Second rule array, indexed by the same time slot and formatted the same way, feeds the
        // item's carbs field.
        float bz_rules[] = ProfileSettings.getInstance(this.activity).getBeFactors();
        if( timeOfDay > -1 && bz_rules[0] > -1F){
            kh_index = timeOfDay / 100;
            if( be_value == null){
                if (BolusRechnerActivity.designMode) {
                    be_value = "";
                } else {
                    be_value = String.valueOf(bz_rules[kh_index]);
                    if( be_value.indexOf('.') >-1){
                        int test = Integer.parseInt(be_value.substring(be_value.indexOf('.')+1));
                        if( test == 0){
                            be_value = be_value.substring(0,be_value.indexOf('.'));
                        }
                        else {
                            be_value = be_value.replace('.', UnitFormatter.getDecimalSeparator());
                        }
                    }
                }
            }
        }
        
        this.bolusInput.setCarbs(be_value);
		
		// Unlike the other inputs, a missing value is written back into the field itself, so later
		// rebuilds reuse it.
		if( this.timeFactor == null){
			if( BolusRechnerActivity.designMode){
				this.timeFactor = "";
			}
			else {
				this.timeFactor = AppSettings2.getInstance(this.activity).getLastSavedBeValue();
			}
		}
		this.bolusInput.setInsulin(this.timeFactor);

        this.bolusInput.setTarget(Localizer.getInstance(this.activity).getText(this.activity, "5114"));

        this.bolusInput.setGlucose(Localizer.getInstance(this.activity).getText(this.activity, "5115"));

        // Keeps the localized text up to the first '=' and then up to the first ':', e.g. a text
        // "A: b = c" becomes "A".
        String resultText = Localizer.getInstance(this.activity).getText(this.activity, "91");
        String[] texts = resultText.split("=");
        String[] texts1 = texts[0].split(":");
        resultText = texts1[0];
		this.bolusInput.setResult(resultText);
        
        // Add the input item to the list adapter.
        this.adapter.addItem(this.bolusInput, 0);

        ArrayItem arrayItem = new ArrayItem();
        arrayItem.setValues(this.results);
        this.adapter.addItem(arrayItem, 0);
        
        // Save the current activity view.
        AppSettings.getInstance().setActiveView(this);

        // Connect list view to adapter.
        this.resultList.setAdapter(this.adapter);

        // Add the list view to this view.
        addView(this.resultList);
        if (this.keyboard != null) {
            addView(this.keyboard);
        }
        
        // In landscape, select the last line.
        Configuration config = getResources().getConfiguration();
        // In landscape with the keypad allowed, the list scrolls to its last row.
        boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (isLandscape && !suppressed) {
            resultList.setSelection(adapter.getCount() - 1);
        }
    }
    
    public void refreshAfterDialog() {
    	// Called when the activity's dialog closes; skips the refresh while the input item has no
    	// row bound.
    	if (this.bolusInput == null || this.bolusInput.getRow() == null) {
    		return;
    	}
    	this.bolusInput.getRow().refresh();
    }

	public void resumeKeyboard() {
		this.suppressed = false;
		showKeyboard();
	}

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.fennenex.app.gui.lib.navbar.NavigationScreen#onShow()
     */
    @Override
    public void onShow() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.fennenex.app.gui.lib.navbar.NavigationScreen#onHide()
     */
    @Override
    public void onHide() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        // Reached only from the right navigation button, which is wired up only outside design
        // mode; ends the screen with RESULT_FIRST_USER.
        this.activity.setResult(Activity.RESULT_FIRST_USER);
        this.activity.finish();
    }


    /**
     * The keypad gets a fixed height per orientation at the bottom; the list fills what is left,
     * or the whole height with no keypad. With height 800 and a pad height of 300, the keypad
     * spans 500 to 800 and the list 0 to 500.
     */
    @Override
    protected void onLayout(
            final boolean changed,
            final int l,
            final int t,
            final int r,
            final int b
    ) {
        boolean o = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        int kheight;
        if (o){
                kheight = NumPadView.landscapePadHeight;
        }
        else {
                kheight = NumPadView.portraitPadHeight;            	
        }
        if (this.keyboard != null) {
                // Coordinates are relative to this view, so the keypad's bottom edge is b - t
                // rather than b.
                int width = r - l;
                this.keyboard.measure(width, kheight);
                this.keyboard.layout(0, b - t - kheight, width, b - t);
        }
        else {
                kheight = 0;
        }
        this.resultList.layout(0, 0, r - l, b - t - kheight);
    }

	/**
	 * Takes the full spec sizes for itself and measures and places only the keypad; the result
	 * list is sized in onLayout.
	 */
	@Override
	protected void onMeasure(
			final int widthMeasureSpec,
			final int heightMeasureSpec
	) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int kheight;
		boolean o = getResources().getConfiguration().orientation
		            == Configuration.ORIENTATION_LANDSCAPE;
		if (o) {
			kheight = NumPadView.landscapePadHeight;
		} else {
			kheight = NumPadView.portraitPadHeight;
		}
		if (this.keyboard != null) {
			this.keyboard.measure(width, kheight);
			this.keyboard.layout(0, height - kheight, width, height);
		}
		setMeasuredDimension(width, height);
	}

    @Override
    public NavItemConfig getNavigationItem() {
        return this.navBarConfig;
    }

    @Override
    public String getTitle() {
		return Localizer.getInstance(this.activity).getText(this.activity, "5099");
    }

    /**
     * Maps to the input item as title, dose, unit, insulin and carbs; the five strings are cached
     * before parsing, so they persist for the next rebuild even when parsing fails.
     */
    public boolean computeResults(final String glucose,  final String targetGlucose, final String carbRatio,  final String timeFactor, final String correctionRatio) {
        boolean retCode = true;
		float gluc = 0.0F, target = 0.0F, carb = 0.0F, tf = 0.0F, ct = 0.0F;
		try {

            this.glucose = glucose;
            this.targetGlucose = targetGlucose;
            this.carbRatio = carbRatio;
            this.timeFactor = timeFactor;
            this.correctionRatio = correctionRatio;
            
			// Empty strings stay 0; a null string throws here and the method returns false without
			// calculating or rebuilding.
			if( glucose.length() > 0) gluc = UnitFormatter.parseLeadingFloat(glucose);
			if( targetGlucose.length() > 0) target = UnitFormatter.parseLeadingFloat(targetGlucose);
			if( carbRatio.length() > 0) carb = UnitFormatter.parseLeadingFloat(carbRatio);
			// This input is summed with AppHelpers.sumAmount rather than parsed as a single
			// leading number.
			if( timeFactor.length() > 0) tf = androidx.core.app.AppHelpers.sumAmount(timeFactor);
			if( correctionRatio.length() > 0) ct = UnitFormatter.parseLeadingFloat(correctionRatio);

			this.results = BolusCalculator.calculate(gluc, target, carb, tf, ct, this.activity);
			rebuildContent();
            // A null or empty result array counts as failure, which also keeps the keypad visible
            // after construction.
            retCode = this.results == null || this.results.length == 0 ? false : true;
            if (retCode) {
                this.insulinFound = gluc > 0.0F ? true : false;
            }
			
		}
		catch( Exception exp) {
			// Any exception from parsing, calculation or rebuilding turns into false; the cached
			// inputs already hold the new strings.
			retCode = false;
		}
        return retCode;
    }

	public boolean isInsulinFound() {
		return this.insulinFound;
	}

	public boolean isSuppressed() {
		return suppressed ;
	}
}
