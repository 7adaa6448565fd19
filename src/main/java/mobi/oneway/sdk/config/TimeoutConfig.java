package mobi.oneway.sdk.config;

/**
 * How long the web layer allows an ad to take to show.
 */
public class TimeoutConfig {

    private static Integer timeout;

    public static void setTimeout(Integer timeout) {
        TimeoutConfig.timeout = timeout;
    }

    public static Integer getTimeout() {
        return timeout;
    }
}
