/*
 * Opens a fixed URL in whatever app handles ACTION_VIEW when a dialog button is pressed, ignoring
 * which button it was and leaving the dialog untouched.
 */
package account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Dialog button that opens a web page in the browser.
 */
public final class OpenUrlClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String url;

    public OpenUrlClickListener(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The activity starts the view intent, so the page opens over this activity's task.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
