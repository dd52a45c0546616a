/*
 * Shows accounts and groups from a cursor in a list. newView inflates a row and stores its views
 * in an AccountViewHolder tag. bindView reads the current cursor row by column index: 0 for the
 * group flag, 2 for the full name, 3 for the name and 4 for the avatar URL. The adapter starts
 * with no cursor, so it lists nothing until one is swapped in.
 */
package app.topic.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.api.AppRequestManager;
import app.api.VelvitorApi;

import velvitor.android.R;
import velvitor.android.edittopic.EditTopicActivity;

public final class AccountListAdapter extends CursorAdapter {
    public final LayoutInflater inflater;
    public final AppRequestManager imageLoader;

    public AccountListAdapter(EditTopicActivity activity) {
        // A null cursor and flags 0 mean that no auto-requery and no content observer are
        // registered.
        super(activity, null, 0);
        inflater = LayoutInflater.from(activity);
        imageLoader = (AppRequestManager) Glide.with(activity);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String fullName = cursor.getString(2);
        String name = cursor.getString(3);
        // The tag is always set in newView, so every recycled view carries a holder.
        AccountViewHolder holder = (AccountViewHolder) view.getTag();
        ImageView imageView = holder.avatar;
        holder.fullNameText.setText(fullName);
        if (cursor.getInt(0) == 0) {  // is group
            // For a group, column 3 is passed as the argument of the members label rather than
            // shown with an at sign.
            holder.nameText.setText(context.getString(R.string.label_members, name));
            holder.nameText.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(name)) {
            holder.nameText.setVisibility(View.GONE);
        } else {
            // A name such as "dev" is shown as "@dev"; a null or empty name hides the line
            // instead.
            holder.nameText.setText("@" + name);
            holder.nameText.setVisibility(View.VISIBLE);
        }
        String imageUrl = cursor.getString(4);
        imageLoader.loadDrawable(imageUrl).circleCrop().listener(VelvitorApi.imageListener).into(imageView);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.accounts_list_item, parent, false);
        AccountViewHolder holder = new AccountViewHolder();
        holder.avatar = view.findViewById(R.id.account_image);
        holder.nameText = view.findViewById(R.id.account_name_text);
        holder.fullNameText = view.findViewById(R.id.account_full_name_text);
        view.setTag(holder);
        return view;
    }

    public static final class AccountViewHolder {
        public ImageView avatar;
        public TextView fullNameText;
        public TextView nameText;
    }
}
