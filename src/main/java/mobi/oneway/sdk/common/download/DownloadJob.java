/*
 * Downloads one URL to one file on a background task and reports states to a Listener. enqueue
 * registers the job in DownloadQueue and runs download. download may skip a file that
 * StatusChecker knows to be whole; otherwise it probes with HEAD, splits the body into byte ranges
 * fetched by one thread each into temporary part files, and joins these into the target. Progress
 * and status are shared across threads through volatile fields and the synchronized
 * updateProgress. A finished file is recorded with StatusChecker, so later passIfCompleted runs
 * can reuse it.
 */
package mobi.oneway.sdk.common.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.oneway.sdk.common.download.model.DownloadProgress;
import mobi.oneway.sdk.common.model.DownloadState;
import mobi.oneway.sdk.common.util.FileUtils;
import mobi.oneway.sdk.common.util.TaskRunner;

/**
 * Downloads a URL to a file off the main thread: into parts beside the file (its name, ".tmp" and
 * the part number), each resumed from its length with a Range request, joined into the file when
 * whole. More than one part only when the server gives the length and accepts ranges.
 */
public class DownloadJob {

    /**
     * Calls come from the task thread and, for PROGRESS, from the part threads.
     */
    public interface Listener {
        /**
         * STARTED, PROGRESS (at most every callback interval), then COMPLETED, ERROR or CANCELED.
         */
        void onUpdate(DownloadJob job, DownloadState state);
    }

    /**
     * Shared across all jobs, so each job built in this process gets a distinct id starting at 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final int id = nextId.getAndIncrement();
    private final String url;
    private final File file;
    /**
     * Minimum milliseconds between PROGRESS calls from one part thread. Each part keeps its own
     * timer, so with several parts the calls may come more often.
     */
    private int callbackInterval = 1000;
    /**
     * When set, an existing file that StatusChecker accepts as whole is kept and no request is
     * made.
     */
    private boolean passIfCompleted;
    private Map<String, List<String>> headers = Collections.emptyMap();
    /**
     * Upper bound on the number of parts; the actual count also depends on the HEAD response.
     */
    private int connectionCount = 1;
    private Object tag;
    private final DownloadProgress progress = new DownloadProgress();
    /**
     * Read through DownloadQueue.getStatus from other threads, hence volatile.
     */
    private volatile DownloadQueue.DownloadStatus status = DownloadQueue.DownloadStatus.IDLE;
    private volatile boolean canceled;
    /**
     * Set by a failing part so that the other parts stop at their next read.
     */
    private volatile boolean stopParts;
    private Throwable error;

    private DownloadJob(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public static class Builder {
        private final DownloadJob job;

        public Builder(String url, File file) {
            job = new DownloadJob(url, file);
        }

        public Builder setCallbackInterval(int callbackInterval) {
            job.callbackInterval = callbackInterval;
            return this;
        }

        public Builder setPassIfCompleted(boolean passIfCompleted) {
            job.passIfCompleted = passIfCompleted;
            return this;
        }

        public Builder setHeaders(Map<String, List<String>> headers) {
            job.headers = headers;
            return this;
        }

        public Builder setConnectionCount(int connectionCount) {
            job.connectionCount = connectionCount;
            return this;
        }

        public DownloadJob build() {
            return job;
        }
    }

    public void enqueue(final Listener listener) {
        // Resets an earlier cancel so the job can be enqueued again; the put in DownloadQueue
        // replaces any job with the same url and file.
        canceled = false;
        status = DownloadQueue.DownloadStatus.PENDING;
        DownloadQueue.add(this);
        TaskRunner.runInBackground(new Runnable() {
            @Override
            public void run() {
                status = DownloadQueue.DownloadStatus.RUNNING;
                try {
                    download(listener);
                    // download returns instead of throwing when a cancel is seen after the parts
                    // end, so the flag is checked again here to report CANCELED instead of
                    // COMPLETED.
                    if (canceled) {
                        throw new InterruptedException("canceled");
                    }
                    StatusChecker.recordComplete(url, file);
                    status = DownloadQueue.DownloadStatus.COMPLETED;
                    listener.onUpdate(DownloadJob.this, DownloadState.COMPLETED);
                } catch (InterruptedException e) {
                    status = DownloadQueue.DownloadStatus.CANCELED;
                    listener.onUpdate(DownloadJob.this, DownloadState.CANCELED);
                } catch (Exception e) {
                    error = e;
                    // A request that fails because of a cancel is still reported as CANCELED,
                    // though the exception is kept in error.
                    status = canceled ? DownloadQueue.DownloadStatus.CANCELED : DownloadQueue.DownloadStatus.FAILED;
                    listener.onUpdate(DownloadJob.this, canceled ? DownloadState.CANCELED : DownloadState.ERROR);
                }
            }
        });
    }

    public void cancel() {
        canceled = true;
    }

    private void download(final Listener listener) throws Exception {
        // StatusChecker compares the stored length and url with the file, so a file left by a
        // broken or different download is fetched again.
        if (passIfCompleted && file.exists() && !StatusChecker.isErrorFile(url, file.getParent(), file.getName())) {
            progress.setTotalSize(file.length());
            progress.setDownloadedSize(file.length());
            return;
        }
        HttpURLConnection probe = open("HEAD", null);
        // getContentLengthLong returns -1 when the server sends no length.
        long length = probe.getContentLengthLong();
        boolean ranges = "bytes".equalsIgnoreCase(probe.getHeaderField("Accept-Ranges"));
        probe.disconnect();

        // Example: length 10, ranges accepted and connectionCount 3 give 3 parts; a length of 2
        // caps the count at 2, so no part is empty; an unknown length or no range support gives 1.
        final int parts = length > 0 && ranges ? (int) Math.max(1, Math.min(connectionCount, length)) : 1;
        final List<File> partFiles = new ArrayList<File>();
        final long[] done = new long[parts];
        stopParts = false;
        // An unknown length is reported as a total of 0.
        progress.setTotalSize(Math.max(length, 0));
        listener.onUpdate(this, DownloadState.STARTED);

        List<Thread> threads = new ArrayList<Thread>();
        final Exception[] failure = new Exception[1];
        for (int i = 0; i < parts; i++) {
            final File part = new File(file.getParentFile(), file.getName() + FileUtils.TEMP_SUFFIX + i);
            partFiles.add(part);
            // Example: length 10 in 3 parts gives the ranges 0-2, 3-5 and 6-9; the last part takes
            // the remainder of the division.
            final long start = length / parts * i;
            final long end = i == parts - 1 ? length - 1 : length / parts * (i + 1) - 1;
            final int index = i;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Without range support, start -1 makes the part fetch the whole body from
                        // scratch, and end is ignored.
                        downloadPart(part, ranges ? start : -1, end, done, index, listener);
                    } catch (Exception e) {
                        // An InterruptedException here comes from a cancel or from another part's
                        // failure, so it is not kept; a later failing part overwrites an earlier
                        // stored error.
                        if (!(e instanceof InterruptedException)) {
                            failure[0] = e;
                        }
                        stopParts = true;
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        // Every part must end before the outcome is judged, so failures and cancels are acted on
        // only after all threads return.
        for (Thread thread : threads) {
            thread.join();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        if (canceled) {
            return;
        }
        // Parts are joined only when none failed and no cancel was seen.
        join(partFiles);
        progress.setTotalSize(file.length());
        progress.setDownloadedSize(file.length());
    }

    /**
     * One part; start -1 means the whole body without ranges, from scratch.
     */
    private void downloadPart(File part, long start, long end, long[] done, int index, Listener listener) throws Exception {
        // An existing part file is the resume point: its length is how much of this range is
        // already on disk. Whole-body parts restart at 0.
        long have = start < 0 ? 0 : part.length();
        done[index] = have;
        // Example: range 3-5 with 3 bytes already stored gives 3 + 3 > 5, so the part is complete
        // and no request is made.
        if (start >= 0 && start + have > end) {
            return;
        }
        // Example: range 3-5 with 1 byte stored asks for bytes=4-5.
        HttpURLConnection connection = open("GET", start < 0 ? null : "bytes=" + (start + have) + "-" + end);
        long lastCallback = 0;
        InputStream in = connection.getInputStream();
        // Appends when ranged, so resumed bytes follow those already on disk; otherwise the file
        // is truncated.
        OutputStream out = new FileOutputStream(part, start >= 0);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked only after each read returns, so a stalled read is bounded by the 30 s
                // read timeout, not by the cancel.
                if (canceled || stopParts) {
                    throw new InterruptedException("canceled");
                }
                out.write(buffer, 0, count);
                done[index] += count;
                long now = System.currentTimeMillis();
                if (now - lastCallback >= callbackInterval) {
                    lastCallback = now;
                    updateProgress(done, listener);
                }
            }
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
        // Final update after the loop, so the last bytes are counted regardless of the interval.
        updateProgress(done, listener);
    }

    /**
     * Synchronized so that the parts sum and report one at a time; each part writes only its own
     * slot of done.
     */
    private synchronized void updateProgress(long[] done, Listener listener) {
        long sum = 0;
        for (long each : done) {
            sum += each;
        }
        progress.setDownloadedSize(sum);
        listener.onUpdate(this, DownloadState.PROGRESS);
    }

    /**
     * Each request carries the job's headers, one property per value, plus the Range header when
     * one is given; a status of 400 or above becomes an IOException after disconnecting.
     */
    private HttpURLConnection open(String method, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                connection.addRequestProperty(header.getKey(), value);
            }
        }
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        // getResponseCode sends the request, so the returned connection has already been answered.
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    private void join(List<File> partFiles) throws IOException {
        // A single part is moved into place by rename; if the rename fails, the part is copied
        // instead.
        if (partFiles.size() == 1) {
            file.delete();
            if (partFiles.get(0).renameTo(file)) {
                return;
            }
        }
        OutputStream out = new FileOutputStream(file);
        try {
            for (File part : partFiles) {
                FileUtils.copy(new FileInputStream(part), out);
            }
        } finally {
            out.close();
        }
        // Reached only after copying; a renamed single part has already returned above.
        FileUtils.deleteTempFiles(file);
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return file.getName();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public DownloadProgress getProgress() {
        return progress;
    }

    public DownloadQueue.DownloadStatus getStatus() {
        return status;
    }

    public Throwable getError() {
        return error;
    }
}
