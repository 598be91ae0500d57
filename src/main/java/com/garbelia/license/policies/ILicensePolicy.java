/*
 * Shared time constants, plus the three timing values every license policy exposes: a delay, a
 * frequency and a duration.
 */
package com.garbelia.license.policies;

public interface ILicensePolicy {

    final static String JIRA_START = "JIRA_START";
    final static String LICENSE_ERROR = "LICENSE_ERROR";
    /**
     * The int constants count seconds, so DAY is 86400 and MONTH, taken as 31 days, is 2678400.
     */
    final static int SECOND = 1;
    final static int MINUTE = 60 * SECOND;
    final static int HOUR = 60 * MINUTE;
    final static int DAY = 24 * HOUR;
    final static int WEEK = 7 * DAY;
    final static int MONTH = 31 * DAY;

    final static long SECOND_MILLIS = 1000L;
    final static long MINUTE_MILLIS = SECOND_MILLIS * 60L;
    final static long HOUR_MILLIS = MINUTE_MILLIS * 60L;
    final static long DAY_MILLIS = HOUR_MILLIS * 24L;
    final static long MONTH_MILLIS = DAY_MILLIS * 31L;

    long getDelay();

    long getFrequency();

    long getDuration();

}
