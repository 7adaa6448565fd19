/*
 * Describes one download requested by an ad and is built with chained setters. Only the request
 * fields pass through toJson and fromJson. state, keepData and the notification builder live only
 * in memory and come back as INIT, false and null after a restore. fromJson requires url and
 * fileName and treats the other fields as optional.
 */
package mobi.oneway.sdk.utils.download;

import org.json.JSONException;
import org.json.JSONObject;

import mobi.oneway.sdk.common.model.DownloadState;
import mobi.oneway.sdk.common.notification.NotificationBuilder;
import mobi.oneway.sdk.common.util.Logger;

/**
 * One notification download: what the ad asked for, kept as JSON across restarts, with its state
 * and notification.
 */
public class DownloadTask {

    private String url;
    private String title;
    private int threads;
    private String fileName;
    private String sessionId;
    private String campaignId;
    /**
     * Read when the job is canceled: true keeps the partial data and shows the task as paused,
     * false deletes the temp files.
     */
    private boolean keepData;
    private DownloadState state = DownloadState.INIT;
    private NotificationBuilder notificationBuilder;

    public DownloadTask setUrl(String url) {
        this.url = url;
        return this;
    }

    public DownloadTask setTitle(String title) {
        this.title = title;
        return this;
    }

    public DownloadTask setThreads(int threads) {
        this.threads = threads;
        return this;
    }

    public DownloadTask setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public DownloadTask setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public DownloadTask setCampaignId(String campaignId) {
        this.campaignId = campaignId;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The threads the ad asked for, as the download's connection count.
     */
    public int getConnectionCount() {
        return threads;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public boolean isKeepData() {
        return keepData;
    }

    public void setKeepData(boolean keepData) {
        this.keepData = keepData;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public NotificationBuilder getNotificationBuilder() {
        return notificationBuilder;
    }

    public void setNotificationBuilder(NotificationBuilder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    public String toJson() {
        try {
            // JSONObject.put drops a null value, so a null title, sessionId or campaignId is left
            // out of the JSON and fromJson reads it back as null.
            return new JSONObject().put("url", url).put("title", title).put("threads", threads).put("fileName", fileName)
                    .put("sessionId", sessionId).put("campaignId", campaignId).toString();
        } catch (JSONException e) {
            // put fails only for a non-finite number or a null name, and neither occurs here.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null for text that is not a task's JSON.
     */
    public static DownloadTask fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // url and fileName are read with getString, so text missing either one is not a task.
            // A missing threads becomes 0 and missing strings become null, so
            // {"url":"u","fileName":"f"} gives a task with zero threads.
            return new DownloadTask().setUrl(o.getString("url")).setTitle(o.optString("title", null))
                    .setThreads(o.optInt("threads")).setFileName(o.getString("fileName"))
                    .setSessionId(o.optString("sessionId", null)).setCampaignId(o.optString("campaignId", null));
        } catch (JSONException e) {
            Logger.debug("Not a download task: " + json, e);
            return null;
        }
    }
}
