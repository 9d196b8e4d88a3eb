/*
 * Static native bridge for the pump: two methods pass a Class to blecomm-lib, and two parse byte
 * arrays into entities.
 */
package com.zenlator.blecomm.parser;

public class PumpParser {
    public static native void setDeviceInfoClass(Class clazz);

    public static native void setHistoryClass(Class clazz);

    public static native PumpDeviceEntity getDeviceInfo(byte[] data);

    public static native PumpHistoryEntity getHistory(byte[] data);
}
