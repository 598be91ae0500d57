// Stand-in for Atlassian core's DateUtils: parses durations such as "10d" or "1w 2d 3h 4m 5s" into seconds.
package com.atlassian.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {
    public enum Duration {
        SECOND(1), MINUTE(60), HOUR(3600), DAY(24 * 3600), WEEK(7 * 24 * 3600);

        private final long seconds;

        Duration(long seconds) {
            this.seconds = seconds;
        }

        public long getSeconds() {
            return seconds;
        }
    }

    private static final Pattern PART = Pattern.compile("\\s*(\\d+)\\s*([wdhms])");

    public static long getDuration(String duration) throws InvalidDurationException {
        Matcher matcher = PART.matcher(duration.trim().toLowerCase());
        long seconds = 0;
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            long amount = Long.parseLong(matcher.group(1));
            seconds += amount * unit(matcher.group(2).charAt(0)).getSeconds();
            end = matcher.end();
        }
        if (end == 0 || end != duration.trim().length()) {
            throw new InvalidDurationException("Invalid duration: " + duration);
        }
        return seconds;
    }

    private static Duration unit(char unit) {
        switch (unit) {
            case 'w':
                return Duration.WEEK;
            case 'd':
                return Duration.DAY;
            case 'h':
                return Duration.HOUR;
            case 'm':
                return Duration.MINUTE;
            default:
                return Duration.SECOND;
        }
    }
}
