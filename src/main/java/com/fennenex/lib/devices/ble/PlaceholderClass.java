/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.fennenex.lib.devices.ble;

class PlaceholderClass {
}
