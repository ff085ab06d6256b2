/*
 * Turns maps, sizes, rates and second counts into short display strings. Sizes and rates share one
 * scaling routine, which divides by the step until the value is below one step or the units run
 * out.
 */
package solrafen.frameworks.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Formats values for printing.
 */
public final class PrintUtils {
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private static final String[] RATE_UNITS = {"bps", "Kbps", "Mbps", "Gbps", "Tbps"};

    /**
     * @return the entries sorted by key, as "key=value" joined with ", "
     */
    public static String stringFromHashMap(final Map<String, String> map) {
        final StringBuilder sb = new StringBuilder();
        // A TreeMap copy sorts the entries by key and leaves the caller's map as it is; an empty
        // map gives an empty result.
        for (final Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
            sb.append(sb.length() > 0 ? ", " : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * @return bytes in 1024 steps, e.g. 1536 gives "1.5 KB"
     */
    public static String stringFromSize(final long bytes) {
        return scaled(bytes, 1024, SIZE_UNITS);
    }

    /**
     * @return bits per second in 1000 steps, e.g. 4000000 gives "4.0 Mbps"
     */
    public static String stringFromRate(final long bitsPerSecond) {
        return scaled(bitsPerSecond, 1000, RATE_UNITS);
    }

    private static String scaled(final long value, final int step, final String[] units) {
        double scaled = value;
        int unit = 0;
        // Math.abs lets negative values scale too, e.g. -2048 gives "-2.0 KB". The unit bound
        // stops at the largest unit, so 2048 TB stays "2048.0 TB".
        while (Math.abs(scaled) >= step && unit < units.length - 1) {
            scaled /= step;
            unit++;
        }
        // Values below one step keep their exact integer, e.g. 999 gives "999 B". Scaled values
        // get one decimal, with the default locale's decimal mark.
        return unit == 0 ? value + " " + units[0] : String.format("%.1f %s", scaled, units[unit]);
    }

    /**
     * @return the period as "h:mm:ss", e.g. 3725 gives "1:02:05"
     */
    public static String timePeriodStringFromSeconds(final long seconds) {
        // Hours are not wrapped at 24, e.g. 90000 gives "25:00:00".
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private PrintUtils() {
    }
}
