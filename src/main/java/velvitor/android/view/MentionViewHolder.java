package velvitor.android.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import app.chat.model.AccountStatusProfile;
import app.db.AccountDao;
import app.db.CurrentSpace;
import app.util.CursorUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

import velvitor.android.VelvitorApp;

/**
 * The avatar of a post. A tap opens the account dialog of the post's author, whose mention button
 * goes to the listener. Screens in selection mode clear the view's click listener and put
 * clickListener back afterwards.
 */
public final class MentionViewHolder {
    public final ImageView imageView;
    /** The view that takes the tap. */
    public final View view;
    public final View.OnClickListener clickListener;
    public long postId = -1;
    /** The author shown; set on every bind, before any tap. */
    public int accountId = -1;

    public MentionViewHolder(final Activity activity, ImageView imageView, final AccountDialogLayout.MentionListener listener) {
        this.imageView = imageView;
        this.view = imageView;
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The DAO is built per tap, so the space in use at that time is searched.
                AccountDao dao = new AccountDao(VelvitorApp.instance.dbHelper, CurrentSpace.getCurrentSpaceKey());
                AccountDialogLayout.show(activity, new AccountRowSource(dao, accountId), listener);
            }
        };
        view.setOnClickListener(clickListener);
    }

    /**
     * An account known by its row id. The name is read from the accounts table on the dialog's
     * worker thread, then the account is loaded and refreshed by name.
     */
    public static final class AccountRowSource extends AccountDialogLayout.AccountSource {
        public final AccountDao dao;
        public final int accountId;
        public AccountDialogLayout.AccountNameSource byName;

        public AccountRowSource(AccountDao dao, int accountId) {
            this.dao = dao;
            this.accountId = accountId;
        }

        /** Null when the account is not stored. */
        private AccountDialogLayout.AccountNameSource byName() {
            if (byName == null) {
                String name = CursorUtils.queryString(dao.dbHelper.getReadableDatabase(),
                        "select name from accounts where _id = ?", new String[]{Integer.toString(accountId)});
                if (!name.isEmpty()) {
                    byName = new AccountDialogLayout.AccountNameSource(dao, name);
                }
            }
            return byName;
        }

        @Override
        public AccountStatusProfile loadAccount() {
            return byName() == null ? null : byName.loadAccount();
        }

        @Override
        public boolean fetchProfile() throws UnsupportedEncodingException, JSONException {
            return byName() != null && byName.fetchProfile();
        }

        @Override
        public String getImageUrl() {
            return null;
        }
    }
}
