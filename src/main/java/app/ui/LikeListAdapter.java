/*
 * Binds cursor rows to like list items, each showing an account image, a full name, an @-prefixed
 * account name and an optional comment. The adapter starts with no cursor, so it shows no rows
 * until a cursor is supplied.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.main.AppUtils;
import velvitor.android.R;

public final class LikeListAdapter extends CursorAdapter {
    public LikeListAdapter(Context context) {
        // Flags 0 turn off both auto-requery and content observer registration.
        super(context, null, 0);
    }

    @Override
    public final void bindView(View view, Context context, final Cursor cursor) {
        ImageView accountImage = view.findViewById(R.id.account_image);
        // Columns are read by position: 2 is the account name, 3 the full name, 4 the image source
        // and 5 the comment. The query that fills the cursor must keep this order.
        AppUtils.loadImage(cursor.getString(4), accountImage);

        TextView fullName = view.findViewById(R.id.account_full_name_text);
        fullName.setText(cursor.getString(3));

        TextView accountName = view.findViewById(R.id.account_name_text);
        accountName.setText("@" + cursor.getString(2));

        String comment = cursor.getString(5);
        TextView commentText = view.findViewById(R.id.comment_text);
        // Both branches set visibility because item views are reused. A null or empty comment
        // hides the text.
        if (TextUtils.isEmpty(comment)) {
            commentText.setVisibility(View.GONE);
        } else {
            commentText.setVisibility(View.VISIBLE);
            commentText.setText(comment);
        }
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int layoutResource = R.layout.like_list_item;
        // attachToRoot is false, so the parent only supplies layout params and the list adds the
        // view itself.
        return inflater.inflate(layoutResource, parent, false);
    }
}
