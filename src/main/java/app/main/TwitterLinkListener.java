package app.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import velvitor.android.R;

/**
 * Opens the URL from R.string.url_twitter; showError uses it as the maintenance dialog's
 * second button.
 */
public final class TwitterLinkListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public TwitterLinkListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Activity activity = this.activity;
        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(activity.getString(R.string.url_twitter))));
    }
}
