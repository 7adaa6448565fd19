/*
 * Wraps VideoView: load stores the URL and volume, play starts playback and a repeating progress
 * task, and the media callbacks report to the web layer through EventReporter, each event carrying
 * the URL. The MediaPlayer handed over on prepare is kept only to apply volume. load forgets it,
 * so a volume set before the next prepare is stored and applied then. Player's shared state is set
 * to playing by play and to complete on completion.
 */
package mobi.oneway.sdk.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import mobi.oneway.sdk.common.types.ActionType;
import mobi.oneway.sdk.common.types.PlayerInfo;
import mobi.oneway.sdk.port.Player;
import mobi.oneway.sdk.webview.EventReporter;

/**
 * The ad's video: Player drives it, and it reports prepared, progress, completed, error and info
 * events to the web layer.
 */
public class VideoPlayerView extends VideoView {

    private MediaPlayer mediaPlayer;
    private String url;
    private float volume = 1f;
    /**
     * Milliseconds between PROGRESS events. A new value takes effect at the next repost.
     */
    private int progressEventInterval = 500;
    private boolean infoListenerEnabled = false;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            EventReporter.report(ActionType.PLAYER, PlayerInfo.PROGRESS, url, getCurrentPosition());
            // Each run reposts itself, so the task repeats until removeCallbacks in pause, stop,
            // completion or error.
            postDelayed(this, progressEventInterval);
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                // Applies the volume given to load, which could not reach a player before prepare.
                setVolume(volume);
                EventReporter.report(ActionType.PLAYER, PlayerInfo.PREPARED, url, getDuration(), mp.getVideoWidth(), mp.getVideoHeight());
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                removeCallbacks(progressTask);
                Player.setState(Player.stateComplete);
                EventReporter.report(ActionType.PLAYER, PlayerInfo.COMPLETED, url);
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                removeCallbacks(progressTask);
                EventReporter.report(ActionType.PLAYER, PlayerInfo.ERROR, url, what, extra);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (infoListenerEnabled) {
                    EventReporter.report(ActionType.PLAYER, PlayerInfo.INFO, url, what, extra);
                }
                return false;
            }
        });
    }

    public void load(String url, float volume) {
        this.url = url;
        this.volume = volume;
        mediaPlayer = null;
        setVideoPath(url);
    }

    public void play() {
        start();
        Player.setState(Player.statePlaying);
        // Removing the task first keeps a second play from running two progress loops at once.
        removeCallbacks(progressTask);
        postDelayed(progressTask, progressEventInterval);
    }

    @Override
    public void pause() {
        super.pause();
        removeCallbacks(progressTask);
    }

    public void stop() {
        removeCallbacks(progressTask);
        stopPlayback();
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public int getProgressEventInterval() {
        return progressEventInterval;
    }

    public void setProgressEventInterval(int progressEventInterval) {
        this.progressEventInterval = progressEventInterval;
    }

    public void setInfoListenerEnabled(boolean infoListenerEnabled) {
        this.infoListenerEnabled = infoListenerEnabled;
    }
}
