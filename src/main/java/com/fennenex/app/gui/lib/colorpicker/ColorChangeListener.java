package com.fennenex.app.gui.lib.colorpicker;

/**
 * Told the colour picked in a ColorGrid.
 */
public interface ColorChangeListener {
    /**
     * color is an ARGB colour; saturation and brightness are percent, 0..100.
     */
    public void setColor(int color, int saturation, int brightness);
}
