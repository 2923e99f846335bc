/*
 * Turns a Date into short readable text: a fixed calendar string, a whole-day count, or a relative
 * phrase made of a number, a unit and a suffix. getTimeAgo and getTimeAhead reject dates on the
 * wrong side of now and pass the epoch milliseconds to getTime. getTime picks a unit bucket from
 * the absolute minute distance that getTimeDistanceInMinutes computes. All unit words come from
 * string resources, so the relative forms need a Context.
 */
package com.evroria.android.util;

import android.content.Context;

import com.evroria.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeAgo {
    public static String formatDate(Date date) {
        // Locale.US keeps English month abbreviations whatever the device locale. Each call builds
        // its own formatter, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat datePattern = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        return datePattern.format(date);
    }

    private static Date currentDate() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    //Returns the distance between the passed date and now in whole days
    public static int getDistanceInDays(Date date){
        if(date == null){
            return 0;
        }
        // The minute distance is absolute, so past and future dates both count upward, and the
        // integer division truncates: 2879 minutes gives 1 day.
        int inMinutes = getTimeDistanceInMinutes(date.getTime());
        return inMinutes/1440;
    }


    /**
     * Returns the period from current date to date.
     */
    public static String getTimeAhead(Date date,Context context) {
        if (date == null) {
            return null;
        }

        long time = date.getTime();
        long current = currentDate().getTime();

        // A non-positive epoch value and any time that has already passed both give null rather
        // than text.
        if (time <= 0 || time < current){
            return null;
        }

        // The suffix here is the literal word, not a string resource.
        return getTime(time,context, "left");
    }

    /**
     * Returns the period from date to current date.
     */
    public static String getTimeAgo(Date date,Context context) {
        if (date == null) {
            return null;
        }

        long time = date.getTime();
        long current = currentDate().getTime();
        // Future times and non-positive epoch values yield null.
        if (time > current || time <= 0) {
            return null;
        }

        return getTime(time,context,context.getResources().getString(R.string.date_util_suffix));
    }

    static String getTime(long time, Context context, String suffix){
        int minutes = getTimeDistanceInMinutes(time);
        StringBuilder timeAgo = new StringBuilder();

        // The buckets are checked in ascending order and meet without gaps, so every non-negative
        // minute count lands in exactly one branch.
        if (minutes == 0) {
            timeAgo.append(context.getResources().getString(R.string.date_util_term_less)).append(" ")
                    .append(context.getResources().getString(R.string.date_util_term_a)).append(" ")
                    .append(context.getResources().getString(R.string.date_util_unit_minute));
        } else if (minutes == 1) {
            timeAgo.append("1 ").append(context.getResources().getString(R.string.date_util_unit_minute));
        } else if (minutes >= 2 && minutes <= 44) {
            timeAgo.append(minutes).append(" ").append(context.getResources().getString(R.string.date_util_unit_minutes));
        } else if (minutes >= 45 && minutes <= 89) {
            timeAgo.append("1 ").append(context.getResources().getString(R.string.date_util_unit_hour));
        } else if (minutes >= 90 && minutes <= 1439) {
            // The integer division happens before Math.round, so hours are truncated: 150 minutes
            // gives 2 and 1439 gives 23.
            timeAgo.append((Math.round(minutes / 60))).append(" ").append(context.getResources().getString(R.string.date_util_unit_hours));
        } else if (minutes >= 1440 && minutes <= 2519) {
            timeAgo.append("1 ").append(context.getResources().getString(R.string.date_util_unit_day));
        } else if (minutes >= 2520 && minutes <= 43199) {
            // Days truncate the same way, so 43199 minutes gives 29.
            timeAgo.append(Math.round(minutes / 1440)).append(" ").append(context.getResources().getString(R.string.date_util_unit_days));
        } else if (minutes >= 43200 && minutes <= 86399) {
            timeAgo.append("1 ").append(context.getResources().getString(R.string.date_util_unit_month));
        } else if (minutes >= 86400 && minutes <= 525599) {
            // A month counts as 43200 minutes (30 days), so 86400 gives 2 and 525599 gives 12.
            timeAgo.append(Math.round(minutes / 43200)).append(" ").append(context.getResources().getString(R.string.date_util_unit_months));
        } else if (minutes >= 525600 && minutes <= 655199) {
            // A year is 525600 minutes (365 days). From 655200 (455 days) the over-a-year phrase
            // is used, and from 914400 (635 days) the text reads 2 years.
            timeAgo.append("1 ").append(context.getResources().getString(R.string.date_util_unit_year));
        } else if (minutes >= 655200 && minutes <= 914399) {
            timeAgo.append(context.getResources().getString(R.string.date_util_prefix_over)).append(" ")
                    .append(context.getResources().getString(R.string.date_util_term_a)).append(" ")
                    .append(context.getResources().getString(R.string.date_util_unit_year));
        } else if (minutes >= 914400 && minutes <= 1051199) {
            timeAgo.append("2 ").append(context.getResources().getString(R.string.date_util_unit_years));
        } else {
            //noinspection ConstantConditions
            timeAgo.append((Math.round(minutes / 525600))).append(" ").append(context.getResources().getString(R.string.date_util_unit_years));
        }

        // The suffix is always appended after a space, so callers pass only the trailing word.
        timeAgo.append(" ").append(suffix);
        return timeAgo.toString();
    }

    /**
     * Returns the distance in minutes from current date
     */
    private static int getTimeDistanceInMinutes(long time) {
        long timeDistance = currentDate().getTime() - time;
        // Integer division drops seconds and leftover milliseconds, so 119 seconds counts as 1
        // minute and anything under 60 seconds counts as 0.
        return Math.round((Math.abs(timeDistance) /1000) / 60);
    }
}
