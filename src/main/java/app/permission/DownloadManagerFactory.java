/*
 * Fetches the system DownloadManager through the context's system-service lookup; the private
 * constructor blocks instances.
 */
package app.permission;

import android.app.DownloadManager;
import android.content.Context;

/**
 * The system DownloadManager.
 */
public final class DownloadManagerFactory {

    private DownloadManagerFactory() {
    }

    public static DownloadManager get(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
