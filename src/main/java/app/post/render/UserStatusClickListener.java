/*
 * Opens the profile dialog of a post's author when the author's status emoji is tapped. The author
 * is taken from the avatar id the view holder carries at tap time. The dialog reads the account
 * from the current space's data.
 */
package app.post.render;

import android.app.Activity;
import android.view.View;

import app.db.AccountDao;
import app.db.AccountStore;
import app.db.CurrentSpace;
import velvitor.android.VelvitorApp;
import velvitor.android.view.AccountDialogLayout;

/**
 * A tap on a post's user status emoji opens the profile dialog of the post's author.
 */
public final class UserStatusClickListener implements View.OnClickListener {
    public final PostRenderer.ViewHolder holder;
    public final Activity activity;
    public final AccountDialogLayout.MentionListener listener;

    public UserStatusClickListener(PostRenderer.ViewHolder holder, Activity activity, AccountDialogLayout.MentionListener listener) {
        this.holder = holder;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        AccountDao accountDao = new AccountDao(VelvitorApp.instance.dbHelper, CurrentSpace.getCurrentSpaceKey());
        // Turns the avatar's numeric account id into the name that the dialog's source looks the
        // account up by.
        String accountName = AccountStore.getAccountName(holder.avatar.accountId);
        AccountDialogLayout.show(activity, new AccountDialogLayout.AccountNameSource(accountDao, accountName), listener);
    }
}
