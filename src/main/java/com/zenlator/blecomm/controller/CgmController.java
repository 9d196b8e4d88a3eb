/*
 * Java handle for a native Cgm controller: the native constructor runs on creation and the
 * destructor on finalization. Every request goes to blecomm-lib and returns an int.
 */
package com.zenlator.blecomm.controller;

public class CgmController extends BleController {

    public CgmController() {
        constructor();
    }

    @Override
    protected void finalize()
            throws Throwable {
        // Runs only when the garbage collector finalizes this object, so the native destructor
        // runs at an unpredictable time; super.finalize is then chained.
        destructor();

        super.finalize();
    }

    private native void constructor();

    private native void destructor();

    // Send Method

    public native int getHistories(int index);

    public native int getFullHistories(int index);

    /**
     * Takes a bg value with a dateTime as a long; recordBg below has the same shape.
     */
    public native int calibration(float bg,
                                  long dateTime);

    public native int recordBg(float bg,
                               long dateTime);

    public native int setDatetime(long dateTime);

    public native int setHyper(float glucose);

    public native int setHypo(float glucose);

    public native int newSensor(boolean quick);

    static {
        // The library must load before the constructor's native call, and a static block
        // guarantees that.
        System.loadLibrary("blecomm-lib");
    }
}
