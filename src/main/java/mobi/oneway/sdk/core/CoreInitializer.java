package mobi.oneway.sdk.core;

import mobi.oneway.sdk.utils.download.Downloader;

public class CoreInitializer {

    /**
     * The web layer has initialised: downloads persisted before a restart go on.
     */
    public static void onInitComplete() {
        Downloader.restoreTasks();
    }
}
