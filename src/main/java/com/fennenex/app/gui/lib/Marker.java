package com.fennenex.app.gui.lib;

/**
 * Marker interface without members.
 */
public interface Marker {

}
