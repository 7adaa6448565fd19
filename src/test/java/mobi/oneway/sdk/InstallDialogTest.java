/*
 * Robolectric tests of OnewaySdk.showInstallDialog. When an APK sits in the SDK's download
 * directory and the shadow package manager can parse it, the call returns true, shows a dialog
 * naming the file, and the positive button starts an ACTION_VIEW intent for the file's Uri, with
 * the listener hearing show then close. With nothing to install it returns false and the listener
 * hears nothing.
 */
package mobi.oneway.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.oneway.export.AdListener.InstallDialogListener;
import mobi.oneway.sdk.common.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class InstallDialogTest {

    private final SdkTestSupport sdk = new SdkTestSupport();
    /**
     * Listener callbacks in the order they fire.
     */
    private final List<String> heard = new ArrayList<>();
    private final InstallDialogListener listener = new InstallDialogListener() {
        public void onDialogShow() { heard.add("show"); }
        public void onDialogClose() { heard.add("close"); }
    };

    @Test
    public void downloadedApkIsOfferedForInstall() throws Exception {
        File apk = new File(FileUtils.getDownloadDir(sdk.host), "game.apk");
        // An empty file is enough, since the package details come from the shadow rather than from
        // its contents.
        assertTrue(apk.createNewFile());
        // The device's package parser: what the archive holds.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        shadowOf(sdk.host.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);

        assertTrue(OnewaySdk.showInstallDialog(sdk.host, listener));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("game.apk"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(sdk.host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals(List.of("show", "close"), heard);
    }

    @Test
    public void nothingToInstallShowsNothing() {
        assertFalse(OnewaySdk.showInstallDialog(sdk.host, listener));
        assertTrue(heard.isEmpty());
    }
}
