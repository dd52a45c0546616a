/*
 * Shows a chain of earlier posts as a vertical list of rows built from a cursor. Each row is a
 * message item wrapped in a clickable container that is tagged with a RowViewHolder. Rows are
 * drawn by the shared PostRenderer, take their like, long-press and checkbox listeners from fields
 * set by the caller, and are linked to one another by timeline lines. In selection mode the
 * checkboxes show and the like controls hide, and a row tap toggles its checkbox; outside that
 * mode a tap opens the post in PostActivity.
 */
package velvitor.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.post.render.PostRenderer;
import app.twitter.TwitterEmbeds;
import app.ui.LikeState;
import app.util.CursorUtils;

import velvitor.android.R;
import velvitor.android.view.AccountDialogLayout;
import velvitor.android.view.MentionViewHolder;

public class OlderConversationLayout extends LinearLayout {

    /**
     * Resource id of the theme's selectable item background, resolved once in the constructor and
     * used for every row container.
     */
    public final int selectableBackground;
    public final RowClickListener rowClickListener = new RowClickListener();

    /**
     * itemRenderer must be set before setData. accountListener and the like and long-click
     * listeners are read while rows are built, so changing them later does not reach rows that
     * already exist.
     */
    public PostRenderer itemRenderer;
    public AccountDialogLayout.MentionListener accountListener;
    public long topicId;
    public OnClickListener likeClickListener;
    public OnLongClickListener longClickListener;
    public CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public OlderConversationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        selectableBackground = value.resourceId;
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Kept so that rows rebuilt by setData report their checks too.
        checkedChangeListener = listener;
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            ((RowViewHolder) getChildAt(i).getTag()).checkBox.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * Replaces all rows with one row per remaining cursor row and closes the cursor afterwards;
     * the context must be an Activity. Columns read here: 0 post id, 12 like count, 13 tweets
     * flag, 14 links flag, 15 liked flag, 17 talk-mark flag.
     */
    public void setData(Cursor cursor) {
        Context context = getContext();
        Activity activity = (Activity) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        removeAllViews();

        // One renderer holder is reused for every row. bindViews points it at the new row first,
        // and its avatar is copied into that row's RowViewHolder before the next iteration rebinds
        // it.
        PostRenderer.ViewHolder viewHolder = new PostRenderer.ViewHolder();
        while (cursor.moveToNext()) {
            long postId = cursor.getLong(0);
            int likeCount = cursor.getInt(12);
            boolean tweets = CursorUtils.getBoolean(cursor, 13);
            boolean links = CursorUtils.getBoolean(cursor, 14);
            boolean hasTalkMark = CursorUtils.getBoolean(cursor, 17);
            boolean hasLiked = CursorUtils.getBoolean(cursor, 15);
            View row = inflater.inflate(R.layout.message_list_item, this, false);

            viewHolder.bindViews(activity, row, accountListener);
            itemRenderer.bindPost(viewHolder, cursor);

            row.findViewById(R.id.talk_mark).setVisibility(hasTalkMark ? View.VISIBLE : View.GONE);

            // The like state becomes the button's tag, so the one shared likeClickListener gets a
            // separate object for each row.
            LikeState likeState = new LikeState();
            likeState.postId = postId;
            likeState.liked = hasLiked;
            likeState.likeCount = likeCount;
            likeState.countView = row.findViewById(R.id.like_count_text);

            ImageButton likeButton = row.findViewById(R.id.like_button);
            likeButton.setOnClickListener(likeClickListener);
            likeButton.setTag(likeState);
            likeState.bindLikeState(likeButton);

            // The line up to the parent is drawn on every row except the first, and the line down
            // is drawn on every row, including the last. For example, with three posts, rows two
            // and three get an upper line and all three get a lower one.
            if (!cursor.isFirst()) {
                row.findViewById(R.id.timeline_to_parent).setVisibility(View.VISIBLE);
            }
            row.findViewById(R.id.timeline_to_descendant).setVisibility(View.VISIBLE);

            if (links) {
                itemRenderer.addLinkPreviews(postId, viewHolder);
            }
            if (tweets) {
                TwitterEmbeds.renderEmbeds(postId, row.findViewById(R.id.links_layout));
            }

            CheckBox checkBox = row.findViewById(R.id.checkbox);
            // Tagging the checkbox with the post id ties each checked-change event to its post.
            checkBox.setTag(postId);
            checkBox.setOnCheckedChangeListener(checkedChangeListener);

            RelativeLayout rowView = new RelativeLayout(context);
            rowView.setBackgroundResource(selectableBackground);
            rowView.addView(row);
            rowView.setTag(new RowViewHolder(postId, checkBox, viewHolder.avatar, new View[] {
                    likeButton, likeState.countView }));
            rowView.setOnClickListener(rowClickListener);
            rowView.setOnLongClickListener(longClickListener);
            addView(rowView);
        }

        cursor.close();
    }

    /**
     * Entering the mode shows and checks every row's checkbox, removes the avatar click and hides
     * the like button and count. Leaving the mode unchecks and hides the boxes and restores the
     * avatar click. checkedChangeListener fires for each box whose state changes.
     */
    public void setSelectionMode(boolean selectionMode) {
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            RowViewHolder holder = (RowViewHolder) getChildAt(i).getTag();
            CheckBox checkBox = holder.checkBox;
            checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            checkBox.setChecked(selectionMode);

            MentionViewHolder sel = holder.selection;
            View avatarView = sel.view;
            if (selectionMode) {
                avatarView.setOnClickListener(null);
            } else {
                avatarView.setOnClickListener(sel.clickListener);
            }

            View[] actionViews = holder.actionViews;
            for (View actionView : actionViews) {
                actionView.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Tag for each row: the post id, its checkbox, the avatar holder whose click listener is
     * removed and restored by selection mode, and the like views hidden in that mode.
     */
    public static final class RowViewHolder {

        public final MentionViewHolder selection;
        public final CheckBox checkBox;
        public final View[] actionViews;
        public final long postId;

        public RowViewHolder(long postId, CheckBox checkBox, MentionViewHolder avatar, View[] actionViews) {
            this.postId = postId;
            this.checkBox = checkBox;
            this.selection = avatar;
            this.actionViews = actionViews;
        }
    }

    private final class RowClickListener implements OnClickListener {

        @Override
        public final void onClick(View v) {
            // The tag is the RowViewHolder set in setData, and the checkbox's visibility serves as
            // the selection-mode flag.
            RowViewHolder holder = (RowViewHolder) v.getTag();
            // In selection mode a tap toggles the checkbox instead of opening the post.
            if (holder.checkBox.getVisibility() == View.VISIBLE) {
                CompoundButton checkBox = holder.checkBox;
                checkBox.setChecked(!checkBox.isChecked());
            } else {
                Context context = getContext();
                Intent intent = new Intent(context, PostActivity.class);
                intent.putExtra("topicId", topicId);
                intent.putExtra("postId", holder.postId);
                context.startActivity(intent);
            }
        }
    }
}
