/*
 * Shows a list of spaces from a cursor, each row holding a name from column 2 and a circle-cropped
 * icon loaded from the URL in column 3. newView only inflates the row. bindView looks up both
 * views on each call and starts the image load through the request manager obtained once from the
 * constructor's context.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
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

public final class SpaceListAdapter extends CursorAdapter {

    public final LayoutInflater layoutInflater;

    public final AppRequestManager imageLoader;

    public SpaceListAdapter(Context context) {
        super(context, null, 0);
        layoutInflater = LayoutInflater.from(context);
        // Obtained once and reused for every row, so every icon load in this adapter goes through
        // the same context-bound manager.
        imageLoader = (AppRequestManager) Glide.with(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView nameText = view.findViewById(R.id.space_name_text);
        final ImageView imageView = view.findViewById(R.id.space_image);

        final String spaceName = cursor.getString(2);
        final String iconUrl = cursor.getString(3);

        nameText.setText(spaceName);
        // Each bind starts a new load into the same view; with Glide, loading into a view replaces
        // any earlier request still pending for it, so recycled rows never show a stale icon.
        imageLoader.loadDrawable(iconUrl)
                .circleCrop()
                .listener(VelvitorApi.imageListener)
                .into(imageView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows come from the base adapter, which builds them with newView and bindView
        // just like the main rows.
        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.space_list_item, parent, false);
        return view;
    }
}
