/*
 * Turns a cursor of accounts into popup rows. newView inflates the row layout. bindView reads the
 * row's account through the dao and fills in the avatar, the full name and the name prefixed with
 * @.
 */
package mention;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.model.MemberProfile;
import app.db.TopicAccountDao;
import app.main.AppUtils;

import velvitor.android.R;

/**
 * Rows of the mention suggestion popup: avatar, full name and @name of each account the dao's
 * mention queries return (column 1 is the name the popup inserts).
 */
public final class AccountSuggestionAdapter extends CursorAdapter {
    public final TopicAccountDao dao;

    public AccountSuggestionAdapter(Context context, TopicAccountDao dao) {
        // Starts with no cursor and flags 0, so there is no auto-requery and no content observer;
        // a cursor is swapped in later.
        super(context, null, 0);
        this.dao = dao;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.accounts_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor is already on the row being bound, and the dao turns its columns into a
        // MemberProfile.
        MemberProfile account = dao.readAccount(cursor);
        ((TextView) view.findViewById(R.id.account_full_name_text)).setText(account.fullName);
        ((TextView) view.findViewById(R.id.account_name_text)).setText("@" + account.name);
        ImageView image = view.findViewById(R.id.account_image);
        // Row views are recycled, so the previous image request on this view is cleared before the
        // new avatar loads.
        AppUtils.clearImageRequest(image);
        AppUtils.loadImage(account.imageUrl, image);
    }
}
