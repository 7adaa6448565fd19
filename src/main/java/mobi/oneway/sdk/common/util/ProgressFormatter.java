package mobi.oneway.sdk.common.util;

public class ProgressFormatter {

    /**
     * Downloaded of total with its percentage, e.g. "512B/1.00KB (50%)".
     */
    public static String format(int total, int downloaded) {
        int percent = total > 0 ? (int) (downloaded * 100L / total) : 0;
        return StringUtils.formatSize(downloaded) + "/" + StringUtils.formatSize(total) + " (" + percent + "%)";
    }
}
