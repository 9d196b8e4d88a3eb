/*
 * Empty type with no members; handler constructors accept it as a settings argument but never read
 * it.
 */
package com.fennenex.lib.devices.ble;

class BleStub {
}
