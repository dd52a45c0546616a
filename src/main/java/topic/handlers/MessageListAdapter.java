/*
 * Binds cursor rows of topic messages into list items and supports a multi-select mode. newView
 * inflates a row once and builds its MessageViewHolder, wiring the like button to the list's item
 * click and the checkbox to selectedIds. bindView fills each row from fixed cursor columns and
 * peeks at the rows before and after to draw reply timelines. toggleSelection and the checkbox
 * listener share selectedIds and selectionMode, and the caller installs the listener that
 * toggleSelection returns. The new-message divider and highlight depend on lastReadPostId and
 * newPostPosition, which differ by constructor.
 */
package topic.handlers;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashSet;

import app.util.CursorUtils;
import app.twitter.TwitterEmbeds;
import app.main.AppUtils;
import app.post.render.PostRenderer;

import velvitor.android.R;
import velvitor.android.selection.SelectionController;
import velvitor.android.view.AccountDialogLayout;
import velvitor.android.view.MentionViewHolder;

public final class MessageListAdapter extends CursorAdapter {
    public final Activity activity;
    /**
     * Passed to each holder's bindViews in newView; only the first constructor sets it.
     */
    public AccountDialogLayout.MentionListener clickHandler;
    public PostRenderer contentBinder;
    public MessageItemClickListener itemClickListener;
    /**
     * A row whose post id equals this gets the new-message background; 0 hands the highlight
     * decision to newPostPosition.
     */
    public long lastReadPostId;
    /**
     * Taken from the first parent passed to newView; like button taps are forwarded through it.
     */
    public AbsListView listView;
    /**
     * Cursor position of the first new post; the divider is drawn on the row just above it.
     */
    public int newPostPosition;
    public SelectionController.MessageSelectionListener selectionListener;
    public boolean selectionMode = false;
    /**
     * Ids of checked posts, stored as Long; bindView reads it to restore checkboxes, and the
     * checkbox listener writes it.
     */
    public final HashSet selectedIds = new HashSet();
    public LayoutInflater inflater;

    public static final class MessageViewHolder extends PostRenderer.ViewHolder {
        public CheckBox checkBox;
        public View descendantTimeline;
        public ImageButton likeButton;
        public TextView likeCountText;
        public ViewGroup linksLayout;
        public View parentTimeline;
        /**
         * Cursor position of the row this holder last bound, -1 until the first bind; the like
         * button reports it as the clicked position.
         */
        public int position = -1;
        public View talkMark;
    }

    /**
     * This constructor and the lastReadPostId one leave newPostPosition at 0, so with
     * lastReadPostId 0 every row at position 0 or later is highlighted.
     */
    public MessageListAdapter(Activity activity, AccountDialogLayout.MentionListener clickHandler) {
        super(activity, (Cursor) null, 0);
        this.activity = activity;
        this.clickHandler = clickHandler;
        initHelpers();
    }

    public MessageListAdapter(Activity activity, long lastReadPostId) {
        super(activity, (Cursor) null, 0);
        this.activity = activity;
        this.lastReadPostId = lastReadPostId;
        initHelpers();
    }

    /**
     * Integer.MAX_VALUE keeps both the divider and the position-based highlight off: MAX_VALUE - 1
     * is never a real row position, and no row reaches MAX_VALUE.
     */
    public MessageListAdapter(Activity activity) {
        super(activity, (Cursor) null, 0);
        this.activity = activity;
        this.newPostPosition = Integer.MAX_VALUE;
        initHelpers();
    }

    /**
     * Must run in every constructor, because newView and bindView use inflater and contentBinder
     * with no null check.
     */
    public final void initHelpers() {
        Activity context = this.activity;
        this.inflater = LayoutInflater.from(context);
        this.contentBinder = new PostRenderer(context, null, null);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        boolean showLikes;
        // Cursor columns read here: 0 post id, 10 a count that must exceed 1 to show likes, 12
        // like count, 13 embeds flag, 14 link preview flag, 15 like-given flag, 16 parent post id
        // with -1 for none, 17 talk flag, 18 notification flag.
        long postId = cursor.getLong(0);
        boolean isNotification = CursorUtils.getBoolean(cursor, 18);
        // A notification sets showLikes, but the like branch below still hides likes for
        // notifications because it tests isNotification separately.
        if (isNotification || cursor.getLong(10) > 1) {
            showLikes = true;
        } else {
            showLikes = false;
        }
        MessageViewHolder holder = (MessageViewHolder) view.getTag();
        // Read before bindPost overwrites holder.postId. True means the same post is being
        // rebound, which allows the like animation and skips the reset at the end.
        boolean reused = holder.postId == postId;
        holder.position = cursor.getPosition();
        this.contentBinder.bindPost(holder, cursor);
        if (this.selectionMode) {
            // The checkbox reflects the holder's post id, which bindPost has just set to this row's.
            holder.checkBox.setChecked(this.selectedIds.contains(Long.valueOf(holder.postId)));
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        MentionViewHolder avatar = holder.avatar;
        // Avatar clicks are disabled while selecting messages
        if (this.selectionMode) {
            avatar.view.setOnClickListener(null);
        } else {
            avatar.view.setOnClickListener(avatar.clickListener);
        }
        // Example: with newPostPosition 5 the divider shows on row 4, unless row 4 is the last row
        // of the cursor.
        boolean showNewDivider = holder.position == this.newPostPosition + -1 && holder.position != cursor.getCount() - 1;
        view.findViewById(R.id.new_message_divider).setVisibility(showNewDivider ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.new_message_divider_text).setVisibility(showNewDivider ? View.VISIBLE : View.GONE);
        boolean newMessage = postId == this.lastReadPostId;
        // With no last read id (0), every row at or after newPostPosition counts as new.
        if (this.lastReadPostId == 0 && holder.position >= this.newPostPosition) {
            newMessage = true;
        }
        // Resource 0 removes the background, clearing a highlight left over on a recycled row.
        view.setBackgroundResource(newMessage ? R.drawable.post_item_background_new : 0);
        if (CursorUtils.getBoolean(cursor, 17)) {
            holder.talkMark.setVisibility(View.VISIBLE);
        } else {
            holder.talkMark.setVisibility(View.GONE);
        }
        boolean hasParent = false;
        if (cursor.getLong(16) == -1) {
            // INVISIBLE keeps the segment's space, so rows with and without a parent stay aligned.
            holder.parentTimeline.setVisibility(View.INVISIBLE);
        } else {
            holder.parentTimeline.setVisibility(View.VISIBLE);
            // The cursor steps to the previous row and back, so it ends on the row being bound,
            // which the later reads rely on. A full line means the row directly above is the
            // parent; otherwise the line is drawn broken.
            if (!cursor.isFirst()) {
                long postParentId = cursor.getLong(16);
                cursor.moveToPrevious();
                if (postParentId == cursor.getLong(0)) {
                    hasParent = true;
                }
                cursor.moveToNext();
            }
            if (hasParent) {
                holder.parentTimeline.setBackground(ContextCompat.getDrawable(context, R.drawable.timeline_full));
            } else {
                holder.parentTimeline.setBackground(ContextCompat.getDrawable(context, R.drawable.timeline_broken));
            }
        }
        boolean hasDescendant = false;
        // Same peek in the other direction: the lower segment shows only when the next row's
        // parent id is this post.
        if (!cursor.isLast()) {
            long currentPostId = cursor.getLong(0);
            cursor.moveToNext();
            if (currentPostId == cursor.getLong(16)) {
                hasDescendant = true;
            }
            cursor.moveToPrevious();
        }
        if (hasDescendant) {
            holder.descendantTimeline.setVisibility(View.VISIBLE);
        } else {
            holder.descendantTimeline.setVisibility(View.INVISIBLE);
        }
        if (CursorUtils.getBoolean(cursor, 14)) {
            this.contentBinder.addLinkPreviews(postId, holder);
        }
        boolean hasEmbeds = CursorUtils.getBoolean(cursor, 13);
        ViewGroup linksLayout = holder.linksLayout;
        // Old embed views are recycled and removed on every bind, so a reused row never keeps
        // another post's embeds; only renderEmbeds refills the cleared layout.
        int count = linksLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            AppUtils.recycleView(linksLayout.getChildAt(i));
        }
        linksLayout.setVisibility(View.INVISIBLE);
        linksLayout.removeAllViews();
        if (hasEmbeds) {
            TwitterEmbeds.renderEmbeds(postId, holder.linksLayout);
        }
        // In selection mode both like views are GONE; where likes don't apply the button is
        // INVISIBLE so its space is kept; otherwise the count and heart icon are shown.
        if (this.selectionMode) {
            holder.likeCountText.setVisibility(View.GONE);
            holder.likeButton.setVisibility(View.GONE);
        } else if (!showLikes || isNotification) {
            holder.likeCountText.setVisibility(View.GONE);
            holder.likeButton.setVisibility(View.INVISIBLE);
        } else {
            boolean likeGiven = CursorUtils.getBoolean(cursor, 15);
            int likeCount = cursor.getInt(12);
            if (likeCount > 0) {
                // The old text is read before it is overwritten. Example: the same post rebinding
                // from 3 to 4 likes plays the like animation, while binding a different post does
                // not.
                String lastCount = holder.likeCountText.getText().toString();
                String newCount = String.valueOf(likeCount);
                holder.likeCountText.setText(newCount);
                holder.likeCountText.setVisibility(View.VISIBLE);
                holder.likeButton.setImageResource(likeGiven ? R.drawable.heart_s_dark_orange_filled : R.drawable.heart_s_dark_orange_outlined);
                if (reused && !newCount.equals(lastCount)) {
                    holder.likeButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.like));
                }
            } else {
                holder.likeCountText.setText("");
                holder.likeCountText.setVisibility(View.GONE);
                holder.likeButton.setImageResource(R.drawable.heart_s_gray_outlined);
            }
            holder.likeButton.setVisibility(View.VISIBLE);
        }
        // For a row now showing a different post, animations and visibility left over from the
        // previous post are cleared.
        if (!reused) {
            view.clearAnimation();
            view.setVisibility(View.VISIBLE);
            holder.likeButton.clearAnimation();
        }
    }

    /**
     * Adds or removes postId and returns the item click listener to install: the shared
     * MessageItemClickListener while anything stays selected, or null once the last id is removed.
     * Example: selecting id 7 in an empty set turns selection mode on; removing 7 again turns it
     * off.
     */
    public final AdapterView.OnItemClickListener toggleSelection(long postId) {
        if (this.selectedIds.contains(Long.valueOf(postId))) {
            this.selectedIds.remove(Long.valueOf(postId));
            if (this.selectedIds.isEmpty()) {
                this.selectionMode = false;
            }
        } else {
            this.selectedIds.add(Long.valueOf(postId));
            this.selectionMode = true;
        }
        // Rebinding every row shows or hides checkboxes and like controls for the new mode.
        notifyDataSetChanged();
        // The listener is created once and reused for every later toggle.
        if (this.selectionMode && this.itemClickListener == null) {
            this.itemClickListener = new MessageItemClickListener(this);
        }
        if (this.selectionMode) {
            return this.itemClickListener;
        }
        return null;
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (this.listView == null) {
            this.listView = (AbsListView) parent;
        }
        // Inflates a new row; the holder's views are looked up here once, so bindView does no id
        // lookups except for the divider views.
        View convertView = this.inflater.inflate(R.layout.message_list_item, parent, false);
        MessageViewHolder holder = new MessageViewHolder();
        holder.bindViews(this.activity, convertView, this.clickHandler);
        holder.linksLayout = convertView.findViewById(R.id.links_layout);
        holder.likeButton = convertView.findViewById(R.id.like_button);
        holder.likeCountText = convertView.findViewById(R.id.like_count_text);
        holder.talkMark = convertView.findViewById(R.id.talk_mark);
        holder.checkBox = convertView.findViewById(R.id.checkbox);
        holder.parentTimeline = convertView.findViewById(R.id.timeline_to_parent);
        holder.descendantTimeline = convertView.findViewById(R.id.timeline_to_descendant);
        // A like tap is turned into an item click with the holder's current position and post id,
        // so the list's item click listener handles likes; it reports whichever post is bound when
        // tapped.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MessageListAdapter.this.listView.performItemClick(view, holder.position, holder.postId);
            }
        });
        // Runs whenever the checked state changes, from a user tap or from setChecked in bindView
        // or MessageItemClickListener, and keeps selectedIds in step; selectionListener is
        // optional.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                long postId = holder.postId;
                if (checked) {
                    MessageListAdapter.this.selectedIds.add(Long.valueOf(postId));
                } else {
                    MessageListAdapter.this.selectedIds.remove(Long.valueOf(postId));
                }
                if (MessageListAdapter.this.selectionListener != null) {
                    MessageListAdapter.this.selectionListener.onMessageToggled(postId, checked);
                }
            }
        });
        // Stored as the tag; bindView and MessageItemClickListener read the holder back from it.
        convertView.setTag(holder);
        return convertView;
    }
}
