/*
 * Java handle for a native pump controller: construction calls the native constructor,
 * finalization calls the destructor, and getDeviceInfo and getHistory are native requests.
 */
package com.zenlator.blecomm.controller;

public class PumpController extends BleController {

    public PumpController() {
        constructor();
    }

    @Override
    protected void finalize()
            throws Throwable {
        // Runs the native destructor before chaining to the superclass finalizer.
        destructor();

        super.finalize();
    }

    private native void constructor();

    private native void destructor();

    // Send Method

    public native int getDeviceInfo();

    public native int getHistory(int index);

    static {
        System.loadLibrary("blecomm-lib");
    }
}
