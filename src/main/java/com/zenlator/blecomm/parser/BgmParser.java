/*
 * Static native bridge: two methods pass a Class to blecomm-lib, and two parse a byte array into a
 * BgmDeviceEntity or BgmHistoryEntity.
 */
package com.zenlator.blecomm.parser;

public class BgmParser {
    public static native void setDeviceInfoClass(Class clazz);

    public static native void setHistoryClass(Class clazz);

    public static native BgmDeviceEntity getDeviceInfo(byte[] data);

    public static native BgmHistoryEntity getHistory(byte[] data);
}
