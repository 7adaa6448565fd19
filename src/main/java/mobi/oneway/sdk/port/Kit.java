/*
 * Gives the web layer, through @ApiMethod static methods, decryption, encryption, encoding, salted
 * hashing, logging and debug-mode control, a folder-bounded file read, SDK lifecycle callbacks and
 * two tuning settings. Each method delegates to a helper class, and the class holds no state of
 * its own. Failures come back as return values, the literal "error" or the exception's text,
 * rather than being thrown to the caller.
 */
package mobi.oneway.sdk.port;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import mobi.oneway.sdk.SdkBuildConfig;
import mobi.oneway.sdk.core.CoreInitializer;
import mobi.oneway.sdk.core.SdkCore;
import mobi.oneway.sdk.config.ContextProvider;
import mobi.oneway.sdk.config.SdkConfig;
import mobi.oneway.sdk.config.TimeoutConfig;
import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.common.util.CryptoUtils;
import mobi.oneway.sdk.common.util.DeviceInfo;
import mobi.oneway.sdk.common.util.HashUtils;
import mobi.oneway.sdk.common.util.EncodingUtils;
import mobi.oneway.sdk.common.util.ShakeDetector;
import mobi.oneway.sdk.common.util.FileUtils;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.utils.SdkVersion;
import mobi.oneway.sdk.webview.EventReporter;

/**
 * 提供给与WebView交互
 */
public class Kit {
    //region # decrypt

    /**
     * 对字符进行解密
     *
     * @param strEncodedContent 需要解密的字符
     * @return 解密后的字符，失败时返回"error"
     */
    @ApiMethod
    public static String da(String strEncodedContent, String publishId, String token) {
        // Any exception returns the literal "error", so a caller cannot tell it apart from content
        // that decrypts to that same text.
        try {
            return CryptoUtils.decrypt(strEncodedContent, publishId, token);
        } catch (Exception e) {
            Logger.debug("Exception on da.", e);
            return "error";
        }
    }


    /**
     * 对字符串进行解码
     *
     * @param strContent 需要解析的字符
     * @return 解码的结果
     */
    @ApiMethod
    public static String db(String strContent) {
        return EncodingUtils.decode(strContent);
    }

    //endregion

    //region # encrypt

    /**
     * 对字符串进行加密
     *
     * @param strSource 需要加密的字符串
     * @return 加密后的字符串，失败时返回"error"
     */
    @ApiMethod
    public static String ea(String strSource, String publishId, String token) {
        try {
            // As in da, any exception yields "error" instead of being thrown.
            return CryptoUtils.encrypt(strSource, token, publishId);
        } catch (Exception e) {
            Logger.debug("Exception on ea.", e);
            return "error";
        }
    }

    /**
     * 对字符串进行编码
     *
     * @param strSource 需要编码的字符串
     * @return 编码后的字符串
     */
    @ApiMethod
    public static String eb(String strSource) {
        try {
            return EncodingUtils.encode(strSource);
        } catch (UnsupportedEncodingException e) {
            Logger.debug("Exception on eb.", e);
            // Unlike da and ea, a failure returns the exception's text, not "error".
            return e.toString();
        }
    }

    //endregion

    /**
     * 对加盐后的字符串进行hash
     *
     * @param strSource 需要hash的字符串
     * @return hash后的字符串
     */
    @ApiMethod
    public static String em(String strSource, String strSalt) {
        // The salt is appended, not prepended: source "abc" with salt "xyz" hashes "abcxyz". A
        // null salt appends the text "null" through Java string concatenation.
        strSource += strSalt;
        try {
            return HashUtils.hash(strSource);
        } catch (UnsupportedEncodingException e) {
            Logger.debug("Exception on em.", e);
            return e.toString();
        }
    }

    //region # logging、debug

    @ApiMethod
    public static boolean getDebugMode() {
        return Logger.isDebugMode();
    }

    @ApiMethod
    public static void initComplete() {
        Logger.debug("kit initComplete");
        CoreInitializer.onInitComplete();
    }

    @ApiMethod
    public static Object[] loadComplete() {
        Logger.debug("kit loadComplete");
        EventReporter reporter = EventReporter.getInstance();
        // Returns an empty array when there is no reporter, before its config is read.
        if(reporter == null)return new Object[0];

        SdkConfig config = reporter.getConfig();

        // Element order is fixed, eleven entries from app name to base version name; adding or
        // moving one shifts every later index.
        return new Object[]{
                ContextProvider.getAppName(),
                DeviceInfo.getDeviceModel(),
                DeviceInfo.getOsVersion(),
                SdkVersion.getVersionCode(),
                SdkVersion.getVersion(),
                ContextProvider.getPackageName(),
                config.getAppId(),
                config.getAppKey(),
                config.getChannel(),
                config.getRegion(),
                SdkBuildConfig.BASE_VERSION_NAME
        };
    }
    @ApiMethod
    public static void logDebug(String strInfo) {
        Logger.debug(strInfo);
    }

    @ApiMethod
    public static void logError(String strInfo) {
        Logger.error(strInfo);
    }

    @ApiMethod
    public static void logInfo(String strInfo) {
        Logger.info(strInfo);
    }

    @ApiMethod
    public static void logWarning(String strInfo) {
        Logger.warning(strInfo);
    }

    //endregion

    @ApiMethod
    public static String readFile(String filePath) {
        try {
            // Only files under the app's files folder are handed to the web layer.
            String path = new File(filePath).getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links before the check. The trailing
            // separator keeps a sibling folder such as files2 from matching the files folder's
            // prefix.
            if (!path.startsWith(ContextProvider.getApplicationContext().getFilesDir().getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(filePath);
            }
            return FileUtils.readFile(path);
        } catch (Throwable e) {
            // Errors, including a path outside the folder, come back as the exception's text in
            // place of file content.
            return e.toString();
        }
    }

    @ApiMethod
    public static void reinitialize() {
        SdkCore.loadWebApp();
    }

    @ApiMethod
    public static void setDebugMode(Boolean isDebug) {
        Logger.setDebugMode(isDebug);
    }

    /**
     * 设置摇晃阈值
     */
    @ApiMethod
    public static void setShakeShreshold(Integer threshold) {
        ShakeDetector.getInstance().setThreshold(threshold);
    }

    /**
     * 设置展示超时时间
     */
    @ApiMethod
    public static void setShowTimeout(Integer timeout) {
        TimeoutConfig.setTimeout(timeout);
    }
}
