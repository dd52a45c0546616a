package permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import velvitor.android.R;

/**
 * Downloads into the public Downloads folder need storage write permission before API 29.
 */
public final class PermissionUtils {

    /** The request code of the permission request; no screen acts on its result. */
    public static final int DOWNLOAD_REQUEST_CODE = 100;

    private PermissionUtils() {
    }

    /**
     * True when a download may start. Otherwise the permission is requested and false returned,
     * so the user taps again once it is granted.
     */
    public static boolean hasStoragePermission(Activity activity) {
        // From API 29 (Q) no write permission is checked for this folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        PermissionDialogs.requestWithExplanation(activity, R.string.message_download_permission, DOWNLOAD_REQUEST_CODE);
        // False while the request is showing; the caller must not start the download and waits for
        // another tap.
        return false;
    }
}
