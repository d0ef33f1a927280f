/*
 * Turns a count of seconds into readable Portuguese text in two styles: a compact form with unit
 * letters and a long comma-separated form with pluralized unit words. Negative input is clamped to
 * 0 in both.
 */
package br.com.bravotia.p_tempo.util;

import java.util.ArrayList;
import java.util.List;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Shows only the leading units: 90061 gives "1d 1h 1m", 3725 gives "1h 2m", 65 gives "1m 5s",
     * and 0 gives "0s". Seconds are dropped once hours appear.
     */
    public static String format(long totalSeconds) {
        long safe = Math.max(0, totalSeconds);
        long days = safe / 86400;
        long hours = (safe % 86400) / 3600;
        long minutes = (safe % 3600) / 60;
        long seconds = safe % 60;

        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    /**
     * Same output as format; kept as a separate entry point for the "time_formatted" key.
     */
    public static String formatted(long totalSeconds) {
        return format(totalSeconds);
    }

    /**
     * Lists only nonzero units, and shows seconds when they are nonzero or nothing else was added.
     * For example, 3601 gives "1 hora, 1 segundo", 120 gives "2 minutos", and 0 gives "0
     * segundos".
     */
    public static String full(long totalSeconds) {
        long safe = Math.max(0, totalSeconds);
        long days = safe / 86400;
        long hours = (safe % 86400) / 3600;
        long minutes = (safe % 3600) / 60;
        long seconds = safe % 60;

        List<String> parts = new ArrayList<>();
        if (days > 0) parts.add(days + " " + plural(days, "dia", "dias"));
        if (hours > 0) parts.add(hours + " " + plural(hours, "hora", "horas"));
        if (minutes > 0) parts.add(minutes + " " + plural(minutes, "minuto", "minutos"));
        if (seconds > 0 || parts.isEmpty()) parts.add(seconds + " " + plural(seconds, "segundo", "segundos"));
        return String.join(", ", parts);
    }

    /**
     * Only exactly 1 is singular, so 0 takes the plural word.
     */
    private static String plural(long value, String singular, String plural) {
        return value == 1 ? singular : plural;
    }
}
