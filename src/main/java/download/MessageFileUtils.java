package download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import velvitor.android.R;

/**
 * Attachment downloads through the system DownloadManager. A preview download is tracked here so
 * that the main screen's completion receiver can close its dialog and open the file.
 */
public final class MessageFileUtils {

    /** Downloads started for a preview; the receiver opens only these. */
    public static final Set<Long> pendingDownloadIds = new HashSet<>();

    /** The latest preview download, -1 when none. */
    public static long currentDownloadId = -1L;

    /** The dialog shown while the latest preview download runs. */
    public static DownloadProgressDialog progressDialog;

    /**
     * Only static members; the private constructor keeps it from being instantiated.
     */
    private MessageFileUtils() {
    }

    /** A download of uri into the public Downloads folder, authorised with the access token. */
    public static DownloadManager.Request createRequest(Uri uri, String fileName, String accessToken) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(fileName);
        request.setDescription("Velvitor");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // The token goes in as a request header because the DownloadManager, not the app, makes
        // the request.
        request.addRequestHeader("Authorization", "Bearer " + accessToken);
        return request;
    }

    /**
     * Opens a downloaded file in another app. A file:// uri is handed over through the
     * FileProvider, since plain file uris may not leave the app.
     */
    public static void openFile(Activity activity, Uri uri, String mimeType) {
        if ("file".equals(uri.getScheme())) {
            // The authority must match the provider declared for the app, and getUriForFile throws
            // IllegalArgumentException for a file outside the provider's configured paths.
            uri = FileProvider.getUriForFile(activity, "velvitor.android.provider", new File(uri.getPath()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Without this flag the receiving app cannot read a content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles this mime type, so the user is told instead of the app
            // crashing.
            Toast.makeText(activity, R.string.message_no_app_to_open, Toast.LENGTH_LONG).show();
        }
    }
}
