/*
 * Keeps a shared offset between the device clock and a counter received from the network. Both
 * values are reduced to their leading nine decimal digits. syncAndCheck stores their difference,
 * and getCorrectedTime adds that difference to later local readings, which OtpGenerator uses as
 * its counter. Before any sync the offset is zero.
 */
package com.twilio.auth.internal.core.otp;

import android.util.Log;

public class TimeSync {

    private static int offset;
    private static int DRIFT_LIMIT = 18;

    public static boolean syncAndCheck(long networkMovingFactor) {
        long absNetworkMovingFactor = Math.abs(networkMovingFactor);
        long localSystemTime = System.currentTimeMillis();
        long localMovingFactor = truncateToNineDigits(localSystemTime);
        // Example: a network value of 170000020 against a local value of 170000000 gives an offset
        // of 20, which exceeds 18, so true is returned; a negative network value is treated as
        // positive.
        offset = difference(absNetworkMovingFactor, localMovingFactor);
        Log.d("a", "Time Correction: " + offset + " NetworkMovingFactor: " + absNetworkMovingFactor
                + " LocalMovingFactor: " + localMovingFactor);
        return Math.abs(offset) > DRIFT_LIMIT;
    }

    public static long getCorrectedTime() {
        Long localTime = truncateToNineDigits(System.currentTimeMillis());
        return applyOffset(localTime);
    }

    private static long applyOffset(Long time) {
        return time.intValue() + offset;
    }

    // Keeps the leading digits of the decimal value
    static long truncate(long value, int digits) {
        // For a 13-digit millisecond value, keeping nine digits drops the last four, so
        // 1234567890123 becomes 123456789; a value with fewer digits than requested throws from
        // substring.
        String nTime = Long.toString(value);

        return Long.parseLong(nTime.substring(0, digits));
    }

    private static long truncateToNineDigits(long value) {
        return truncate(value, 9);
    }

    private static int difference(long a, long b) {
        return (int) (a - b);
    }
}
