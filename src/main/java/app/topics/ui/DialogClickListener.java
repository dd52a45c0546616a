/*
 * Handles a click on a dialog button by choosing one of three actions from kind, with payload cast
 * to whatever that action needs. Kind 0 opens a web page from the main screen's activity. Kind 1
 * restarts at the login screen. Any other kind opens a second web page and closes the dialog.
 */
package app.topics.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import velvitor.android.login.LoginActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;

    public DialogClickListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object payload = this.payload;
        // The payload must match the kind: an owner for 0, an Activity for 1, a Context otherwise,
        // or the cast throws ClassCastException.
        switch (this.kind) {
            case 0: {
                MainScreenDependencies owner = (MainScreenDependencies) payload;
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://service.example/plan/start/free"));
                owner.activity.startActivity(intent);
                return;
            }
            case 1: {
                Activity activity = (Activity) payload;
                Intent intent = new Intent(activity, LoginActivity.class);
                // The true flag tells the login screen it follows a deletion; finishAffinity then
                // closes this task's activities beneath it.
                intent.putExtra("deletion", true);
                activity.startActivity(intent);
                activity.finishAffinity();
                return;
            }
        }

        // Reached for every kind other than 0 and 1, so an unknown kind also lands here.
        Context context = (Context) payload;
        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.service.example/ja/blog/export/")));
        dialog.dismiss();
    }
}
