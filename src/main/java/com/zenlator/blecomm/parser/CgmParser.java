/*
 * Static native bridge for Cgm data: two methods pass a Class to blecomm-lib, and the rest parse
 * byte arrays.
 */
package com.zenlator.blecomm.parser;

import java.util.List;

public class CgmParser {
    public static native void setBroadcastClass(Class clazz);

    public static native void setHistoryClass(Class clazz);

    public static native CgmBroadcastEntity getBroadcast(byte[] data);

    public static native CgmHistoryEntity getHistory(byte[] data);

    /**
     * Returns a raw untyped List, so callers must cast its elements themselves.
     */
    public static native List getHistories(byte[] data);

    public static native List getFullHistories(byte[] data);
}
