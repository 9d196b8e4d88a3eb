/*
 * Paints a three-slice button frame for its GlassButton owner. The canvas clip is split into a
 * fixed-width left edge, a stretched middle and a fixed-width right edge. The owner's pressed flag
 * picks the selected or plain bitmaps. The target rectangles are static fields on GlassButton,
 * rewritten on every draw and shared by all frames.
 */
package com.fennenex.app.gui.lib;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class FrameDrawable
  extends Drawable
{
  final GlassButton owner;
  
  FrameDrawable(GlassButton owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void draw(Canvas canvas)
  {
    // With a clip from 0 to 100 and an edgeInset of 10, the slices are 0–10, 10–90 and 90–100,
    // each spanning the clip's full height.
    Rect clipBounds = canvas.getClipBounds();
    GlassButton.leftBounds.left = clipBounds.left;
    GlassButton.leftBounds.top = clipBounds.top;
    GlassButton.leftBounds.right = (clipBounds.left + GlassButton.edgeInset);
    GlassButton.leftBounds.bottom = clipBounds.bottom;
    
    GlassButton.middleBounds.left = GlassButton.leftBounds.right;
    GlassButton.middleBounds.top = clipBounds.top;
    GlassButton.middleBounds.right = (clipBounds.right - GlassButton.edgeInset);
    GlassButton.middleBounds.bottom = clipBounds.bottom;
    
    GlassButton.rightBounds.left = GlassButton.middleBounds.right;
    GlassButton.rightBounds.top = clipBounds.top;
    GlassButton.rightBounds.right = clipBounds.right;
    GlassButton.rightBounds.bottom = clipBounds.bottom;
    // Read only at draw time, so a change to pressed appears after the drawable is drawn again.
    if (owner.pressed)
    {
      canvas.drawBitmap(GlassButton.leftSelectedBitmap, GlassButton.leftSelectedBounds, GlassButton.leftBounds, null);
      canvas.drawBitmap(GlassButton.middleSelectedBitmap, GlassButton.middleSelectedBounds, GlassButton.middleBounds, null);
      canvas.drawBitmap(GlassButton.rightSelectedBitmap, GlassButton.rightSelectedBounds, GlassButton.rightBounds, null);
    }
    else
    {
      canvas.drawBitmap(GlassButton.leftBitmap, GlassButton.leftSelectedBounds, GlassButton.leftBounds, null);
      canvas.drawBitmap(GlassButton.middleBitmap, GlassButton.middleSelectedBounds, GlassButton.middleBounds, null);
      canvas.drawBitmap(GlassButton.rightBitmap, GlassButton.rightSelectedBounds, GlassButton.rightBounds, null);
    }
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
