/*
 * Converts compact duration text such as "1d2h30m" into a total number of seconds, returning -1
 * for any rejected input. parseToSeconds normalizes the text, checks that the whole string is a
 * sequence of number-unit tokens, then walks each token, enforcing unit order and summing with
 * overflow checks. isValid just tests that result for being non-negative.
 */
package br.com.bravotia.p_tempo.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeParser {

    private static final Pattern TOKEN = Pattern.compile("(\\d+)([smhd])", Pattern.CASE_INSENSITIVE);
    private static final Pattern FULL_EXPRESSION = Pattern.compile("^(?:\\d+[smhd])+$", Pattern.CASE_INSENSITIVE);

    private TimeParser() {
    }

    public static long parseToSeconds(final String input) {
        if (input == null) {
            return -1L;
        }

        // Stripping all whitespace makes "1h 30m" parse the same as "1h30m".
        final String normalized = input.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        // A bare "0" is the only unitless input accepted.
        if (normalized.equals("0")) {
            return 0L;
        }

        if (normalized.isBlank() || !FULL_EXPRESSION.matcher(normalized).matches()) {
            return -1L;
        }

        long total = 0L;
        // Starting above every rank lets the first token pass the order check whatever its unit.
        int previousRank = Integer.MAX_VALUE;
        final boolean[] seenUnits = new boolean[4];
        final Matcher matcher = TOKEN.matcher(normalized);
        while (matcher.find()) {
            final long amount;
            try {
                // Digit runs too long for a long throw here and reject the whole input.
                amount = Long.parseLong(matcher.group(1));
            } catch (final NumberFormatException exception) {
                return -1L;
            }

            final String unit = matcher.group(2).toLowerCase(Locale.ROOT);
            // Rank grows with unit size, so "30m1h" fails because rank 3 follows rank 2.
            final int rank = switch (unit) {
                case "s" -> 1;
                case "m" -> 2;
                case "h" -> 3;
                case "d" -> 4;
                default -> 0;
            };

            // Units must appear at most once each, from largest to smallest.
            if (rank <= 0 || seenUnits[rank - 1] || rank >= previousRank) {
                return -1L;
            }
            seenUnits[rank - 1] = true;
            previousRank = rank;

            final long multiplier = switch (unit) {
                case "s" -> 1L;
                case "m" -> 60L;
                case "h" -> 3_600L;
                case "d" -> 86_400L;
                default -> 0L;
            };

            try {
                // For example, "1h30m" sums 3600 and 1800 into 5400.
                total = Math.addExact(total, Math.multiplyExact(amount, multiplier));
            } catch (final ArithmeticException exception) {
                return -1L;
            }
        }

        return total;
    }

    public static boolean isValid(final String input) {
        return parseToSeconds(input) >= 0;
    }
}
