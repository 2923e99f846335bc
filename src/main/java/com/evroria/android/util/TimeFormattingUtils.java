package com.evroria.android.util;

import android.content.Context;

import java.util.Date;

public final class TimeFormattingUtils {

    private TimeFormattingUtils() {
    }

    /**
     * The time between the date and now, without a suffix: "5 minutes".
     */
    public static String formatTransactionTime(Context context, Date date) {
        return TimeAgo.getTime(date.getTime(), context, "").trim();
    }
}
