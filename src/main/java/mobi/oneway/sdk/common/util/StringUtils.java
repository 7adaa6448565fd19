package mobi.oneway.sdk.common.util;

import java.util.Locale;

public class StringUtils {

    /**
     * A byte count as B, KB, MB or GB, e.g. 1536 gives "1.50KB".
     */
    public static String formatSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + units[0] : String.format(Locale.US, "%.2f%s", size, units[unit]);
    }

    /**
     * Whether the value equals one of the candidates, ignoring case; false for null.
     */
    public static boolean matchesAny(String value, String[] candidates) {
        if (value == null || candidates == null) {
            return false;
        }
        for (String candidate : candidates) {
            if (value.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }
}
