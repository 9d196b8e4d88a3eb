/*
 * A time-entry picker with an hour column and a minute column; each is a plus button, a text field
 * over a background image, and a minus button. In twelve-hour mode an am/pm button fills a third
 * column. Plus and minus clicks go through onClick to the increment and decrement methods, which
 * carry minutes into hours and wrap hours around the clock, flipping am/pm in twelve-hour mode.
 * setTime and getHour convert between a 24-hour value and the displayed fields, using the
 * AmPmDrawable flag. startRepeat and stopRepeat manage a Timer for press-and-hold.
 */
package com.fennenex.app.gui.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.R;
import com.fennenex.lib.TimeInputWatcher;
import com.fennenex.lib.listeners.ClickListener;
import com.fennenex.lib.listeners.SimpleMarker;
import com.fennenex.lib.listeners.TextListener;

import java.util.Timer;

public class SDTimerPicker
  extends ViewGroup
  implements View.OnClickListener, SimpleMarker, ClickListener, TextListener
{
  /**
   * Sizes in density-independent pixels, scaled once at class load; onMeasure shrinks them in
   * proportion when the width is too small.
   */
  private static final int DEFAULT_BUTTON_HEIGHT = (int)(62.0F * BleUtils.getDisplayMetrics().density);
  private static final int FIELD_WIDTH = (int)(93.0F * BleUtils.getDisplayMetrics().density);
  private static final int FIELD_HEIGHT = (int)(61.0F * BleUtils.getDisplayMetrics().density);
  private static final int GAP = (int)(20.0F * BleUtils.getDisplayMetrics().density);
  /**
   * Set through setTwelveHourMode; decides both the layout and how setTime and getHour map hours.
   */
  private boolean twelveHourMode = false;
  
  private int rowHeight = 0;
  private int fieldHeight = 0;
  private int fieldWidth = 0;
  /**
   * Cleared only while setTime writes the hour, so addWatcher does not move focus to the minute
   * field then.
   */
  private boolean autoAdvance = true;
  
  private BitmapButton hourPlusButton;
  private BitmapButton hourMinusButton;
  private Button amPmButton;
  private HintEditText hourField;
  private BitmapButton hourBackground;
  private BitmapButton minutePlusButton;
  
  public SDTimerPicker(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
    Resources resources = context.getResources();
    hourPlusButton = new BitmapButton(context, BitmapFactory.decodeResource(resources, R.drawable.plus_button_top, null));
    hourMinusButton = new BitmapButton(context, BitmapFactory.decodeResource(resources, R.drawable.minus_button_bottom, null));
    amPmButton = new Button(context);
    hourField = new HintEditText(context);
    hourBackground = new BitmapButton(context, BitmapFactory.decodeResource(resources, R.drawable.number_picker_text_field, null));
    minutePlusButton = new BitmapButton(context, BitmapFactory.decodeResource(resources, R.drawable.plus_button_top, null));
    minuteMinusButton = new BitmapButton(context, BitmapFactory.decodeResource(resources, R.drawable.minus_button_bottom, null));
    minuteField = new HintEditText(context);
    minuteBackground = new BitmapButton(context, BitmapFactory.decodeResource(resources, R.drawable.number_picker_text_field, null));
    
    hourPlusButton.setContentDescription("+");
    hourMinusButton.setContentDescription("minus");
    minutePlusButton.setContentDescription("+");
    minuteMinusButton.setContentDescription("minus");
    
    // Only the hour watcher registers this picker as a listener, so addWatcher sees text changes
    // from it alone; its updateMaxValue call follows the mode in setTwelveHourMode.
    hourWatcher = new TimeInputWatcher(hourField, true);
    hourWatcher.updateMaxValue(false);
    hourWatcher.addListener(hourField);
    hourWatcher.addListener(this);
    hourField.addTextChangedListener(hourWatcher);
    hourField.setGravity(Gravity.CENTER);
    hourField.setTextSize(16.0F);
    hourField.setTypeface(Typeface.create("Helvetica", 0));
    hourField.setTextColor(Color.BLACK);
    hourField.setSingleLine();
    hourField.setPadding(0, 0, 0, 0);
    // This later size of 32 replaces the 16 set above.
    hourField.setTextSize(32.0F);
    hourField.setInputType(InputType.TYPE_CLASS_NUMBER);
    hourField.setLongClickable(false);
    hourField.setPaused(true);
    
    minuteWatcher = new TimeInputWatcher(minuteField, false);
    minuteWatcher.updateMaxValue(false);
    minuteWatcher.addListener(minuteField);
    minuteField.addTextChangedListener(minuteWatcher);
    minuteField.setGravity(Gravity.CENTER);
    minuteField.setTextSize(16.0F);
    minuteField.setTypeface(Typeface.create("Helvetica", 0));
    minuteField.setTextColor(Color.BLACK);
    minuteField.setSingleLine();
    minuteField.setPadding(0, 0, 0, 0);
    minuteField.setTextSize(32.0F);
    minuteField.setInputType(InputType.TYPE_CLASS_NUMBER);
    minuteField.setLongClickable(false);
    minuteField.setPaused(true);
    
    amPmDrawable = new AmPmDrawable();
    amPmDrawable.setTextSize(32.0F);
    // The button shows only its AmPmDrawable background; a click reaches onClick, which flips the
    // flag.
    amPmButton.setBackgroundDrawable(amPmDrawable);
    amPmButton.setOnClickListener(this);
    
    minutePlusButton.setClickListener(this);
    minuteMinusButton.setClickListener(this);
    hourPlusButton.setClickListener(this);
    hourMinusButton.setClickListener(this);
    
    minutePlusButton.setPickerListener(this);
    minuteMinusButton.setPickerListener(this);
    hourPlusButton.setPickerListener(this);
    hourMinusButton.setPickerListener(this);
    
    // amPmButton is added here in both modes; setTwelveHourMode removes it again outside
    // twelve-hour mode.
    addView(amPmButton);
    addView(hourPlusButton);
    addView(hourMinusButton);
    addView(minutePlusButton);
    addView(minuteMinusButton);
    addView(hourBackground);
    addView(minuteBackground);
    addView(minuteField);
    addView(hourField);
    // The picker itself can take focus, which releaseFocus relies on to move focus off a text
    // field.
    setFocusable(true);
    setFocusableInTouchMode(true);
    handler = new PickerHandler(this, Looper.getMainLooper());
  }
  
  // Performs one step for the plus/minus button that is held down.
  static void stepRepeat(SDTimerPicker picker, View view)
  {
    // Same dispatch as the first four branches of onClick; any other view does nothing.
    if (view == picker.minuteMinusButton)
    {
      picker.releaseFocus(picker.minuteField);
      picker.decrementMinute();
    }
    else if (view == picker.minutePlusButton)
    {
      picker.releaseFocus(picker.minuteField);
      picker.incrementMinute();
    }
    else if (view == picker.hourMinusButton)
    {
      picker.releaseFocus(picker.hourField);
      picker.decrementHour();
    }
    else if (view == picker.hourPlusButton)
    {
      picker.releaseFocus(picker.hourField);
      picker.incrementHour();
    }
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    // Twenty-four-hour mode centers the two columns: width 359, field 93 and gap 20 give (359 -
    // 186 - 20) / 2 = 76. Twelve-hour mode starts one GAP from the left to leave room for the
    // am/pm column.
    int middleX = 0;
    if (!twelveHourMode) {
      middleX = (r - l - fieldWidth * 2 - GAP) / 2;
    } else {
      middleX = GAP;
    }
    hourPlusButton.layout(middleX, 0, middleX + fieldWidth, rowHeight);
    hourBackground.layout(middleX, rowHeight, middleX + fieldWidth, rowHeight + fieldHeight);
    hourField.layout(middleX, rowHeight, middleX + fieldWidth, rowHeight + fieldHeight);
    hourMinusButton.layout(middleX, rowHeight + fieldHeight, middleX + fieldWidth, rowHeight * 2 + fieldHeight);
    
    minutePlusButton.layout(middleX + fieldWidth + GAP, 0, middleX + fieldWidth + GAP + fieldWidth, rowHeight);
    minuteBackground.layout(middleX + fieldWidth + GAP, rowHeight, middleX + fieldWidth + GAP + fieldWidth, rowHeight + fieldHeight);
    minuteField.layout(middleX + fieldWidth + GAP, rowHeight, middleX + fieldWidth + GAP + fieldWidth, rowHeight + fieldHeight);
    minuteMinusButton.layout(middleX + fieldWidth + GAP, rowHeight + fieldHeight, middleX + fieldWidth + GAP + fieldWidth, rowHeight * 2 + fieldHeight);
    if (twelveHourMode) {
      // The am/pm button sits in the third column at field height, level with the text fields.
      amPmButton.layout(middleX + (fieldWidth + GAP) * 2, rowHeight, middleX + (fieldWidth + GAP) * 2 + fieldWidth, rowHeight + fieldHeight);
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    
    int w = FIELD_WIDTH;
    fieldWidth = w;
    int bh = rowHeight = DEFAULT_BUTTON_HEIGHT;
    fieldHeight = FIELD_HEIGHT;
    // Width needed at density 1: 4 × 20 + 3 × 93 = 359.
    w = GAP * 4 + w * 3;
    // Scale all sizes down when three columns do not fit into the width
    if (w > width)
    {
      // Example: a width of 300 gives a field width of (300 - 80) / 3 = 73 and a ratio of 93/73.
      // The row height becomes round(62 × 73/93) = 49 and the field height round(61 × 73/93) = 48,
      // so the picker is 300 by 146.
      w = (width - GAP * 4) / 3;
      float ratio = (float) fieldWidth / w;
      rowHeight = Math.round(bh / ratio);
      fieldHeight = Math.round(fieldHeight / ratio);
      fieldWidth = w;
      w = width;
    }
    hourField.setWidth(fieldWidth);
    hourField.setHeight(fieldHeight);
    hourField.measure(width, fieldHeight);
    minuteField.setWidth(fieldWidth);
    minuteField.setHeight(fieldHeight);
    minuteField.measure(width, fieldHeight);
    // The height is two button rows plus the field row; when the columns fit, the width is the
    // four-gap, three-column total, not the width offered.
    setMeasuredDimension(w, rowHeight * 2 + fieldHeight);
  }
  
  private TimeInputWatcher hourWatcher;
  private BitmapButton minuteMinusButton;
  private HintEditText minuteField;
  private BitmapButton minuteBackground;
  private TimeInputWatcher minuteWatcher;
  private AmPmDrawable amPmDrawable;
  /**
   * handler is bound to the main looper; anchorView holds the view passed to startRepeat.
   */
  Handler handler;
  private Timer repeatTimer;
  View anchorView;
  
  public void releaseAllFocus()
  {
    releaseFocus(hourField);
    releaseFocus(minuteField);
  }
  
  /**
   * The watcher's maximum follows the mode. amPmButton is removed first so it is never added
   * twice, and it is re-added only in twelve-hour mode.
   */
  public void setTwelveHourMode(boolean mode)
  {
    twelveHourMode = mode;
    hourWatcher.updateMaxValue(mode);
    removeView(amPmButton);
    if (mode) {
      addView(amPmButton);
    }
  }
  
  /**
   * Expects a 24-hour hour. In twelve-hour mode 0 shows as 12 am, 12 as 12 pm and 13 as 1 pm.
   * Minutes below ten get a leading zero, so 5 shows as "05".
   */
  public void setTime(int hour, int minute)
  {
    if (twelveHourMode)
    {
      amPmDrawable.setAm(true);
      if (hour > 11)
      {
        amPmDrawable.setAm(false);
        if (hour > 12) {
          hour -= 12;
        }
      }
      else if (hour == 0)
      {
        hour = 12;
      }
    }
    String minuteStr = "";
    if (minute < 10) {
      minuteStr = BleUtils.concat("0", minute);
    } else {
      minuteStr = String.valueOf(minute);
    }
    minuteField.setText(minuteStr, TextView.BufferType.EDITABLE);
    
    // Keeps this hour write from causing the focus jump in addWatcher when the hour has two
    // digits.
    autoAdvance = false;
    hourField.setText(String.valueOf(hour), TextView.BufferType.EDITABLE);
    autoAdvance = true;
  }
  
  private void toggleAmPm()
  {
    amPmDrawable.toggle();
    // invalidate redraws the button with the drawable's new label; the layout requests follow it.
    amPmButton.invalidate();
    amPmButton.requestLayout();
    amPmButton.forceLayout();
  }
  
  /**
   * Acts only if the given field has focus: focus is cleared from minuteField, the keyboard is
   * hidden using minuteField's window token, and the picker takes focus.
   */
  private void releaseFocus(EditText textField)
  {
    if (textField.hasFocus())
    {
      minuteField.clearFocus();
      InputMethodManager imm = (InputMethodManager)textField.getContext().getSystemService("input_method");
      imm.hideSoftInputFromWindow(minuteField.getWindowToken(), 0);
      
      requestFocus();
    }
  }
  
  private void decrementHour()
  {
    String text = hourField.getText().toString();
    // An empty field is left as it is.
    if (text.length() > 0)
    {
      Integer value = Integer.valueOf(Integer.parseInt(text) - 1);
      // In the twelve-hour range, 1 steps down to 12, and 12 steps to 11 while flipping am/pm;
      // otherwise 0 wraps to 23.
      if (hourWatcher.getMaxValue() == 12)
      {
        if (value.intValue() == 0)
        {
          value = Integer.valueOf(12);
        }
        else if (value.intValue() == 11)
        {
          toggleAmPm();
        }
      }
      else if (value.intValue() == -1) {
        value = Integer.valueOf(23);
      }
      // The new value is written with the watcher switched off and switched back on right after.
      hourWatcher.setEnabled(false);
      hourField.setText(String.valueOf(value), TextView.BufferType.EDITABLE);
      hourWatcher.setEnabled(true);
    }
  }
  
  private void decrementMinute()
  {
    String text = minuteField.getText().toString();
    if (text.length() > 0)
    {
      Integer value = Integer.valueOf(Integer.parseInt(text) - 1);
      // Stepping below 00 gives 59 and borrows an hour, e.g. 10:00 becomes 9:59.
      if (value.intValue() < 0)
      {
        value = Integer.valueOf(59);
        
        decrementHour();
      }
      String str;
      if (value.intValue() < 10) {
        str = "0" + value;
      } else {
        str = String.valueOf(value);
      }
      minuteWatcher.setEnabled(false);
      minuteField.setText(str, TextView.BufferType.EDITABLE);
      minuteWatcher.setEnabled(true);
    }
  }
  
  private void incrementHour()
  {
    String text = hourField.getText().toString();
    if (text.length() > 0)
    {
      Integer value = Integer.valueOf(Integer.parseInt(text) + 1);
      // Going from 11 to 12 flips am/pm; 12 then steps to 13, which exceeds the maximum of 12 and
      // wraps to 1.
      if ((hourWatcher.getMaxValue() == 12) && (value.intValue() == 12)) {
        toggleAmPm();
      }
      // Outside the twelve-hour range, a value above the maximum wraps to 0.
      if (value.intValue() > hourWatcher.getMaxValue()) {
        if (hourWatcher.getMaxValue() == 12) {
          value = Integer.valueOf(1);
        } else {
          value = Integer.valueOf(0);
        }
      }
      hourWatcher.setEnabled(false);
      hourField.setText(String.valueOf(value), TextView.BufferType.EDITABLE);
      hourWatcher.setEnabled(true);
    }
  }
  
  private void incrementMinute()
  {
    String text = minuteField.getText().toString();
    if (text.length() > 0)
    {
      Integer value = Integer.valueOf(Integer.parseInt(text) + 1);
      // 59 steps to 00 and carries into the hour, e.g. 9:59 becomes 10:00.
      if (value.intValue() > 59)
      {
        value = Integer.valueOf(0);
        
        incrementHour();
      }
      String str;
      if (value.intValue() < 10) {
        str = "0" + value;
      } else {
        str = String.valueOf(value);
      }
      minuteWatcher.setEnabled(false);
      minuteField.setText(str, TextView.BufferType.EDITABLE);
      minuteWatcher.setEnabled(true);
    }
  }
  
  @Override
  public void addWatcher(TextWatcher watcher, String text)
  {
    // Jumps to the minute field once the typed hour reaches two characters, unless setTime is
    // writing.
    if ((watcher == hourWatcher) && (text.length() == 2) && (autoAdvance)) {
      minuteField.requestFocus();
    }
  }
  
  public boolean hasTime()
  {
    // getHour and getMinute parse the fields directly, and parseInt throws on an empty string, so
    // check this first.
    return (hourField.getText().length() > 0) && (minuteField.getText().length() > 0);
  }
  
  /**
   * Returns a 24-hour value: 12 am gives 0, 1 pm gives 13, and 12 pm stays 12.
   */
  public int getHour()
  {
    int hour = Integer.parseInt(hourField.getText().toString());
    if (twelveHourMode)
    {
      if (amPmDrawable.isAm())
      {
        if (hour == 12) {
          hour = 0;
        }
      }
      else if (hour < 12) {
        hour += 12;
      }
    }
    return hour;
  }
  
  public int getMinute()
  {
    return Integer.parseInt(minuteField.getText().toString());
  }
  
  public void startRepeat(View anchor)
  {
    anchorView = anchor;
    // A new java.util.Timer runs a PickerTickTask on its own thread at once, then every 100 ms
    // until stopRepeat cancels it.
    repeatTimer = new Timer();
    repeatTimer.schedule(new PickerTickTask(this), 0L, 100L);
  }
  
  public void stopRepeat(View anchor)
  {
    // With no timer running, this only sets the field to null.
    if (repeatTimer != null) {
      repeatTimer.cancel();
    }
    repeatTimer = null;
  }
  
  @Override
  public void onClick(View anchor)
  {
    // Each plus or minus click first takes focus from the matching field, then steps the value;
    // the am/pm button only flips the flag.
    if (anchor == minutePlusButton)
    {
      releaseFocus(minuteField);
      incrementMinute();
    }
    else if (anchor == minuteMinusButton)
    {
      releaseFocus(minuteField);
      decrementMinute();
    }
    else if (anchor == hourPlusButton)
    {
      releaseFocus(hourField);
      incrementHour();
    }
    else if (anchor == hourMinusButton)
    {
      releaseFocus(hourField);
      decrementHour();
    }
    else if (anchor == amPmButton)
    {
      toggleAmPm();
    }
  }
}
