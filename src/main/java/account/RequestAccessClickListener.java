package account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.main.AppUtils;

/**
 * Dialog button for a deactivated account: opens the space's request-access page on the account
 * site, where the administrators are asked to reactivate the account.
 */
public final class RequestAccessClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String spaceKey;

    public RequestAccessClickListener(Activity activity, String spaceKey) {
        this.activity = activity;
        this.spaceKey = spaceKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The base URL is read at click time. spaceKey is appended without encoding, so key DEMO
        // gives base + "/spaces/DEMO/request-access".
        String url = AppUtils.getAccountBaseUrl() + "/spaces/" + spaceKey + "/request-access";
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
