/*
 * Adds two pump operation codes, for device info and history, to the ones inherited from
 * BleOperation.
 */
package com.zenlator.blecomm.constant.pump;

import com.zenlator.blecomm.constant.BleOperation;

public class PumpOperation extends BleOperation {

    public static final int GET_DEVICE_INFO = 0x1000;

    public static final int GET_HISTORY = 0x1501;
}
