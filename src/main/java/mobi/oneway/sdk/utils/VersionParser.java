/*
 * Reads a script from the app assets or from a file path and extracts the integer assigned to
 * VERSION_NUMBER, returning 0 when it can't.
 */
package mobi.oneway.sdk.utils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.oneway.sdk.common.util.FileUtils;

/**
 * @fileName: VersionParser
 */
public class VersionParser {

    public static int parseVersion(String mraidJsUrl) {
        int result = 0;

        try {
            String content = loadContent(mraidJsUrl);

            // The dot after t matches any character and matching ignores case; for
            // "t.VERSION_NUMBER=3," group 1 is "3", while a non-numeric capture throws, is caught,
            // and leaves 0.
            Pattern pattern = Pattern.compile("t.VERSION_NUMBER=(.*?),", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(content);

            if(matcher.find()) {
                result = Integer.parseInt(matcher.group(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String loadContent(String mraidJsUrl) throws IOException {
        String result;

        if(mraidJsUrl.contains("android_asset")){
            String[] parts = mraidJsUrl.split("/");
            result = FileUtils.readAsset(parts[parts.length-1]);
        } else {
            result = FileUtils.readFile(mraidJsUrl);
        }

        return result;
    }
}
