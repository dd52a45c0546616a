/*
 * Dialog button handler that asks the system for the contacts-read permission on behalf of its
 * activity, with request code 0, so the activity's permission result callback receives 0.
 */
package app.main;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

public final class ContactsPermissionListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String permission;
    public final int requestCode;

    public ContactsPermissionListener(Activity activity) {
        this.activity = activity;
        this.permission = Manifest.permission.READ_CONTACTS;
        this.requestCode = 0;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String[] permissions = new String[]{permission};
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
