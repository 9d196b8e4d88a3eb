/*
 * Draws an am/pm toggle: a shared background bitmap stretched to the drawable's bounds, with "am"
 * or "pm" centered on top. The flag changes through toggle or setAm. Each flag change and each new
 * text size re-runs updateTextPosition, so draw can use the cached textX and textY.
 */
package com.fennenex.app.gui.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.R;

public class AmPmDrawable
  extends Drawable
{
  /**
   * Decoded once when the class loads and shared by every instance; sourceRect spans the whole
   * bitmap, so it can be stretched to any bounds.
   */
  private static final Bitmap backgroundBitmap = BleUtils.decodeBitmap(R.drawable.am_pm_button, null);
  private static final Rect sourceRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
  
  private float textX = 0.0F;
  private float textY = 0.0F;
  private boolean amFlag = false;
  
  private Paint textPaint = new Paint();
  
  /**
   * Centers the current label. textX is half the width minus half the text width. textY places the
   * ascent-to-descent box in the middle: for height 61, ascent -30 and descent 8, it is 31 - 19 +
   * 30 = 42.
   */
  private void updateTextPosition()
  {
    String text = "";
    if (amFlag) {
      text = "am";
    } else {
      text = "pm";
    }
    float textWidth = textPaint.measureText(text);
    textX = (getBounds().width() / 2 - textWidth / 2.0F);
    
    float ascent = textPaint.ascent();
    float descent = textPaint.descent();
    float componentHeight = getBounds().height();
    // With no height yet, textY keeps its old value while textX has already been updated.
    if (componentHeight <= 0.0F) {
      return;
    }
    textY = ((componentHeight + 1.0F) / 2.0F - (descent - ascent) / 2.0F - ascent);
  }
  
  public void toggle()
  {
    amFlag = (!amFlag);
    updateTextPosition();
  }
  
  public boolean isAm()
  {
    return amFlag;
  }
  
  public void setAm(boolean am)
  {
    amFlag = am;
    updateTextPosition();
  }
  
  @Override
  public void draw(Canvas canvas)
  {
    canvas.drawBitmap(backgroundBitmap, sourceRect, getBounds(), null);
    // Bounds may still have been empty when the text size was first set, leaving textX at or below
    // zero; this recomputes it once real bounds exist.
    if (textX <= 0.0F) {
      updateTextPosition();
    }
    String text = "";
    if (amFlag) {
      text = "am";
    } else {
      text = "pm";
    }
    canvas.drawText(text, textX, textY, textPaint);
  }
  
  public void setTextSize(float size)
  {
    textPaint.setTextSize(size);
    updateTextPosition();
  }
  
  @Override
  public void setAlpha(int alpha) {}
  
  @Override
  public void setColorFilter(ColorFilter cf) {}
  
  @Override
  public int getOpacity()
  {
    return 0;
  }
}
