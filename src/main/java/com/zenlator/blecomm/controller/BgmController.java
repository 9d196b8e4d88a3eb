/*
 * Java handle for a native Bgm controller: creating it runs a native constructor, finalizing it
 * runs the native destructor, and both requests are native methods in blecomm-lib.
 */
package com.zenlator.blecomm.controller;

public class BgmController extends BleController {

    public BgmController() {
        constructor();
    }

    @Override
    protected void finalize()
            throws Throwable {
        destructor();

        super.finalize();
    }

    private native void constructor();

    private native void destructor();

    // Send Method

    public native int getDeviceInfo();

    public native int getHistory(int index);

    static {
        // Loads the native library when the class initializes, before any native method here can
        // run.
        System.loadLibrary("blecomm-lib");
    }
}
