/*
 * Click handler for a rationale dialog: whichever button it is attached to, it asks the system for
 * the write-external-storage permission on behalf of the stored activity. The request code comes
 * back in that activity's permission-result callback, so the caller can match the answer to this
 * request.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionRationaleListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public final String permissionName;

    public final int requestCode;

    public PermissionRationaleListener(Activity activity, int requestCode) {
        this.activity = activity;
        // The permission is fixed here; callers choose only the activity and the request code.
        this.permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
        // Each Kotlin null check throws before the request is made if its field is null.
        Intrinsics.checkNotNullParameter(activity, "$this_showPermissionRationale");
        String permissionName = this.permissionName;
        Intrinsics.checkNotNullParameter(permissionName, "$permissionName");
        ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
    }
}
