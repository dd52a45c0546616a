package permission;

import android.Manifest;
import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.permission.PermissionRationaleListener;

import velvitor.android.R;

/**
 * Asks for storage write permission, first explaining why when the system says the user should be
 * told. The result comes back to the activity under requestCode.
 */
public final class PermissionDialogs {

    private PermissionDialogs() {
    }

    public static void requestWithExplanation(Activity activity, int messageRes, int requestCode) {
        // True only after the user has denied once without choosing not to be asked again; on a
        // first request the system dialog shows directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(activity)
                    .setMessage(messageRes)
                    .setPositiveButton(R.string.button_ok, new PermissionRationaleListener(activity, requestCode))
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }
}
