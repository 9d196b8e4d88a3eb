/*
 * Fills the canvas with one-pixel-wide vertical stripes in two alternating colors. They are drawn
 * from a static pixel buffer that all instances share and that is rebuilt only when missing or
 * smaller than the canvas.
 */
package com.fennenex.app.gui.lib;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class PatternDrawable
  extends Drawable
{
  private static int[] pixels = null;
  
  @Override
  public void draw(Canvas canvas)
  {
    int pixelCount = canvas.getWidth() * canvas.getHeight();
    // Pixel buffer of alternating column colors, built once and reused
    if ((pixels == null) || (pixels.length < pixelCount))
    {
      pixels = new int[pixelCount];
      // The first row is written in pairs and then copied into each following row, using the
      // canvas width as the row stride.
      for (int j = 0; j < canvas.getWidth(); j += 2)
      {
        pixels[j] = -15790321;
        pixels[(j + 1)] = -16777216;
      }
      for (int j = 1; j < canvas.getHeight(); j++) {
        System.arraycopy(pixels, 0, pixels, canvas.getWidth() * j, canvas.getWidth());
      }
    }
    canvas.drawBitmap(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight(), false, null);
  }
  
  @Override
  public void setAlpha(int alpha) {}
  
  @Override
  public void setColorFilter(ColorFilter cf) {}
  
  @Override
  public int getOpacity()
  {
    return -1;
  }
}
