/*
 * Package-private enum of three BLE action constants: no action and two read actions.
 */
package com.fennenex.lib.devices.ble;

enum BleAction {
	NO_ACTION, READ_SERIAL_NUMBER, READ_GLUCOSE_RECORDS
}
