/*
 * Runs the SDK's download flows end to end under Robolectric, calling the bridge through
 * SdkTestSupport against a local JDK HttpServer that serves one fixed 200,000-byte body with Range
 * support. Setting gate holds each response after its first chunk, so a test can catch a download
 * while it is RUNNING and then pause, relaunch or cancel it; tearDown releases the gate before
 * stopping the server. The server records every request method and Range header, and tests assert
 * on those lists to prove resumption and that no download starts twice. until pumps the main
 * looper between polls because notifications, toasts and events are posted there.
 */
package mobi.oneway.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mobi.oneway.sdk.common.download.DownloadQueue;
import mobi.oneway.sdk.common.util.FileUtils;
import mobi.oneway.sdk.utils.download.DownloadTask;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Seed 7 gives the same bytes every run, and the body is far larger than the 8192-byte first
     * chunk, so gated responses stop well short of the end.
     */
    private static final byte[] DATA = new byte[200_000];

    static {
        new Random(7).nextBytes(DATA);
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists because server threads append while the test thread reads and clears
     * them.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final List<String> methods = new CopyOnWriteArrayList<>();
    /**
     * While set, the server sends 8 KB of each body, then waits for it.
     */
    private volatile CountDownLatch gate;
    private HttpServer server;
    private String url;
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            methods.add(exchange.getRequestMethod());
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = 0;
            int end = DATA.length - 1;
            if (range != null) {
                ranges.add(range);
                // Parses bytes=start-end; for bytes=100000- the split yields one part, so end
                // stays at 199999 and 100000 bytes are sent.
                String[] bounds = range.substring("bytes=".length()).split("-");
                start = Integer.parseInt(bounds[0]);
                end = bounds.length > 1 ? Integer.parseInt(bounds[1]) : end;
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            // HEAD advertises the full length but sends no body, since a response length of -1
            // tells HttpServer there is no body.
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(DATA.length));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            int length = end - start + 1;
            exchange.sendResponseHeaders(range == null ? 200 : 206, length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The gate is read once, so replacing it later in a test does not change a
                // response already being written.
                CountDownLatch wait = gate;
                // With a gate, a 100000-byte range sends 8192 bytes and then blocks; without one
                // the whole range goes out in this first write.
                int first = wait == null ? length : Math.min(8192, length);
                out.write(DATA, start, first);
                out.flush();
                if (wait != null) {
                    // After 20 seconds the rest is sent even if the gate was never released.
                    wait.await(20, TimeUnit.SECONDS);
                }
                out.write(DATA, start + first, length - first);
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
        sdk = new SdkTestSupport();
    }

    @After
    public void tearDown() {
        // Releasing the gate lets handler threads still blocked in await finish before the server
        // stops.
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
    }

    private JSONObject params(String fileName, int dm, boolean confirm) throws Exception {
        // Launch arguments asking for two threads; tests override threads or add fields with put
        // on the result.
        return new JSONObject().put("apkUrl", url).put("apkFileName", fileName).put("dm", dm).put("isNeedConfirm", confirm)
                .put("sessionId", "s1").put("campaignId", "c1").put("threads", 2);
    }

    private File file(String name) {
        return new File(FileUtils.getDownloadDir(app), name);
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 polls with a 10 ms sleep each, so a condition gets at least 15 seconds before
        // the test fails.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Text of the first posted notification, or null while none exists.
        return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private boolean running(String name) {
        // Needs at least one downloaded byte as well as RUNNING status, so under a gate the first
        // chunk has arrived and the rest is being held.
        return DownloadQueue.getStatus(url, file(name).getParent(), name) == DownloadQueue.DownloadStatus.RUNNING
                && DownloadQueue.getProgress(url, file(name).getParent(), name).getDownloadedSize() > 0;
    }

    @Test
    public void confirmedQueueDownloadArrivesWhole() throws Exception {
        gate = new CountDownLatch(1);
        // With confirmation asked, the launch still reports true at once; the download begins only
        // after the dialog's positive button is clicked.
        assertTrue(sdk.call("Intent", "launchDownloader", params("game.apk", 1, true)).getJSONArray("params").getBoolean(0));
        sdk.awaitEvent("\"DOWNLOAD_CONFIRM_SHOWN\"");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(sdk.awaitEvent("\"DOWNLOAD_APK_START\"").endsWith("[\"s1\",\"c1\"])"));

        until(() -> running("game.apk"));
        // A second launch for the same running file is expected to show the in-progress toast
        // instead of starting again.
        sdk.call("Intent", "launchDownloader", params("game.apk", 1, false));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载中..."));

        gate.countDown();
        assertTrue(sdk.awaitEvent("\"DOWNLOAD_APK_FINISH\"").endsWith("[\"s1\",\"c1\"])"));
        // Byte-for-byte equality shows the two ranged parts were joined in order.
        assertArrayEquals(DATA, Files.readAllBytes(file("game.apk").toPath()));
        until(() -> "下载完成".equals(notificationText()));
    }

    @Test
    public void notificationPausesResumesAndCancels() throws Exception {
        gate = new CountDownLatch(1);
        // One thread keeps pause and resume to a single request stream.
        sdk.call("Intent", "launchDownloader", params("game.apk", 1, false).put("threads", 1));
        until(() -> running("game.apk"));
        assertTrue(shadowOf(notification().contentIntent).isImmutable());
        // Tapping the notification body while the response is held should pause; releasing the
        // gate afterwards lets the blocked server thread end.
        notification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        until(() -> notificationText() != null && notificationText().endsWith("已暂停"));
        assertFalse(file("game.apk").exists());

        // No gate now, so the resumed request streams its whole range at once.
        gate = null;
        notification().contentIntent.send();
        sdk.awaitEvent("\"DOWNLOAD_APK_FINISH\"");
        assertArrayEquals(DATA, Files.readAllBytes(file("game.apk").toPath()));
        // A Range not starting at 0 proves the resumed request continued from the bytes already
        // saved.
        assertTrue(ranges.toString(), ranges.stream().anyMatch(r -> !r.startsWith("bytes=0-")));

        gate = new CountDownLatch(1);
        // A different url keeps this download apart from game.apk in the url-based checks below.
        url = url + "?other";
        sdk.call("Intent", "launchDownloader", params("other.apk", 1, false).put("downloadTitle", "other"));
        until(() -> running("other.apk"));
        for (Notification each : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (String.valueOf(each.extras.getCharSequence(Notification.EXTRA_TITLE)).contains("other")) {
                // The first action of the other download's notification is sent; the test then
                // expects CANCELED status, one remaining notification and no file starting with
                // other.apk.
                each.actions[0].actionIntent.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        until(() -> DownloadQueue.getStatus(url, file("other.apk").getParent(), "other.apk") == DownloadQueue.DownloadStatus.CANCELED
                && shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1);
        assertEquals(0, file("other.apk").getParentFile().listFiles((dir, name) -> name.startsWith("other.apk")).length);
    }

    @Test
    public void persistedTaskRestartsAfterInit() throws Exception {
        // Seeds the preference store with a DownloadTask saved under its url, as if left from an
        // earlier run, so initComplete has a task to restart with ids s9 and c9.
        app.getSharedPreferences("oneway_downloader", Context.MODE_PRIVATE).edit().putString(url,
                new DownloadTask().setUrl(url).setFileName("game.apk").setSessionId("s9").setCampaignId("c9").toJson()).commit();
        sdk.call("Kit", "initComplete");
        assertTrue(sdk.awaitEvent("\"DOWNLOAD_APK_FINISH\"").endsWith("[\"s9\",\"c9\"])"));
        assertArrayEquals(DATA, Files.readAllBytes(file("game.apk").toPath()));
        // The stored entry is expected to be removed once that download finishes.
        until(() -> app.getSharedPreferences("oneway_downloader", Context.MODE_PRIVATE).getAll().isEmpty());

        // a persisted task whose download is under way is not started again
        gate = new CountDownLatch(1);
        // Cleared so only the next download's requests are counted.
        methods.clear();
        sdk.call("Intent", "launchDownloader", params("next.apk", 1, false));
        until(() -> running("next.apk"));
        sdk.call("Kit", "initComplete");
        gate.countDown();
        sdk.awaitEvent("\"DOWNLOAD_APK_FINISH\"");
        assertArrayEquals(DATA, Files.readAllBytes(file("next.apk").toPath()));
        // One HEAD and one GET per thread; had initComplete started the running task again, more
        // requests would appear.
        assertEquals(List.of("HEAD", "GET", "GET"), methods);
        assertFalse(sdk.events.toString().contains("DOWNLOAD_APK_ERROR"));
    }

    @Test
    public void systemDownloadManagerPath() throws Exception {
        // Passing 0 for dm, the test expects the file to be handed to the system DownloadManager
        // instead of fetched from the local server.
        sdk.call("Intent", "launchDownloader", params("system.apk", 0, false));
        sdk.awaitEvent("\"DOWNLOAD_APK_START\"");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals(file("system.apk").getAbsolutePath(), shadowOf(request).getDestination().getPath());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // After the shadow request is marked successful, a completion broadcast for id 0, the same
        // index used to fetch that request, should produce the finish event.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertTrue(sdk.awaitEvent("\"DOWNLOAD_APK_FINISH\"").endsWith("[\"s1\",\"c1\"])"));
    }
}
