/*
 * Controls one shared VideoPlayerView through static API methods and reads video metadata from a
 * URL. The view is supplied from outside through setVideoPlayerView, and each method that uses it
 * checks it for null. prepare, play, pause, seekTo, stop and setProgressEventInterval queue their
 * work on TaskRunner. Their result is decided immediately from whether a view exists at call time,
 * so success means only that a view was present. The getters, setVolume and setInfoListenerEnabled
 * act on the calling thread. The static state field is read and written through getState and
 * setState, starting at 0x0.
 */
package mobi.oneway.sdk.port;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import mobi.oneway.sdk.common.types.ActionType;
import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.common.types.PlayerError;
import mobi.oneway.sdk.common.types.PlayerInfo;
import mobi.oneway.sdk.common.result.ApiResult;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.common.util.TaskRunner;
import mobi.oneway.sdk.views.VideoPlayerView;

public class Player {

    /**
     * Values meant for the state field: 0x1 and 0x2 are distinct bits, and the field starts at 0x0
     * until one is set.
     */
    public static final int statePlaying = 0x1;
    public static final int stateComplete = 0x2;

    /**
     * Shared by all methods and null until setVideoPlayerView is called; while it is null, every
     * method that uses the view answers PlayerError.VIDEOVIEW_NULL.
     */
    private static VideoPlayerView videoPlayerView;
    private static int state = 0x0;

    @ApiMethod
    public static ApiResult getCurrentPosition() {
        if (null != getVideoPlayerView()) {
            // The position is read twice, once for the log and once for the result, so the two
            // values can differ while the video plays.
            Logger.log("Player.getCurrentPosition position: " + getVideoPlayerView().getCurrentPosition());
            return ApiResult.success(getVideoPlayerView().getCurrentPosition());
        }
        Logger.warning("getCurrentPosition position:getVideoPlayerView() != null");
        return ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }

    @ApiMethod
    public static ApiResult getProgressEventInterval() {

        if (null != getVideoPlayerView()) {
            return ApiResult.success(getVideoPlayerView().getProgressEventInterval());
        }

        return ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }

    public static int getState() {
        return state;
    }

    @ApiMethod
    public static ApiResult getVideoInfo(String url) {
        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(url);
            // extractMetadata returns strings; a missing entry gives null, which makes
            // Integer.parseInt throw, and the catch below turns that into an error result.
            int width = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // The result carries width, height and rotation in that order, e.g. a 1920x1080 clip
            // with no rotation gives 1920, 1080, 0.
            return ApiResult.success(width, height, rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, including a failing setDataSource, is reported with the same
        // VIDEOVIEW_NULL code used when the view is missing.
        return ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }

    @ApiMethod
    public static ApiResult getVideoInfoByKey(String url, int key) {
        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(url);
            // key is passed straight to extractMetadata, and its raw string is returned as is; it
            // can be null when the source lacks that entry.
            return ApiResult.success(metadataRetriever.extractMetadata(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }

    public static VideoPlayerView getVideoPlayerView() {
        return videoPlayerView;
    }

    @ApiMethod
    public static ApiResult getVolume() {
        if (null != getVideoPlayerView()) {
            return ApiResult.success(getVideoPlayerView().getVolume());
        }

        return ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }

    @ApiMethod
    public static ApiResult pause() {
        Logger.log("pause");
        // The pause runs later and checks the view again there, since the view may be replaced or
        // cleared between queueing and running.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (null != getVideoPlayerView()) {
                    getVideoPlayerView().pause();
                }
            }
        });
        // The result reflects the view at call time only; success does not confirm that the pause
        // took effect.
        return null != getVideoPlayerView() ? ApiResult.success() : ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }

    @ApiMethod
    public static ApiResult play() {
        Logger.log("play");
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (null != getVideoPlayerView()) {
                    // Alpha is set to fully opaque before playing, so a view hidden with alpha 0
                    // becomes visible when playback starts.
                    getVideoPlayerView().setAlpha(1);
                    getVideoPlayerView().play();
                }
            }
        });
        return null != getVideoPlayerView() ? ApiResult.success() : ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }

    @ApiMethod
    public static ApiResult prepare(final String url, final Double volume) {
        Logger.log("video prepare, url: " + url);
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                        if (null != getVideoPlayerView()) {
                            // volume is unboxed inside the task, so a null volume throws on the
                            // TaskRunner side rather than in this method.
                            getVideoPlayerView().load(url, volume.floatValue());
                        }
            }
        });
        // On success the URL is echoed back in the result.
        return null != getVideoPlayerView() ? ApiResult.success(url) : ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }

    @ApiMethod
    public static ApiResult seekTo(final Integer position) {
        Logger.log("seek to time: " + position);
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (null != getVideoPlayerView()) {
                    getVideoPlayerView().seekTo(position);
                }
            }
        });
        return null != getVideoPlayerView() ? ApiResult.success() : ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }

    @ApiMethod
    public static ApiResult setInfoListenerEnabled(boolean enabled) {

        // This branch needs an API level above JELLY_BEAN (16), so 17 or later; the error result
        // reports the device level and JELLY_BEAN_MR1 (17) as the minimum.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (null != getVideoPlayerView()) {
                // Unlike the playback commands, this is applied directly on the calling thread.
                getVideoPlayerView().setInfoListenerEnabled(enabled);
                return ApiResult.success(ActionType.PLAYER, PlayerInfo.INFO, enabled);
            }

            return ApiResult.error(PlayerError.VIDEOVIEW_NULL);
        } else {
            return ApiResult.error(PlayerError.API_LEVEL_ERROR,Build.VERSION.SDK_INT,Build.VERSION_CODES.JELLY_BEAN_MR1,enabled );
        }

    }

    @ApiMethod
    public static ApiResult setProgressEventInterval(final Integer milliseconds) {

        // The interval is applied later, so getProgressEventInterval called right after this may
        // still return the old value.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (null != getVideoPlayerView()) {
                    getVideoPlayerView().setProgressEventInterval(milliseconds);
                }
            }
        });
        return null != getVideoPlayerView() ? ApiResult.success() : ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }

    public static void setState(int state) {
        Player.state = state;
    }

    /**
     * Must be set before the control methods can succeed; passing null makes all of them return
     * VIDEOVIEW_NULL again.
     */
    public static void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        Player.videoPlayerView = videoPlayerView;
    }

    @ApiMethod
    public static ApiResult setVolume(final Double volume) {
        Logger.log("setVolume: " + volume);
        if (null != getVideoPlayerView()) {
            // The volume is set directly on the calling thread, not through TaskRunner; a null
            // volume throws on unboxing.
            getVideoPlayerView().setVolume(volume.floatValue());
            return ApiResult.success(volume);
        }

        return ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }

    @ApiMethod
    public static ApiResult stop() {
        Logger.log("stop");
        // Queued like pause: the view is checked again when the task runs, and the return value
        // depends only on the view at call time.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (null != getVideoPlayerView()) {
                    getVideoPlayerView().stop();
                }
            }
        });
        return null != getVideoPlayerView() ? ApiResult.success() : ApiResult.error(PlayerError.VIDEOVIEW_NULL);
    }
}
