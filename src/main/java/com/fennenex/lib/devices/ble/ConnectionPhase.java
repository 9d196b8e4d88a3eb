package com.fennenex.lib.devices.ble;

// connection phases
enum ConnectionPhase {
	/**
	 * Connection phases in order: cleared, connected, done.
	 */
	CLEAR, CONNECTED, DONE
};
