/*
 * Shared base for the topic and account filter lists. newView inflates one row layout and caches
 * its child views in a ViewHolder stored as the view's tag. bindView shows the check mark only on
 * the row whose column-0 id equals selectedId. Subclasses call super.bindView first and then fill
 * in names and images from their own columns.
 */
package app.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import velvitor.android.R;

public abstract class FilterCursorAdapter extends CursorAdapter {
    public final LayoutInflater inflater;
    /**
     * Starts at -1, which is also the id of the "all topics" and "all accounts" rows, so that row
     * shows as checked until another id is selected.
     */
    public long selectedId = -1;

    public static final class ViewHolder {
        public ImageView accountImage;
        public View checkImage;
        public ImageView kindImage;
        public TextView nameText;
        public TextView secondaryNameText;
    }

    public FilterCursorAdapter(Activity activity) {
        // The adapter starts without a cursor, and flag 0 registers no content observer; cursors
        // arrive later, for example from a filter query.
        super(activity, null, 0);
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((ViewHolder) view.getTag()).checkImage.setVisibility(cursor.getLong(0) != this.selectedId ? View.GONE : View.VISIBLE);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The parent is passed only for layout parameters; the list attaches the row itself, hence
        // attachToRoot is false.
        View inflate = this.inflater.inflate(R.layout.search_filter_list_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.kindImage = (ImageView) inflate.findViewById(R.id.kind_image);
        viewHolder.accountImage = (ImageView) inflate.findViewById(R.id.account_image);
        viewHolder.nameText = (TextView) inflate.findViewById(R.id.name_text);
        viewHolder.secondaryNameText = (TextView) inflate.findViewById(R.id.secondary_name_text);
        viewHolder.checkImage = inflate.findViewById(R.id.check_image);
        // bindView in both subclasses casts this tag back to a ViewHolder, so every row must come
        // from this method.
        inflate.setTag(viewHolder);
        return inflate;
    }
}
