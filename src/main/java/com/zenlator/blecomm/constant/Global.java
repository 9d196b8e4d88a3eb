/*
 * Shared integer codes: four event kinds numbered 0 to 3, two acknowledge modes, and function
 * results where 1 means OK and 0 means fail.
 */
package com.zenlator.blecomm.constant;

public class Global {
    public static final int EVENT_SEND_DONE = 0;
    public static final int EVENT_ACKNOWLEDGE = 1;
    public static final int EVENT_TIMEOUT = 2;
    public static final int EVENT_RECEIVE_DONE = 3;
    /**
     * Equals the number of EVENT_ codes above, so it can size an array indexed by event code.
     */
    public static final int COUNT_EVENT = 4;

    public static final int MODE_ACKNOWLEDGE = 0;
    public static final int MODE_NO_ACKNOWLEDGE = 1;
    public static final int COUNT_MODE = 2;

    public static final int FUNCTION_OK = 1;
    public static final int FUNCTION_FAIL = 0;

}
