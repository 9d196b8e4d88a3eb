/*
 * Formats bytes as space-separated uppercase hex for logs.
 */
package com.zenlator.lib_command;

import com.fennenex.lib.BleUtils;

public class Utils {

    public static String byte2HexStr(byte[] b) {
        // Returns an empty string for null input; an empty array also ends up as "".
        if (b == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder("");
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF drops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff".
            String stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1) {
                stmp = BleUtils.concat("0", stmp);
            }
            stringBuilder.append(stmp);
            stringBuilder.append(" ");
        }
        // {0x0A, -1} builds "0a ff ", which becomes "0A FF"; trim removes the trailing space.
        return stringBuilder.toString().toUpperCase().trim();
    }

}
