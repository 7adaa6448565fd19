/*
 * Robolectric checks of small SDK utilities through their public entry points: paired Kit calls
 * that must round-trip text, Kit.em whose output must change with either argument, the version
 * string and code, reading a VERSION_NUMBER assignment from a script file, and the configured
 * flag.
 */
package mobi.oneway.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mobi.oneway.sdk.port.Kit;
import mobi.oneway.sdk.utils.SdkVersion;
import mobi.oneway.sdk.utils.VersionParser;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void encryptedTextComesBackOnlyWithTheSameIds() {
        String sealed = Kit.ea("ad payload", "publish-1", "token-1");
        assertNotEquals("ad payload", sealed);
        assertEquals("ad payload", Kit.da(sealed, "publish-1", "token-1"));
        // A different second id must give the literal string error, not an exception or the plain
        // text.
        assertEquals("error", Kit.da(sealed, "publish-1", "token-2"));
    }

    @Test
    public void encodedTextComesBack() {
        String text = "hello world 你好 ü";
        assertEquals(text, Kit.db(Kit.eb(text)));
    }

    @Test
    public void digestDependsOnInputAndSalt() {
        assertEquals(Kit.em("a", "salt"), Kit.em("a", "salt"));
        assertNotEquals(Kit.em("a", "salt"), Kit.em("a", "pepper"));
        assertNotEquals(Kit.em("a", "salt"), Kit.em("b", "salt"));
    }

    @Test
    public void versionIs253() {
        assertEquals("2.5.3", OnewaySdk.getVersion());
        assertEquals(253, SdkVersion.getVersionCode());
    }

    @Test
    public void mraidVersionIsReadFromAFile() throws Exception {
        File file = File.createTempFile("mraid", ".js");
        // Other assignments surround VERSION_NUMBER=3, so only that value may be picked up.
        Files.write(file.toPath(), "var x;t.VERSION_NUMBER=3,y=2;".getBytes(StandardCharsets.UTF_8));
        assertEquals(3, VersionParser.parseVersion(file.getAbsolutePath()));
        // A file that does not exist yields 0.
        assertEquals(0, VersionParser.parseVersion(file.getAbsolutePath() + ".missing"));
    }

    @Test
    public void notConfiguredUntilConfigure() {
        assertFalse(OnewaySdk.isConfigured());
    }
}
