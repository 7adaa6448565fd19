package mobi.oneway.sdk.common.download;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mobi.oneway.sdk.common.download.model.DownloadProgress;

/**
 * The jobs that were enqueued, by url and file.
 */
public class DownloadQueue {

    public enum DownloadStatus {
        PENDING, RUNNING, COMPLETED, FAILED, CANCELED, IDLE
    }

    private static final Map<String, DownloadJob> jobs = new ConcurrentHashMap<>();

    private static String key(String url, File file) {
        return url + "\n" + file.getAbsolutePath();
    }

    static void add(DownloadJob job) {
        jobs.put(key(job.getUrl(), job.getFile()), job);
    }

    private static DownloadJob find(String url, String dir, String name) {
        return jobs.get(key(url, new File(dir, name)));
    }

    /**
     * The status of the job for that url and file; IDLE when there is none.
     */
    public static DownloadStatus getStatus(String url, String dir, String name) {
        DownloadJob job = find(url, dir, name);
        return job == null ? DownloadStatus.IDLE : job.getStatus();
    }

    public static DownloadProgress getProgress(String url, String dir, String name) {
        DownloadJob job = find(url, dir, name);
        return job == null ? null : job.getProgress();
    }
}
