package mobi.oneway.sdk.common.download;

import java.io.File;

import mobi.oneway.sdk.common.util.PreferenceStore;

/**
 * Remembers the url and length of each whole download, to tell such a file from a broken one.
 */
public class StatusChecker {

    private static final PreferenceStore completed = PreferenceStore.getInstance("oneway_download_files");

    static void recordComplete(String url, File file) {
        completed.put(file.getAbsolutePath(), file.length() + " " + url);
    }

    /**
     * True for a file there that is not a whole download of that url.
     */
    public static boolean isErrorFile(String url, String dir, String name) {
        File file = new File(dir, name);
        return file.exists() && !(file.length() + " " + url).equals(completed.get(file.getAbsolutePath()));
    }
}
