/*
 * A single-choice segmented control built from ToggleButtons: a left-end button, count minus two
 * middle buttons and a right-end button, placed side by side at fixed widths. Clicks and
 * setSelectedIndex keep at most one button highlighted. getSelectedIndex reads the choice back by
 * scanning the highlight flags. Indices run from 0 for the first label to count - 1 for the last.
 */
package com.fennenex.app.gui.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fennenex.lib.BleUtils;

import com.fennenex.lib.text.Localizer;

public class OptionSelector
  extends ViewGroup
  implements View.OnClickListener
{
  /**
   * Each segment is 50 density-independent pixels wide, scaled by the display density once when
   * the class loads.
   */
  private static final int FIRST_WIDTH = (int)(50.0F * BleUtils.getDisplayMetrics().density);
  private static final int MIDDLE_WIDTH = (int)(50.0F * BleUtils.getDisplayMetrics().density);
  private static final int LAST_WIDTH = (int)(50.0F * BleUtils.getDisplayMetrics().density);
  private int count;
  private ToggleButton firstButton;
  private ToggleButton lastButton;
  private ToggleButton[] middleButtons;
  
  public OptionSelector(Context context, String[] text)
  {
    super(context);
    
    // Needs at least two labels: the first and last buttons, and count - 2 middle buttons.
    count = text.length;
    // In ToggleButton, types 0 and 2 pick the left and right end images; type 1 picks the middle
    // image.
    firstButton = new ToggleButton(context, 0);
    lastButton = new ToggleButton(context, 2);
    
    firstButton.setText(text[0]);
    // Every button's content description starts with the same localized text; the ends add "
    // minus" and " +", and the middles add " 0".
    firstButton.setContentDescription(Localizer.getInstance(context).getText(context, "248") + " minus");
    lastButton.setText(text[count - 1]);
    lastButton.setContentDescription(Localizer.getInstance(context).getText(context, "248") + " +");
    firstButton.setOnClickListener(this);
    lastButton.setOnClickListener(this);
    addView(firstButton);
    addView(lastButton);
    // With two labels this array is empty and only the end buttons exist.
    middleButtons = new ToggleButton[this.count - 2];
    for (int i = 0; i < middleButtons.length; i++)
    {
      middleButtons[i] = new ToggleButton(context, 1);
      middleButtons[i].setText(text[(i + 1)]);
      middleButtons[i].setContentDescription(Localizer.getInstance(context).getText(context, "248") + " 0");
      
      middleButtons[i].setOnClickListener(this);
      addView(middleButtons[i]);
    }
  }
  
  /**
   * Returns -1 when nothing is highlighted, which is the state right after construction.
   */
  public int getSelectedIndex()
  {
    if (firstButton.isHighlighted()) {
      return 0;
    }
    if (lastButton.isHighlighted()) {
      // The last button's index is count - 1, e.g. 3 for four labels.
      return middleButtons.length + 1;
    }
    for (int i = 0; i < middleButtons.length; i++) {
      if (middleButtons[i].isHighlighted()) {
        return i + 1;
      }
    }
    return -1;
  }
  
  /**
   * An index outside 0..count-1 falls into the last branch and clears every highlight.
   */
  public void setSelectedIndex(int index)
  {
    if (index == 0)
    {
      firstButton.setHighlighted(true);
      lastButton.setHighlighted(false);
      for (int i = 0; i < middleButtons.length; i++) {
        middleButtons[i].setHighlighted(false);
      }
    }
    else if (index == middleButtons.length + 1)
    {
      firstButton.setHighlighted(false);
      lastButton.setHighlighted(true);
      for (int i = 0; i < middleButtons.length; i++) {
        middleButtons[i].setHighlighted(false);
      }
    }
    else
    {
      firstButton.setHighlighted(false);
      lastButton.setHighlighted(false);
      for (int i = 0; i < middleButtons.length; i++) {
        if (index == i + 1) {
          middleButtons[i].setHighlighted(true);
        } else {
          middleButtons[i].setHighlighted(false);
        }
      }
    }
  }
  
  @Override
  public void onClick(View view)
  {
    // Every child is a ToggleButton with this as its click listener, so the cast holds.
    ToggleButton button = (ToggleButton)view;
    if (button == firstButton)
    {
      // Clicking an already highlighted end button changes nothing.
      if (!firstButton.isHighlighted())
      {
        firstButton.setHighlighted(true);
        lastButton.setHighlighted(false);
        for (int i = 0; i < middleButtons.length; i++) {
          middleButtons[i].setHighlighted(false);
        }
      }
    }
    else if (button == lastButton)
    {
      if (!lastButton.isHighlighted())
      {
        lastButton.setHighlighted(true);
        firstButton.setHighlighted(false);
        for (int i = 0; i < middleButtons.length; i++) {
          middleButtons[i].setHighlighted(false);
        }
      }
    }
    else
    {
      // At most one button is highlighted. So when the clicked middle button was already on, the
      // ends were already off, and the early return below leaves the state unchanged.
      lastButton.setHighlighted(false);
      firstButton.setHighlighted(false);
      for (int i = 0; i < middleButtons.length; i++) {
        if (middleButtons[i].isHighlighted())
        {
          if (button == middleButtons[i]) {
            return;
          }
          middleButtons[i].setHighlighted(false);
        }
      }
      button.setHighlighted(true);
    }
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    // Children are placed only when the size changed; their positions depend only on count.
    if (changed)
    {
      firstButton.layout(0, 0, FIRST_WIDTH, ToggleButton.DEFAULT_SIZE);
      // Example at density 1 with four labels: first 0–50, middles 50–100 and 100–150, last
      // 150–200, all DEFAULT_SIZE tall.
      lastButton.layout(FIRST_WIDTH + (count - 2) * MIDDLE_WIDTH, 0, FIRST_WIDTH + (count - 2) * MIDDLE_WIDTH + LAST_WIDTH, ToggleButton.DEFAULT_SIZE);
      for (int i = 0; i < middleButtons.length; i++) {
        middleButtons[i].layout(FIRST_WIDTH + i * MIDDLE_WIDTH, 0, FIRST_WIDTH + (i + 1) * MIDDLE_WIDTH, ToggleButton.DEFAULT_SIZE);
      }
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The view takes the sizes its parent offers; the buttons' total width is not reported.
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    
    firstButton.measure(FIRST_WIDTH, ToggleButton.DEFAULT_SIZE);
    lastButton.measure(LAST_WIDTH, ToggleButton.DEFAULT_SIZE);
    for (int i = 0; i < middleButtons.length; i++) {
      middleButtons[i].measure(MIDDLE_WIDTH, ToggleButton.DEFAULT_SIZE);
    }
    setMeasuredDimension(width, height);
  }
}
