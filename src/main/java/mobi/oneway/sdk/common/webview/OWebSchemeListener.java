package mobi.oneway.sdk.common.webview;

public interface OWebSchemeListener {
    /**
     * A link with a scheme other than http or https; true when it was handled.
     */
    boolean onScheme(String url);
}
