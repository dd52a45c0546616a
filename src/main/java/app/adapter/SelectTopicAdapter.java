/*
 * Binds rows of a topic cursor to list items that show an optional account image and a name.
 * newView inflates each row once and stores a ViewHolder in its tag. bindView reuses that holder
 * on every recycled row, taking the image URL from column 2 and the name from column 1.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.main.AppUtils;

import velvitor.android.R;

public final class SelectTopicAdapter extends CursorAdapter {

    /**
     * Caches the image view so that binds skip its lookup; it is filled only in newView, which
     * runs before any bindView on that row.
     */
    public static final class ViewHolder {

        public ImageView accountImage;
    }

    public final LayoutInflater layoutInflater;

    public SelectTopicAdapter(Activity activity) {
        // Starts with no cursor and no flags, so no rows appear until a cursor is supplied to the
        // adapter later.
        super(activity, null, 0);
        layoutInflater = activity.getLayoutInflater();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Visibility is set on both branches because a recycled row may still be hidden from an
        // earlier row whose image column was null.
        if (cursor.isNull(2)) {
            holder.accountImage.setVisibility(View.GONE);
        } else {
            holder.accountImage.setVisibility(View.VISIBLE);
            AppUtils.loadImage(cursor.getString(2), holder.accountImage);
        }
        TextView nameText = (TextView) view.findViewById(R.id.name_text);
        nameText.setText(cursor.getString(1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.select_topic_list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.accountImage = (ImageView) view.findViewById(R.id.account_image);
        view.setTag(holder);

        return view;
    }
}
