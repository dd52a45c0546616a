/*
 * Cursor adapter for the topic filter list, built on FilterCursorAdapter's row layout and check
 * mark. Each row shows either the "all topics" label or the topic name from column 1. Column 2
 * then decides between a plain topic row and a row with a second line and avatar.
 */
package app.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.main.AppUtils;
import velvitor.android.R;

public final class TopicFilterAdapter extends FilterCursorAdapter {

    public final String allTopicsLabel;

    public TopicFilterAdapter(Activity activity) {
        super(activity);
        this.allTopicsLabel = activity.getString(R.string.label_search_all_topics);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        FilterCursorAdapter.ViewHolder viewHolder = (FilterCursorAdapter.ViewHolder) view.getTag();
        ImageView imageView = viewHolder.kindImage;
        long topicId = cursor.getLong(0);
        TextView textView = viewHolder.nameText;
        // The -1 row hides the kind icon, but the icon's image below is still set for it.
        if (topicId == -1) {
            imageView.setVisibility(View.GONE);
            textView.setText(this.allTopicsLabel);
        } else {
            imageView.setVisibility(View.VISIBLE);
            textView.setText(cursor.getString(1));
        }
        // A null column 2 gives the filter_topic icon with no second line or avatar; otherwise the
        // dm_gray icon is used, column 2 becomes the second line and column 3 is loaded as the
        // avatar URL.
        if (cursor.isNull(2)) {
            imageView.setImageResource(R.drawable.filter_topic);
            viewHolder.secondaryNameText.setVisibility(View.GONE);
            viewHolder.accountImage.setVisibility(View.GONE);
            return;
        }
        imageView.setImageResource(R.drawable.dm_gray);
        // Visibility is reset explicitly because recycled rows may have had these views hidden.
        viewHolder.secondaryNameText.setVisibility(View.VISIBLE);
        viewHolder.secondaryNameText.setText(cursor.getString(2));
        viewHolder.accountImage.setVisibility(View.VISIBLE);
        AppUtils.loadImage(cursor.getString(3), viewHolder.accountImage);
    }
}
