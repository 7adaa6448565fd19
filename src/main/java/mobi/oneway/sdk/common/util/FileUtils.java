package mobi.oneway.sdk.common.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.oneway.sdk.common.SdkContextHolder;

public class FileUtils {

    /**
     * Suffix of the parts that a download writes beside its file until it is whole.
     */
    public static final String TEMP_SUFFIX = ".tmp";

    /**
     * A folder under the app's files; null when it is absent and not created.
     */
    public static File getDir(Context context, String name, boolean create) {
        File dir = new File(context.getFilesDir(), name);
        if (create && !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.isDirectory() ? dir : null;
    }

    /**
     * The app's download folder on external storage; null when there is none.
     */
    public static File getDownloadDir(Context context) {
        if (context == null) {
            return null;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir != null && dir.isDirectory() ? dir : null;
    }

    public static String readFile(String path) throws IOException {
        return readStream(new FileInputStream(path));
    }

    public static String readAsset(String name) throws IOException {
        return readStream(SdkContextHolder.getContext().getAssets().open(name));
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString(SdkContextHolder.CHARSET_NAME);
    }

    /**
     * Copies the whole stream into out, then closes the stream (not out).
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
    }

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    /**
     * Deletes the download parts of the file (its name followed by TEMP_SUFFIX and a part number).
     */
    public static void deleteTempFiles(File file) {
        File[] parts = file.getParentFile().listFiles();
        if (parts == null) {
            return;
        }
        for (File part : parts) {
            if (part.getName().startsWith(file.getName() + TEMP_SUFFIX)) {
                part.delete();
            }
        }
    }
}
