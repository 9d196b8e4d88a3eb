/*
 * Runnable that ends a BLE scan at most once. The first run sets the scanner's scanStopped flag,
 * stops the LE scan with the scanner as callback, and calls handleStopScanning.
 */
package com.fennenex.lib.devices.ble;

class ScanStopTask implements Runnable {
    final BleDeviceScanner scanner;

    ScanStopTask(BleDeviceScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        if (!scanner.scanStopped) {
            scanner.scanStopped = true;
            scanner.adapter.stopLeScan(scanner);
            scanner.handleStopScanning();
        }
    }
}
