/*
 * A Button that paints itself as one segment of a segmented control. onDraw picks a left, right or
 * middle bitmap from DrawableCache by imageType and the highlighted flag, stretches it over the
 * view, and draws the label centered. The rectangles and paint are static and shared by all
 * instances; only their right and bottom edges are set on each draw.
 */
package com.fennenex.app.gui.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Button;

import com.fennenex.lib.BleUtils;

import com.fennenex.lib.DrawableCache;

public class ToggleButton
  extends Button
{
  /**
   * The height OptionSelector gives every segment: 30 density-independent pixels.
   */
  public static final int DEFAULT_SIZE = (int)(30.0F * BleUtils.getDisplayMetrics().density);
  
  /**
   * 0 selects the left image, 2 the right image, and any other value the middle image.
   */
  private int imageType = -1;
  private static final Rect srcRect = new Rect(0, 0, 0, 0);
  private static final Rect dstRect = new Rect(0, 0, 0, 0);
  private static final Paint textPaint = new Paint();
  private float textX;
  private boolean highlighted = false;
  
  public ToggleButton(Context context, int type)
  {
    super(context);
    imageType = type;
  }
  
  public boolean isHighlighted()
  {
    return highlighted;
  }
  
  /**
   * invalidate makes the new state visible at the next draw.
   */
  public void setHighlighted(boolean selected)
  {
    highlighted = selected;
    invalidate();
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
    Bitmap image = null;
    if (imageType == 0)
    {
      if (highlighted) {
        image = DrawableCache.getSegmentedCtrlLeftSel();
      } else {
        image = DrawableCache.getSegmentedCtrlLeft();
      }
    }
    else if (imageType == 2)
    {
      if (highlighted) {
        image = DrawableCache.getSegmentedCtrlRightSel();
      } else {
        image = DrawableCache.getSegmentedCtrlRight();
      }
    }
    else if (highlighted) {
      image = DrawableCache.getSegmentedCtrlMiddleSel();
    } else {
      image = DrawableCache.getSegmentedCtrlMiddle();
    }
    // srcRect and dstRect keep left and top at 0, so the whole bitmap is stretched over the whole
    // view.
    srcRect.right = image.getWidth();
    srcRect.bottom = image.getHeight();
    dstRect.right = getWidth();
    dstRect.bottom = getHeight();
    canvas.drawBitmap(image, srcRect, dstRect, null);
    
    String text = getText().toString();
    Paint paint = textPaint;
    paint.reset();
    paint.setAntiAlias(true);
    // Measured after reset and before setTextSize, so this offset uses the paint's default size,
    // not the button's.
    float charHeightFix = paint.measureText("x");
    paint.setTextSize(getTextSize());
    paint.setTextAlign(Paint.Align.CENTER);
    float y = getHeight() / 2 + charHeightFix;
    
    canvas.drawText(text, textX, y, paint);
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    // Horizontal center for the center-aligned text; it is set only here, so it stays 0 until the
    // first size change.
    textX = (w * 0.5F);
  }
}
