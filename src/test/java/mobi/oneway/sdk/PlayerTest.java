/*
 * Drives the Player port through the bridge against the VideoPlayerView of an opened ad screen,
 * acting for the device decoder through the ShadowVideoView callbacks. The first test walks
 * through prepare, play, seek and completion and checks both the events sent to the web layer and
 * Player's state. The second checks video metadata reading, and that calls answer VIDEOVIEW_NULL
 * once the view is cleared.
 */
package mobi.oneway.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.media.MediaPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import mobi.oneway.sdk.port.Player;
import mobi.oneway.sdk.views.VideoPlayerView;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String VIDEO = "file:///sdcard/ad.mp4";

    private final SdkTestSupport sdk = new SdkTestSupport();

    @Test
    public void preparePlayAndComplete() throws Exception {
        // The views list holds videoplayer, and the next line takes the VideoPlayerView that
        // Player then has.
        sdk.openAdScreen("[\"videoplayer\"]", null);
        VideoPlayerView view = Player.getVideoPlayerView();

        // 0.5 is the volume, which getVolume reads back after play.
        assertEquals("ok", sdk.call("Player", "prepare", VIDEO, 0.5).getString("status"));
        shadowOf(Looper.getMainLooper()).idle();
        // The device's part: the decoder has the video ready, and later plays it to the end.
        ShadowVideoView device = shadowOf(view);
        assertEquals(VIDEO, device.getVideoPath());
        // The PREPARED event below carries the quoted path and this duration, 1000.
        device.setDuration(1000);
        MediaPlayer mediaPlayer = new MediaPlayer();
        device.getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(sdk.awaitEvent("\"PREPARED\"").contains("[" + JSONObject.quote(VIDEO) + ",1000,"));

        sdk.call("Player", "play");
        // Play takes effect on the main thread, so the looper runs before the view state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.START, device.getCurrentVideoState());
        assertEquals(Player.statePlaying, Player.getState());
        assertEquals(0.5, sdk.call("Player", "getVolume").getJSONArray("params").getDouble(0), 1e-6);
        sdk.call("Player", "seekTo", 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, sdk.call("Player", "getCurrentPosition").getJSONArray("params").getInt(0));
        // After the seek to 300, a PROGRESS event ends with that position.
        assertTrue(sdk.awaitEvent("\"PROGRESS\"").endsWith(",300])"));

        device.getOnCompletionListener().onCompletion(mediaPlayer);
        sdk.awaitEvent("\"COMPLETED\"");
        assertEquals(Player.stateComplete, Player.getState());
    }

    @Test
    public void videoInfoAndCallsWithoutAView() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        assertEquals("[640,360,90]", sdk.call("Player", "getVideoInfo", VIDEO).getJSONArray("params").toString());

        // With the view cleared, each of these calls answers VIDEOVIEW_NULL instead of params.
        Player.setVideoPlayerView(null);
        for (String method : new String[]{"play", "pause", "stop", "getVolume", "getCurrentPosition"}) {
            assertEquals("VIDEOVIEW_NULL", sdk.call("Player", method).getString("error"));
        }
        assertEquals("VIDEOVIEW_NULL", sdk.call("Player", "prepare", VIDEO, 1.0).getString("error"));
    }
}
