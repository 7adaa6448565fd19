/*
 * Total and downloaded byte counts of one DownloadJob. The fields are volatile, so readers on
 * other threads see the latest values written by the download and part threads. A total of 0
 * stands for an unknown length.
 */
package mobi.oneway.sdk.common.download.model;

public class DownloadProgress {

    private volatile long totalSize;
    private volatile long downloadedSize;

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }
}
