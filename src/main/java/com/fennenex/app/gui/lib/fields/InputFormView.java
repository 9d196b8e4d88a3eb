/*
 * Shows five labelled numeric input rows, with labels in the left three fifths and edit fields in
 * the right, over a stretched cached background bitmap. The constructor builds all views and
 * registers the row as the key and focus listener of every field, and as the enter-key listener of
 * the shared NumericKeyListener. setEntry must run before any focus or key event, because it binds
 * the BolusRechnerView those handlers call; it also fills empty fields and sets hints. Each focus
 * gain validates the previously focused field and schedules a delayed refocus through a worker
 * thread, and Enter hands all five texts to the calculator.
 */
package com.fennenex.app.gui.lib.fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.app.gui.bolusrechner.BolusRechnerView;
import com.fennenex.app.gui.lib.HintEditText;
import com.fennenex.app.gui.lib.NumericKeyListener;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.InputValidator;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.items.DetailItem;
import com.fennenex.lib.text.Localizer;

/**
 * Listens for keys and focus changes on its own five fields; every child gets explicit bounds in
 * onLayout.
 */
public class InputFormView extends IconRowBase implements View.OnKeyListener, View.OnFocusChangeListener {

	private TextView titleLabel;
	private TextView subtitleLabel;
	private TextView bloodSugarLabel;
	private TextView carbLabel;
	private TextView insulinLabel;
	/**
	 * Package-private so FocusFirstFieldTask can focus it after the startup delay.
	 */
	HintEditText firstInput;
	private HintEditText secondInput;
	private HintEditText thirdInput;
	private HintEditText fourthInput;
	private HintEditText fifthInput;
	/**
	 * Field that most recently gained focus; null until the first focus gain, read by refresh and
	 * FocusCurrentFieldTask, and validated when another field gains focus.
	 */
	HintEditText lastFocusedField;

	/**
	 * Shared key listener: it is told which field is current on every focus change and holds this
	 * row as its enter-key listener.
	 */
	private NumericKeyListener focusManager;
	/**
	 * Kept so the delayed tasks can post their work back onto this activity's UI thread.
	 */
	Activity activity;

	/**
	 * Null until setEntry binds it; onFocusChange, onKey and scheduleDelayedFocus dereference it
	 * without a check.
	 */
	BolusRechnerView bolusCalculator;

	/**
	 * Static scratch rectangles shared by all instances; onDraw overwrites left, right and bottom
	 * on each call and top stays 0, so drawing allocates nothing.
	 */
	private final static Rect bitmapSourceRect = new Rect(0, 0, 0, 0);
	private final static Rect bitmapTargetRect = new Rect(0, 0, 0, 0);

	/**
	 * Builds five labels and five fields with the same styling; no calculator is bound yet, so
	 * setEntry has to follow before the fields take focus or keys.
	 */
	public InputFormView(Activity activity, NumericKeyListener focusManager) {
		super(activity);
		this.activity = activity;
		this.focusManager = focusManager;
		this.focusManager.setEnterKeyListener(this);

		this.setBackgroundColor(Color.TRANSPARENT);

		titleLabel = new TextView(activity);
		titleLabel.setPadding(SpacingSizes.padding, 0, 0, 1);
		titleLabel.setTextColor(AppSettings2.getInstance(this.activity).getFontColor());
		titleLabel.setTextSize(16);
		titleLabel.setTypeface(typeface);
		titleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		subtitleLabel = new TextView(activity);
		subtitleLabel.setPadding(SpacingSizes.padding, 0, 0, 1);
		subtitleLabel.setTextColor(AppSettings2.getInstance(this.activity).getFontColor());
		subtitleLabel.setTextSize(16);
		subtitleLabel.setTypeface(typeface);
		subtitleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		bloodSugarLabel = new TextView(activity);
		bloodSugarLabel.setPadding(SpacingSizes.padding, 0, 0, 1);
		bloodSugarLabel.setTextColor(AppSettings2.getInstance(this.activity).getFontColor());
		bloodSugarLabel.setTextSize(16);
		bloodSugarLabel.setTypeface(typeface);
		bloodSugarLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		carbLabel = new TextView(activity);
		carbLabel.setPadding(SpacingSizes.padding, 0, 0, 1);
		carbLabel.setTextColor(AppSettings2.getInstance(this.activity).getFontColor());
		carbLabel.setTextSize(16);
		carbLabel.setTypeface(typeface);
		carbLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		insulinLabel = new TextView(activity);
		insulinLabel.setPadding(SpacingSizes.padding, 0, 0, 1);
		insulinLabel.setTextColor(AppSettings2.getInstance(this.activity).getFontColor());
		insulinLabel.setTextSize(16);
		insulinLabel.setTypeface(typeface);
		insulinLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		titleLabel.setText(Localizer.getInstance(this.activity).getText(this.activity, "234"));

		// Keeps only the text before the first '=' and then before the first ':', so "Dose: 5=x"
		// becomes "Dose"; text with neither character is kept whole.
		subtitleLabel.setText(Localizer.getInstance(this.activity).getText(this.activity, "96").split("=")[0].split(":")[0]);
		bloodSugarLabel.setText(Localizer.getInstance(this.activity).getText(this.activity, "5114"));
		carbLabel.setText(Localizer.getInstance(this.activity).getText(this.activity, "5115"));
		insulinLabel.setText(Localizer.getInstance(this.activity).getText(this.activity, "91").split("=")[0].split(":")[0]);
		firstInput = new HintEditText(activity);
		secondInput = new HintEditText(activity);
		thirdInput = new HintEditText(activity);
		fourthInput = new HintEditText(activity);
		fifthInput = new HintEditText(activity);

		// Claims the shared listener's target only when it has none, so an existing target is not
		// replaced.
		if (this.focusManager.getEditText() == null) {
			this.focusManager.setEditText(firstInput);
		}

		// Read once here; the same result chooses the input type of all five fields.
		boolean physicalKeyboard = UnitFormatter.hasPhysicalKeyboard();

		firstInput.setGravity(Gravity.CENTER);
		// Only the first three fields get ids (13, 14, 15); fourthInput and fifthInput keep no id.
		firstInput.setId(13);
		firstInput.setTextSize(16);
		firstInput.setTextColor(AppSettings2.getInstance(this.activity).getFontColor());
		firstInput.setTypeface(typeface);
		firstInput.setPadding(0, 0, 5, 0);
		// With a physical keyboard, fields take decimal numbers; otherwise TYPE_NULL
		// suppresses the soft keyboard and input comes through the key listener.
		firstInput.setInputType(physicalKeyboard == true ? InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
		firstInput.setOnKeyListener(this);
		firstInput.setOnFocusChangeListener(this);
		// Focusable in touch mode so a tap moves focus here and reaches onFocusChange, even when
		// TYPE_NULL keeps the soft keyboard away.
		firstInput.setFocusableInTouchMode(true);
		// Mode 1 makes onFocusChange check this field with isValidCount once focus moves
		// elsewhere; secondInput uses the same mode.
		firstInput.inputMode = 1;

		secondInput.setGravity(Gravity.CENTER);
		secondInput.setId(14);
		secondInput.setTextSize(16);
		secondInput.setTextColor(AppSettings2.getInstance(this.activity).getFontColor());
		secondInput.setTypeface(typeface);
		secondInput.setPadding(0, 0, 5, 0);
		secondInput.setInputType(physicalKeyboard == true ? InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
		secondInput.setOnKeyListener(this);
		secondInput.setOnFocusChangeListener(this);
		secondInput.setFocusableInTouchMode(true);
		secondInput.inputMode = 1;

		thirdInput.setGravity(Gravity.CENTER);
		thirdInput.setId(15);
		thirdInput.setTextSize(16);
		thirdInput.setTextColor(AppSettings2.getInstance(this.activity).getFontColor());
		thirdInput.setTypeface(typeface);
		thirdInput.setPadding(0, 0, 5, 0);
		thirdInput.setInputType(physicalKeyboard == true ? InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
		thirdInput.setOnKeyListener(this);
		thirdInput.setOnFocusChangeListener(this);
		thirdInput.setFocusableInTouchMode(true);


		// Neither thirdInput above nor this field gets an inputMode here, so onFocusChange
		// validates them only if that value is already 1 or 12.
		fourthInput.setGravity(Gravity.CENTER);
		fourthInput.setTextSize(16);
		fourthInput.setTextColor(AppSettings2.getInstance(this.activity).getFontColor());
		fourthInput.setTypeface(typeface);
		fourthInput.setPadding(0, 0, 5, 0);
		fourthInput.setInputType(physicalKeyboard == true ? InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
		fourthInput.setOnKeyListener(this);
		fourthInput.setOnFocusChangeListener(this);
		fourthInput.setFocusableInTouchMode(true);

		fifthInput.setGravity(Gravity.CENTER);
		fifthInput.setTextSize(16);
		fifthInput.setTextColor(AppSettings2.getInstance(this.activity).getFontColor());
		fifthInput.setTypeface(typeface);
		fifthInput.setPadding(0, 0, 5, 0);
		fifthInput.setInputType(physicalKeyboard == true ? InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
		fifthInput.setOnKeyListener(this);
		fifthInput.setOnFocusChangeListener(this);
		fifthInput.setFocusableInTouchMode(true);
		// Mode 12 selects the isValidAverage check in onFocusChange instead of the count check.
		fifthInput.inputMode = 12;

		// Add order only fixes child indices; onLayout sets every child's bounds explicitly.
		this.addView(titleLabel);
		this.addView(subtitleLabel);
		this.addView(bloodSugarLabel);
		this.addView(carbLabel);
		this.addView(insulinLabel);
		this.addView(firstInput);
		this.addView(secondInput);
		this.addView(thirdInput);
		this.addView(fourthInput);
		this.addView(fifthInput);
	}

	/**
	 * Fills a field from the entry only while it is still empty and only with a value
	 * isNonZeroValue accepts, so text the user typed survives repeated calls; hints are replaced
	 * every time.
	 */
	public void setEntry(DetailItem entry) {
		if (firstInput.getText().length() == 0 && UnitFormatter.isNonZeroValue(entry.getTitle())) {
			firstInput.setText(entry.getTitle(), BufferType.EDITABLE);
		}
		if (secondInput.getText().length() == 0 && UnitFormatter.isNonZeroValue(entry.getDose())) {
			secondInput.setText(entry.getDose(), BufferType.EDITABLE);
		}
		if (thirdInput.getText().length() == 0 && UnitFormatter.isNonZeroValue(entry.getUnit())) {
			thirdInput.setText(entry.getUnit(), BufferType.EDITABLE);
		}
		if (fourthInput.getText().length() == 0 && UnitFormatter.isNonZeroValue(entry.getInsulin())) {
			fourthInput.setText(entry.getInsulin(), BufferType.EDITABLE);
		}
		if (fifthInput.getText().length() == 0 && UnitFormatter.isNonZeroValue(entry.getCarbs())) {
			fifthInput.setText(entry.getCarbs(), BufferType.EDITABLE);
		}
		firstInput.setHint(entry.getCorrection());
		secondInput.setHint(entry.getNote());
		thirdInput.setHint(entry.getTarget());
		fourthInput.setHint(entry.getGlucose());
		fifthInput.setHint(entry.getResult());
		// Binds the calculator the focus and key handlers rely on, then registers this row back on
		// the entry.
		bolusCalculator = entry.getCalculator();
		entry.setRow(this);

		// Moves each caret to the end of its text, e.g. after "120" the caret sits at index 3, so
		// typing appends.
		int edittextTextLength = firstInput.getText().length();
		firstInput.setSelection(edittextTextLength);
		edittextTextLength = secondInput.getText().length();
		secondInput.setSelection(edittextTextLength);
		edittextTextLength = thirdInput.getText().length();
		thirdInput.setSelection(edittextTextLength);
		edittextTextLength = fourthInput.getText().length();
		fourthInput.setSelection(edittextTextLength);
		edittextTextLength = fifthInput.getText().length();
		fifthInput.setSelection(edittextTextLength);
	}

	/**
	 * Runs on both gain and loss, and every call points the key listener at the reporting field,
	 * but validation and delayed refocus happen only on gain. Example: moving from firstInput
	 * (mode 1) to secondInput checks firstInput with isValidCount; on failure it shows an error
	 * dialog and clears firstInput, then records secondInput.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (v instanceof EditText) {
			focusManager.setEditText((EditText) v);
			if (v instanceof HintEditText) {
				if(hasFocus == true) {
					Log.d("TEST", "ONFOCUSCHANGE");
					/* validate the field that is losing the focus */
					if (lastFocusedField != null) {
						Editable value = lastFocusedField.getEditableText();
						String text = value.toString();
						// The mode set in the constructor picks the validator; any other mode
						// skips validation.
						int type = lastFocusedField.inputMode;
						Log.d("TEST", "ID: " + type);
						Log.d("TEST", "Value: " + text);
						if (type == 1) {
							Log.d("TEST", "IF VIEWGETTYPE");
							if (!InputValidator.isValidCount(text)) {
								Log.d("TEST", "VALIDATION FEHLER");
								// Formats the localized message with the bounds 10 and 1000; the
								// offending field is then emptied while focus stays on the newly
								// focused field.
								showError("Error", Localizer.getInstance(activity).formatTwo(activity, "5169", Integer.toString(10), Integer.toString(1000)));
								lastFocusedField.setText("", TextView.BufferType.EDITABLE);
							}
						} else if (type == 12) {
							if (!InputValidator.isValidAverage(text)) {
								// Same handling with the bounds 1 and 300.
								showError("Error", Localizer.getInstance(activity).formatTwo(activity, "5169", Integer.toString(1), Integer.toString(300)));
								lastFocusedField.setText("", TextView.BufferType.EDITABLE);
							}
						}
					}
					// Recorded before the thread starts so FocusCurrentFieldTask, 250 ms later on
					// the UI thread, refocuses this field.
					lastFocusedField = (HintEditText) v;
					Thread delayed = new Thread(new DelayedCurrentFocusTask(this));
					delayed.start();
				}
			}
		}
		// Runs for every focus change, including loss and views that are not EditText, so
		// bolusCalculator must already be bound.
		focusManager.setInputLocked(false);
		bolusCalculator.resumeKeyboard();
	}

	/**
	 * The Ok button's listener does nothing, because the dialog dismisses itself on click.
	 */
	private void showError(final String title, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message)
				.setPositiveButton("Ok", new DismissDialogListener(this));
		builder.show();
	}

	/**
	 * After a dialog closes, gives the focus back to the field that had it, or to the first field.
	 */
	public void refresh() {
		// A remembered field is refocused after the 250 ms delay; without one the first field is
		// tried instead, subject to scheduleDelayedFocus's check.
		if (lastFocusedField != null) {
			new Thread(new DelayedCurrentFocusTask(this)).start();
		} else {
			scheduleDelayedFocus();
		}
	}

	/**
	 * Starts a worker thread that focuses firstInput and resumes the calculator keyboard after 250
	 * ms; schedules nothing when isInsulinFound reports true.
	 */
	public void scheduleDelayedFocus() {
		if (bolusCalculator.isInsulinFound()) {
			return;
		}
		Thread delayed = new Thread(new DelayedFocusTask(this));
		delayed.start();
	}

	/**
	 * Stretches the whole cached top-cell bitmap, inset by smallPadding on each side, over the
	 * full height. Example: width 400 and padding 8 give a target from x 8 to 392 and y 0 to
	 * getHeight().
	 */
	public void onDraw(Canvas canvas) {
		/* draw background of the entry */
		Bitmap resource = DrawableCache.getBolusRechnerTopCell();
		final int width = this.getWidth();
		final int padding = SpacingSizes.smallPadding;
		bitmapSourceRect.right = resource.getWidth();
		bitmapSourceRect.bottom = resource.getHeight();
		bitmapTargetRect.left = padding;
		bitmapTargetRect.right = padding + (width - 2 * padding);
		bitmapTargetRect.bottom = getHeight();
		canvas.drawBitmap(resource, bitmapSourceRect, bitmapTargetRect, null);
	}

	/**
	 * Treats Enter, or a keyCode equal to IME_ACTION_DONE, as submit and consumes it whether or
	 * not the calculation succeeds; the keyboard is hidden only when computeResults returns true.
	 * Other keys return false so the field handles them.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || keyCode == EditorInfo.IME_ACTION_DONE) {
			if (bolusCalculator.computeResults(firstInput.getText().toString(), secondInput.getText().toString(), thirdInput.getText().toString(),
					fourthInput.getText().toString(), fifthInput.getText().toString())) {
				bolusCalculator.hideKeyboard();
			}
			return true;
		}
		return false;
	}

	/**
	 * Lays out five equal rows whose height comes from the background bitmap, not the view.
	 * Example: bitmap height 252 gives rows 50 by integer division, and width 500 puts labels at x
	 * 0–300 and fields from 300 to 500 minus smallPadding.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {

			int rows = (DrawableCache.getBolusRechnerTopCell().getHeight())/5;

			final int rightPadding = SpacingSizes.smallPadding;

			int width = right - left;
			// Three fifths of the width: the label column ends here and the field column starts.
			int onethird = width * 3 / 5;

			titleLabel.layout(0, 0, onethird, rows);
			subtitleLabel.layout(0, rows, onethird, rows + rows);
			bloodSugarLabel.layout(0, rows + rows, onethird, rows + rows + rows);
			carbLabel.layout(0, rows + rows + rows, onethird, rows + rows + rows + rows);
			insulinLabel.layout(0, rows + rows + rows + rows, onethird, rows + rows + rows + rows + rows);

			// Ellipsized after layout, when getWidth already holds the new label width.
			UnitFormatter.ellipsizeView(titleLabel, titleLabel.getWidth());
			UnitFormatter.ellipsizeView(subtitleLabel, subtitleLabel.getWidth());
			UnitFormatter.ellipsizeView(bloodSugarLabel, bloodSugarLabel.getWidth());
			UnitFormatter.ellipsizeView(carbLabel, carbLabel.getWidth());
			UnitFormatter.ellipsizeView(insulinLabel, insulinLabel.getWidth());

			firstInput.layout(onethird, 0, width - rightPadding, rows);
			secondInput.layout(onethird, rows, width - rightPadding, rows + rows);
			thirdInput.layout(onethird, rows + rows, width - rightPadding, rows + rows + rows);
			fourthInput.layout(onethird, rows + rows + rows, width - rightPadding, rows + rows + rows + rows);
			fifthInput.layout(onethird, rows + rows + rows + rows, width - rightPadding, rows + rows + rows + rows + rows);
		}
	}


	/**
	 * Accepts the parent's sizes as they are and gives each child the bitmap-derived row height;
	 * fields are offered the width minus smallPadding, but onLayout then confines them to the
	 * right two fifths.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int rows = (DrawableCache.getBolusRechnerTopCell().getHeight())/5;

		int onethird = width * 3 / 5;

		// getWidth here still holds the previous layout's width, so on the first measure it is 0.
		UnitFormatter.ellipsizeView(titleLabel, titleLabel.getWidth());
		UnitFormatter.ellipsizeView(subtitleLabel, subtitleLabel.getWidth());
		UnitFormatter.ellipsizeView(bloodSugarLabel, bloodSugarLabel.getWidth());
		UnitFormatter.ellipsizeView(carbLabel, carbLabel.getWidth());
		UnitFormatter.ellipsizeView(insulinLabel, insulinLabel.getWidth());

		titleLabel.setWidth(onethird);
		titleLabel.setHeight(rows);
		subtitleLabel.setWidth(onethird);
		subtitleLabel.setHeight(rows);
		bloodSugarLabel.setWidth(onethird);
		bloodSugarLabel.setHeight(rows);
		carbLabel.setWidth(onethird);
		carbLabel.setHeight(rows);
		insulinLabel.setWidth(onethird);
		insulinLabel.setHeight(rows);
		titleLabel.measure(onethird, rows);
		subtitleLabel.measure(onethird, rows);
		bloodSugarLabel.measure(onethird, rows);
		carbLabel.measure(onethird, rows);
		insulinLabel.measure(onethird, rows);

		firstInput.setWidth(width - SpacingSizes.smallPadding);
		firstInput.setHeight(rows);
		firstInput.measure(width - SpacingSizes.smallPadding, rows);
		secondInput.setWidth(width - SpacingSizes.smallPadding);
		secondInput.setHeight(rows);
		secondInput.measure(width - SpacingSizes.smallPadding, rows);
		thirdInput.setWidth(width - SpacingSizes.smallPadding);
		thirdInput.setHeight(rows);
		thirdInput.measure(width - SpacingSizes.smallPadding, rows);
		fourthInput.setWidth(width - SpacingSizes.smallPadding);
		fourthInput.setHeight(rows);
		fourthInput.measure(width - SpacingSizes.smallPadding, rows);
		fifthInput.setWidth(width - SpacingSizes.smallPadding);
		fifthInput.setHeight(rows);
		fifthInput.measure(width - SpacingSizes.smallPadding, rows);
		// The row's own height comes from the spec, not from five times rows.
		setMeasuredDimension(width, height);
	}
}
