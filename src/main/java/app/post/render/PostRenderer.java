/*
 * Binds one post row from a database cursor into a recycled view holder: author name and avatar,
 * message blocks, optional collapsible contents, attachment images and names, a relative creation
 * time and an optional status emoji. bindPost takes one of two paths. A post still being sent, or
 * one that failed, is drawn from its raw contents column and the sending_attachments table. A
 * stored post goes through renderMessages, which reads post_messages, and renderAttachments, which
 * reads AttachmentStore. Text views in the messages layout are reused by position and surplus ones
 * removed. The shared textRenderer's mention set is replaced before each formatting pass, so
 * formatting reflects only the post being bound.
 */
package app.post.render;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;

import app.main.AppUtils;
import app.main.Session;

import app.api.AppRequestManager;
import app.api.VelvitorApi;

import app.permission.DownloadManagerFactory;
import permission.PermissionUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.db.AccountStore;
import app.db.AttachmentStore;
import app.db.CurrentSpace;
import app.db.PostTextBuilder;

import download.DialogCancelListener;
import download.MessageFileUtils;
import download.DownloadProgressDialog;

import app.util.CursorUtils;


import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.preview.PreviewImageActivity;
import velvitor.android.view.AccountDialogLayout;
import velvitor.android.view.MentionViewHolder;

import app.post.render.MessageFormatter.LineStyle;
import app.post.render.MessageFormatter.PostSpanSource;

import app.chat.model.MentionUser;
import app.chat.model.UserStatus;

/**
 * Holds resources, preferences and stores read once in the constructor, so one instance can bind
 * many rows cheaply; a preference or space change takes effect only in a new instance.
 */
public final class PostRenderer {
    /**
     * One static gray drawable shared as the background of pending-upload boxes and as the Glide
     * placeholder for attachment images.
     */
    public static final ColorDrawable placeholder = new ColorDrawable(0xffeeeeee);

    public final Context context;
    /**
     * Boxed so it can be null, which hands the choice back to each row.
     */
    public final Boolean contentsCollapsed;
    public final AppRequestManager imageLoader;
    /**
     * Pixel height of list images: the fixed height in addImage, the height cap for pending
     * uploads, and the height bound bindPost passes to renderAttachments.
     */
    public final int imageHeight;
    public final String editedLabel;
    /**
     * Uses scaledDensity, so the user's font scale also enlarges stored image dimensions when they
     * are converted to pixels.
     */
    public final float density;
    public final int margin;
    public final LayoutInflater inflater;

    /**
     * Shared by every row; its mentionRule is overwritten per post, so a formatting call uses
     * whatever mentions were set last.
     */
    public final PostSpanSource textRenderer;

    public final app.session.UserStatusStore userStatusStore;
    /**
     * When true, mentions display the account's full_name column instead of its name column.
     */
    public final boolean useUserName;

    /**
     * The cast holds only if Glide.with returns an AppRequestManager for this context; otherwise
     * construction throws ClassCastException.
     */
    public PostRenderer(Context context, Boolean contentsCollapsed, AccountDialogLayout.MentionListener mentionListener) {
        this.context = context;
        this.contentsCollapsed = contentsCollapsed;
        this.imageLoader = (AppRequestManager) Glide.with(context);
        Resources resources = context.getResources();
        imageHeight = resources.getDimensionPixelSize(R.dimen.image_height_in_list);
        editedLabel = resources.getString(R.string.label_edited);
        density = resources.getDisplayMetrics().scaledDensity;
        margin = resources.getDimensionPixelSize(R.dimen.margin);
        this.inflater = LayoutInflater.from(context);
        textRenderer = new PostSpanSource(AccountStore.getAccountName(AccountStore.getMyAccountId()), mentionListener);
        // Statuses are looked up within the space that is current at construction time.
        userStatusStore = new app.session.UserStatusStore(VelvitorApp.instance.dbHelper, CurrentSpace.getCurrentSpaceKey());

        useUserName = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("message_use_user_name_instead_of_unique_id", false);
    }

    /**
     * Caches the child views of one post row so rebinding avoids repeated lookups; postId stays -1
     * until bindPost runs.
     */
    public static class ViewHolder {
        public TextView nameText;
        public TextView createdAtText;

        public ViewGroup messagesLayout;
        public ViewGroup contentsLayout;
        public TextView contentsTitleText;
        public TextView contentsText;
        public TextView fieldsText;
        public TextView notificationFieldsText;

        public ViewGroup imagesLayout;
        public ViewGroup attachmentsLayout;

        public TextView userStatusEmojiText;

        public long postId = -1L;
        public MentionViewHolder avatar;

        /**
         * Must run before bindPost. The four contents views are searched inside contentsLayout, so
         * that view must exist, while userStatusEmojiText may be missing and is then left null and
         * skipped later.
         */
        public final void bindViews(Activity activity, View v, AccountDialogLayout.MentionListener mentionListener) {
            avatar = new MentionViewHolder(activity, (ImageView) v.findViewById(R.id.account_image), mentionListener);
            nameText = (TextView) v.findViewById(R.id.account_name_text);
            createdAtText = (TextView) v.findViewById(R.id.created_at_text);

            messagesLayout = (ViewGroup) v.findViewById(R.id.messages_layout);
            contentsLayout = (ViewGroup) v.findViewById(R.id.contents_layout);
            contentsTitleText = (TextView) contentsLayout.findViewById(R.id.contents_title_text);
            contentsText = (TextView) contentsLayout.findViewById(R.id.contents_text);
            fieldsText = (TextView) contentsLayout.findViewById(R.id.contents_fields);
            notificationFieldsText = (TextView) contentsLayout.findViewById(R.id.contents_notification_fields);
            imagesLayout = (ViewGroup) v.findViewById(R.id.images_layout);
            attachmentsLayout = (ViewGroup) v.findViewById(R.id.attachments_layout);
            userStatusEmojiText = (TextView) v.findViewById(R.id.userStatusEmojiText);

            if (userStatusEmojiText != null) {
                userStatusEmojiText.setOnClickListener(new UserStatusClickListener(this, activity, mentionListener));
            }
        }

        /**
         * Works only if the view already holds a Spannable; plain String text is left unchanged.
         * Each match gets its own background span, so calling twice stacks spans over the same
         * ranges.
         */
        public static void highlight(TextView textView, Pattern keywordPattern, int color) {
            CharSequence c = textView.getText();
            if (!(c instanceof Spannable)) return;

            Spannable text = (Spannable) c;
            Matcher matcher = keywordPattern.matcher(text);
            while (matcher.find()) {
                text.setSpan(new BackgroundColorSpan(color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Reads fixed cursor columns: 0 id, 1 raw contents or title, 2 body text, 3 has-fields flag, 4
     * account id, 5 name, 6 avatar URL, 7 has-attachments flag, 8 edited flag, 10 created_at, 11
     * collapsed flag, 18 failed flag. Every visible part of the holder is reset, so a recycled row
     * shows nothing from its previous post.
     */
    public final void bindPost(ViewHolder holder, Cursor post) {
        holder.postId = post.getLong(0);
        final boolean failed = CursorUtils.getBoolean(post, 18);
        // a created_at of 1 or less marks a post that is still being sent
        final boolean posting = !failed && post.getLong(10) <= 1L;
        // The avatar holder gets the post and account ids so its click handling refers to this
        // row.
        holder.nameText.setText(AppUtils.toDisplayText(post.getString(5)));

        holder.avatar.postId = holder.postId;
        holder.avatar.accountId = post.getInt(4);
        AppUtils.loadImage(post.getString(6), holder.avatar.imageView);
        final long createdAt = post.getLong(10);
        if (posting || failed) {
            final String contents = post.getString(1);
            ViewGroup messagesLayout = holder.messagesLayout;
            // A pending post has no mention rows yet, so the set is cleared; otherwise mentions
            // from the previously bound post would still be matched.
            textRenderer.mentionRule.setMentions(Collections.<MentionUser>emptySet());
            final int childCount = messagesLayout.getChildCount();
            // Each parsed block reuses the child view at its index, or gets a new one; only blocks
            // after the first get a top margin.
            List<Pair<LineStyle, String>> blocks = MessageFormatter.parseBlocks(contents);
            int i = 0;
            for (Pair<LineStyle, String> block : blocks) {
                final TextView tv;
                if (i < childCount) {
                    tv = (TextView) messagesLayout.getChildAt(i);
                } else {
                    tv = createTextView(i > 0, false);
                    messagesLayout.addView(tv);
                }
                LineStyle style = block.first;
                String s = block.second;
                // Only styles that render markdown get spans; other styles show the block text
                // unchanged.
                final CharSequence formatted = style.renderMarkdown ? MessageFormatter.toSpannable(s, textRenderer) : s;
                style.render(tv, 14, formatted);
                i++;
            }
            final int blockCount = blocks.size();
            // Drops views left from a longer previous binding: with 5 children and 2 blocks, 3
            // views are removed starting at index 2.
            if (childCount > blockCount) {
                messagesLayout.removeViews(blockCount, childCount - blockCount);
            }
            // Column 1 was used above as the message text, so the contents section has no separate
            // title to show.
            holder.contentsLayout.setVisibility(View.GONE);
        } else {
            // Stored posts use the per-message rows, with non-selectable text at size 14 and
            // column 8 deciding the edited label.
            renderMessages(holder.postId, holder.messagesLayout, CursorUtils.getBoolean(post, 8), false, 14);
            String title = post.getString(1);
            if (TextUtils.isEmpty(title)) {
                holder.contentsLayout.setVisibility(View.GONE);
            } else {
                holder.contentsLayout.setVisibility(View.VISIBLE);
                holder.contentsTitleText.setText(
                        AppUtils.toDisplayText(MessageFormatter.toSpannable(title, MessageFormatter.linkEmojiSource)));
                // A non-null contentsCollapsed overrides the per-post flag in column 11 for every
                // row.
                boolean collapsed = contentsCollapsed == null ? CursorUtils.getBoolean(post, 11) : contentsCollapsed.booleanValue();
                final String contentsText = post.getString(2);
                final boolean hasFields = CursorUtils.getBoolean(post, 3);

                if (collapsed) {
                    // The expand arrow appears only when there is something to expand: body text
                    // or fields.
                    int drawable = TextUtils.isEmpty(contentsText) && !hasFields
                            ? 0 : R.drawable.ic_arrow_down_filled_black;
                    holder.contentsTitleText.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, drawable, 0);
                    // A recycled row drops the body and fields of the post it showed before.
                    MessageFormatter.bindText(holder.contentsText, null);
                    MessageFormatter.bindText(holder.fieldsText, null);
                    MessageFormatter.bindText(holder.notificationFieldsText, null);
                } else {
                    // Notification text is built first because buildPostFieldsText is told whether
                    // it came out empty.
                    SpannableStringBuilder notificationFields = hasFields
                            ? PostTextBuilder.buildNotificationText(holder.postId) : null;

                    SpannableStringBuilder fields = hasFields
                            ? PostTextBuilder.buildPostFieldsText(holder.postId, TextUtils.isEmpty(notificationFields)) : null;

                    MessageFormatter.bindText(holder.contentsText, MessageFormatter.toSpannable(contentsText,
                            MessageFormatter.fullSource));

                    MessageFormatter.bindText(holder.fieldsText, fields);

                    MessageFormatter.bindText(holder.notificationFieldsText, notificationFields);

                    // The expanded state shows no arrow drawable.
                    holder.contentsTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }

        // Each old image child is passed to AppUtils.clearImage before all children are dropped.
        ViewGroup imagesLayout = holder.imagesLayout;
        final int childCount = imagesLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            AppUtils.clearImage(imagesLayout.getChildAt(i));
        }
        // Images start INVISIBLE and attachment names GONE; each add below switches its layout to
        // VISIBLE, so a post without attachments keeps the image layout's space but shows nothing.
        imagesLayout.setVisibility(View.INVISIBLE);
        imagesLayout.removeAllViews();
        holder.attachmentsLayout.setVisibility(View.GONE);
        holder.attachmentsLayout.removeAllViews();

        // Column 7 gates both attachment paths; a post without it keeps the cleared layouts.
        if (CursorUtils.getBoolean(post, 7)) {
            if (posting || failed) {
                inflateSendingAttachments(holder.postId, holder.imagesLayout,
                        holder.attachmentsLayout);
            } else {
                renderAttachments(holder.postId, holder.imagesLayout, holder.attachmentsLayout,
                        0, imageHeight);
            }
        }

        if (failed) {
            holder.createdAtText.setText(R.string.message_sending_failed);
        } else if (posting) {
            holder.createdAtText.setText(R.string.message_sending);
        } else {
            // A negative duration, for example from clock skew, falls into the first bucket.
            // Thresholds sit at half units so rounding never shows a bucket's next value: 59400 ms
            // rounds to 59 seconds, while 125000 ms passes 90000 and rounds to 2 minutes.
            final long duration = new Date().getTime() - createdAt;
            final String createdAtText;
            if (duration < 10000) {// 10 sec
                createdAtText = AppUtils.getString(R.string.datetime_now);
            } else if (duration < 59500) {// 59.5 sec
                createdAtText = VelvitorApp.instance.getString(R.string.datetime_seconds, Math.round(duration / 1000.0f));
            } else if (duration < 90000) {// 90 sec
                createdAtText = AppUtils.getString(R.string.datetime_minute);
            } else if (duration < 59.5D * 60000D) {// 59.5 min
                createdAtText = VelvitorApp.instance.getString(R.string.datetime_minutes, Math.round(duration / 60000.0f));
            } else if (duration < 90 * 60000) {// 90 min
                createdAtText = AppUtils.getString(R.string.datetime_hour);
            } else if (duration < 23.5D * 60D * 60000D) {// 23.5 hour
                createdAtText = VelvitorApp.instance.getString(R.string.datetime_hours, Math.round(duration / 3600000.0f));
            } else if (duration < 42 * 3600000) {// 42 hour
                createdAtText = AppUtils.getString(R.string.datetime_day);
            } else if (duration < 30L * 86400000) {// 30 day
                createdAtText = VelvitorApp.instance.getString(R.string.datetime_days, Math.round(duration / 86400000.0f));
            } else {
                DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                String dateText = format.format(new Date(createdAt));
                // The cast applies to 365 before multiplying, keeping 31536000000 from overflowing
                // an int.
                if (duration < (long) 365 * 86400000) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(createdAt);
                    String yearText = String.valueOf(calendar.get(Calendar.YEAR));
                    // Under a year old, the post's own year and any commas, hyphens, periods,
                    // slashes, bars or whitespace around it are stripped from the medium date; the
                    // character range from comma to slash supplies the hyphen and period.
                    createdAtText = dateText.replaceAll("[,-/|\\s]*" + yearText + "[,-/|\\s]*", "");
                } else {
                    createdAtText = dateText;
                }
            }
            holder.createdAtText.setText(createdAtText);
        }

        if (holder.userStatusEmojiText != null) {
            // Status is looked up by author account id and shown only when it has no clear time, a
            // clear time of 0, or one still in the future.
            UserStatus status = userStatusStore.getUserStatus(post.getInt(4));
            // Hidden first so a recycled row drops the previous author's status when this one has
            // none or it has expired.
            holder.userStatusEmojiText.setVisibility(View.GONE);
            if (status != null && (status.clearAt == null || status.clearAt == 0
                    || System.currentTimeMillis() < status.clearAt)) {
                // The account id is stored as a tag, presumably for UserStatusClickListener.
                holder.userStatusEmojiText.setTag(status.accountId);
                holder.userStatusEmojiText.setVisibility(View.VISIBLE);
                holder.userStatusEmojiText.setText(AppUtils.toDisplayText(MessageFormatter.toSpannable(status.emoji,
                        MessageFormatter.linkEmojiSource)));
            }
        }
        holder.nameText.requestLayout();
    }

    /**
     * Adds one name view per pending attachment, in send order, and a gray box for those with
     * positive stored dimensions. Example with density 2 and imageHeight 300: a 100x120 image
     * scales to 200x240 because 240 is under 300. A 400x300 image would scale to 600 tall, so
     * height is capped at 300 and width becomes 400 * 300 / 300 = 400, a ratio taken from the raw
     * dimensions.
     */
    private void inflateSendingAttachments(long postId, ViewGroup imagesLayout,
            ViewGroup attachmentsLayout) {

        Cursor attachments = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
                "select file_name, width, height from sending_attachments"
                + " where sending_post_id = ? order by no",
                new String[]{Long.toString(postId)});

        // A row without width or height still gets a name view but no box.
        while (attachments.moveToNext()) {
            String attachmentName = attachments.getString(0);
            int imageWidth = attachments.getInt(1);
            int imageHeight = attachments.getInt(2);

            final TextView attachmentTextView = (TextView) inflater.inflate(
                    R.layout.attachment_name, attachmentsLayout, false);
            attachmentTextView.setText(attachmentName);
            attachmentsLayout.addView(attachmentTextView);
            attachmentsLayout.setVisibility(View.VISIBLE);

            if (imageWidth > 0 && imageHeight > 0) {
                View preview = new View(context);
                preview.setBackground(placeholder);
                int viewWidth;
                int viewHeight;
                if (imageHeight * density < this.imageHeight) {
                    viewWidth = (int) (imageWidth * density);
                    viewHeight = (int) (imageHeight * density);
                } else {
                    viewHeight = this.imageHeight;
                    viewWidth = imageWidth * viewHeight / imageHeight;
                }
                imagesLayout.addView(preview, viewWidth, viewHeight);
                imagesLayout.setVisibility(View.VISIBLE);
            }
        }
        attachments.close();
    }

    /**
     * Loads the post's mentions, sets them on the shared renderer, then renders each post_messages
     * row into a reused or new text view in order. When the post is edited, the label goes at the
     * end of the last message if it can take spans; otherwise it gets a line of its own. Surplus
     * children from a previous binding are removed last.
     */
    public final void renderMessages(long postId, final ViewGroup messagesLayout, boolean hasEdited,
            boolean showLinks, final int textSize) {
        final int childCount = messagesLayout.getChildCount();
        // A LinkedHashSet keeps query order and drops entries that MentionUser.equals treats as
        // duplicates.
        Set<MentionUser> mentions = new LinkedHashSet<>();
        Cursor mentionedAccounts = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
                "select a._id, a.name, a.full_name, a.is_bot from post_mention_names pmn inner join accounts a" +
                        " on a.name = pmn.name" +
                        " where post_id = ?",
                new String[]{String.valueOf(postId)});
        while (mentionedAccounts.moveToNext()) {
            String displayName = useUserName ? mentionedAccounts.getString(2) : mentionedAccounts.getString(1);
            mentions.add(new MentionUser(mentionedAccounts.getInt(0),
                    mentionedAccounts.getString(1), mentionedAccounts.getString(2), displayName, mentionedAccounts.getInt(3) == 1));
        }
        mentionedAccounts.close();
        // Must happen before the message loop, since toSpannable with textRenderer reads these
        // mentions.
        textRenderer.mentionRule.setMentions(mentions);

        Cursor messages = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
                "select kind, message from post_messages where post_id = ? order by no",
                new String[]{Long.toString(postId)});
        boolean editedInserted = !hasEdited;
        while (messages.moveToNext()) {
            // An unknown kind string makes Enum.valueOf throw IllegalArgumentException and aborts
            // the bind.
            LineStyle style = LineStyle.valueOf(messages.getString(0));
            final TextView tv;
            final int pos = messages.getPosition();
            if (pos < childCount) {
                tv = (TextView) messagesLayout.getChildAt(pos);
            } else {
                // The first message gets no top margin; later ones do.
                tv = createTextView(!messages.isFirst(), showLinks);
                messagesLayout.addView(tv);
            }
            String s = messages.getString(1);
            final CharSequence formatted = style.renderMarkdown ? MessageFormatter.toSpannable(s, textRenderer) : s;
            // The label fits only on a NORMAL last message whose formatted text is a
            // SpannableStringBuilder; a plain String from a non-markdown style cannot take it.
            if (hasEdited && messages.isLast() && style == LineStyle.NORMAL && formatted instanceof SpannableStringBuilder) {
                appendEditedLabel(((SpannableStringBuilder) formatted).append(" "));
                editedInserted = true;
            }
            style.render(tv, textSize, formatted);
        }
        messages.close();
        // one more line is needed when the edited label could not be appended to the last message
        final int count = messages.getCount() + (editedInserted ? 0 : 1);

        // Example: three messages with a code block last give count 4; a fourth existing child at
        // index 3 is reused, otherwise a new view is appended.
        if (!editedInserted) {
            final TextView tv;
            if (count <= childCount) {
                tv = (TextView) messagesLayout.getChildAt(count - 1);
            } else {
                tv = createTextView(true, showLinks);
                messagesLayout.addView(tv);
            }
            SpannableStringBuilder b = new SpannableStringBuilder();
            appendEditedLabel(b);
            LineStyle.NORMAL.render(tv, textSize, b);
        }

        // Removes children past count, which now includes any extra label line.
        if (childCount > count) {
            messagesLayout.removeViews(count, childCount - count);
        }
    }

    /**
     * The appearance span covers only the appended label, so earlier text keeps its own styling.
     */
    public final void appendEditedLabel(SpannableStringBuilder b) {
        TextAppearanceSpan span = new TextAppearanceSpan(context, R.style.EditedTextAppearance);
        int start = b.length();
        b.append(editedLabel);
        b.setSpan(span, start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * top marks a view that is not first in its layout and gives it a top margin of twice the
     * margin dimension; other views get the parent's default layout params when added. showLinks
     * makes text selectable and lets SpanMovementMethod handle span clicks.
     */
    public final AppCompatTextView createTextView(boolean top, boolean showLinks) {
        final AppCompatTextView tv = new AppCompatTextView(context, null);
        if (showLinks) {
            tv.setTextIsSelectable(true);
            tv.setMovementMethod(SpanMovementMethod.getInstance());
        }
        if (top) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, margin * 2, 0, 0);
            tv.setLayoutParams(params);
        }
        return tv;
    }

    /**
     * Adds preview images for a post's links in order: a link whose content type starts with
     * image/ loads the link URL itself, and any other link loads its image_url only when it is on
     * one particular host. Only the url, content_type and image_url columns are read.
     */
    public final void addLinkPreviews(long postId, ViewHolder holder) {
        final ViewGroup container = holder.imagesLayout;
        Cursor linkPreviews = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
                "select l.url, content_type, title, description, image_url, twitter_html, embed" +
                " from post_links pl" +
                " inner join links l on l.url = pl.url" +
                " where post_id = ? order by no",
                new String[]{Long.toString(postId)});
        while (linkPreviews.moveToNext()) {
            String postUrl = linkPreviews.getString(0);
            String contentType = linkPreviews.getString(1);
            if (contentType.startsWith("image/")) {
                addImage(container, postUrl);
            } else {
                String imageUrl = linkPreviews.getString(4);

                if (imageUrl != null && imageUrl.startsWith("https://media.giphy.com/")) {
                    addImage(container, imageUrl);
                }
            }
        }
        linkPreviews.close();
    }

    /**
     * Each image spans the container width at imageHeight pixels; the width override
     * Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so only height is bounded.
     */
    public final void addImage(ViewGroup container, String imageUrl) {
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        container.addView(image, LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);
        container.setVisibility(View.VISIBLE);
        RequestBuilder<Drawable> requestBuilder = imageLoader
                .asDrawable().load(imageUrl);
        requestBuilder
                .override(Integer.MIN_VALUE, imageHeight).listener(VelvitorApi.imageListener)
                .into(image);
    }

    /**
     * viewWidth or viewHeight of 0 means that dimension is unbounded; bindPost passes 0 and
     * imageHeight. Image attachments get an ImageView sized from thumbnail dimensions; with
     * attachmentsLayout non-null, every attachment also gets a name view whose click opens the
     * image preview, or, for non-images, a download dialog.
     */
    public final void renderAttachments(final long postId, ViewGroup imagesLayout,
            ViewGroup attachmentsLayout, final int viewWidth, final int viewHeight) {

        ArrayList<AttachmentStore.Attachment> attachments = AttachmentStore.getPostAttachments(postId);
        if (!attachments.isEmpty()) {
            SparseArray<AttachmentStore.Thumbnail> thumbnails = AttachmentStore.getAttachmentThumbnails(postId,
                    viewWidth, viewHeight);

            for (final AttachmentStore.Attachment attachment : attachments) {
                View.OnClickListener onClickImage = null;
                // isImage is treated as tri-state: TRUE and null both load as images, and only
                // FALSE skips the image view.
                if (!Boolean.FALSE.equals(attachment.isImage)) {
                    final ImageView image = new ImageView(context);
                    image.setAdjustViewBounds(true);
                    onClickImage = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click before the image has loaded does nothing, so the preview
                            // always starts from a drawn image.
                            if (image.getDrawable() == null) {
                                return;
                            }

                            final Context ctx = context;
                            final Rect bounds = new Rect();
                            image.getGlobalVisibleRect(bounds);
                            Intent intent = new Intent(context, PreviewImageActivity.class);
                            // The on-screen bounds of the tapped image are passed so the preview
                            // activity can start from them.
                            intent.putExtra("startBounds", bounds);
                            intent.putExtra("postId", postId);
                            intent.putExtra("attachmentNo", attachment.no);
                            ctx.startActivity(intent);
                        }
                    };
                    image.setOnClickListener(onClickImage);
                    imagesLayout.addView(image);
                    imagesLayout.setVisibility(View.VISIBLE);

                    AttachmentStore.Thumbnail thumbnail = thumbnails.get(attachment.no);
                    // With a thumbnail its type is added as a query parameter; without one the
                    // plain attachment URL is used.
                    String url = attachment.url + (thumbnail != null ? "?type=" + thumbnail.type : "");
                    int width = thumbnail == null ? 0 : thumbnail.width;
                    int height = thumbnail == null ? 0 : thumbnail.height;

                    ViewGroup.LayoutParams layoutParams = image.getLayoutParams();

                    int targetWidth;
                    int targetHeight;
                    // Example with density 2, viewWidth 0 and viewHeight 300: a 100x100 thumbnail
                    // scales to 200x200, fits both bounds, and loads at SIZE_ORIGINAL. A 400x300
                    // thumbnail scales to 600 tall, MAX_VALUE / 400 is at least 300 / 300, so the
                    // view becomes 400x300 and targetWidth becomes 1.
                    if (width > 0 && height > 0) {
                        targetWidth = viewWidth == 0 ? Integer.MAX_VALUE : viewWidth;
                        targetHeight = viewHeight == 0 ? Integer.MAX_VALUE : viewHeight;
                        float scaledHeight = height * density;
                        float scaledWidth;
                        if (scaledHeight < targetHeight && (scaledWidth = width * density) < targetWidth) {
                            layoutParams.width = (int) scaledWidth;
                            layoutParams.height = (int) scaledHeight;
                            targetWidth = Integer.MIN_VALUE;
                            targetHeight = Integer.MIN_VALUE;
                        } else if (targetWidth / width >= targetHeight / height) {
                            layoutParams.width = width * targetHeight / height;
                            layoutParams.height = targetHeight;
                            targetWidth = 1;
                        } else {
                            layoutParams.width = targetWidth;
                            layoutParams.height = height * targetWidth / width;
                            targetHeight = 1;
                        }
                    } else {
                        // Without usable thumbnail dimensions, an unbounded side is requested as 1
                        // pixel and the layout params are left as added.
                        targetWidth = viewWidth == 0 ? 1 : viewWidth;
                        targetHeight = viewHeight == 0 ? 1 : viewHeight;
                    }

                    // With no height bound a top margin separates stacked images; the cast
                    // requires imagesLayout to give its children LinearLayout params.
                    if (viewHeight == 0) {
                        Resources resources = context.getResources();
                        int flowLayoutMargin = resources.getDimensionPixelSize(R.dimen.flowlayout_margin);
                        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) image.getLayoutParams();
                        p.setMargins(0, flowLayoutMargin, 0, 0);
                    }

                    GlideUrl glideUrl = VelvitorApi.buildGlideUrl(url);
                    AppRequestManager loader = imageLoader;
                    // Unknown-type attachments get an AttachmentRequestListener for their post and
                    // attachment, known images the shared listener; the thumbnail request loads
                    // alongside the full image.
                    RequestBuilder<Drawable> requestBuilder = loader
                            .asDrawable().load(glideUrl)
                            .placeholder(placeholder)
                            .override(targetWidth, targetHeight)
                            .listener(attachment.isImage == null ?
                                    new AttachmentRequestListener(postId, attachment) : VelvitorApi.imageListener)
                            .thumbnail(VelvitorApi.loadThumbnail(loader, attachment, thumbnail));
                    requestBuilder
                        .into(new ImageTarget(this, image, viewWidth, viewHeight));
                }

                // A null attachmentsLayout skips name views entirely, including for non-image
                // attachments.
                if (attachmentsLayout != null) {
                    TextView attachmentView = (TextView) inflater.inflate(
                            R.layout.attachment_name, attachmentsLayout, false);
                    attachmentView.setText(attachment.fileName);

                    // Image attachments reuse the image's preview click, so tapping the name
                    // before loading also does nothing.
                    if (onClickImage != null) {
                        attachmentView.setOnClickListener(onClickImage);
                    } else {
                        attachmentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Offers cancel, preview and download; both actions fetch the
                                // attachment URL with the session's access token.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(attachment.fileName);
                                builder.setNeutralButton(R.string.button_cancel, null);
                                builder.setNegativeButton(R.string.button_preview,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Context ctx = context;
                                                // The cast requires the renderer's context to be an
                                                // Activity; without storage permission the click
                                                // ends here.
                                                if (!PermissionUtils.hasStoragePermission((Activity) ctx)) {
                                                    return;
                                                }
                                                AttachmentStore.Attachment a = attachment;
                                                DownloadProgressDialog loadingDialog = new DownloadProgressDialog();
                                                // The loading dialog and download id are stored in
                                                // static fields of MessageFileUtils, so only
                                                // the most recent preview download is tracked there.
                                                // Every id is still added to downloadIds.
                                                MessageFileUtils.progressDialog = loadingDialog;
                                                String message = ctx.getString(R.string.downloading);
                                                DialogCancelListener cancelListener = new DialogCancelListener(ctx);
                                                View dialogView = LayoutInflater.from(ctx)
                                                        .inflate(R.layout.view_loading_dialog, null);
                                                TextView messageView = (TextView) dialogView.findViewById(R.id.messageView);
                                                View backgroundView = (ConstraintLayout) dialogView.findViewById(R.id.backgroundContainerView);
                                                CardView cardView = (CardView) dialogView.findViewById(R.id.cardView);
                                                messageView.setText(message);
                                                backgroundView.setBackgroundColor(Color.parseColor("#70000000"));
                                                cardView.setCardBackgroundColor(Color.parseColor("#80000000"));
                                                // Cancelling the dialog goes to
                                                // DialogCancelListener.
                                                loadingDialog.dialog = new Dialog(ctx, R.style.LoadingDialogTheme);
                                                loadingDialog.dialog.setContentView(dialogView);
                                                loadingDialog.dialog.setOnCancelListener(cancelListener);
                                                loadingDialog.dialog.show();
                                                Session pref = VelvitorApp.instance.session;
                                                Uri uri = Uri.parse(a.url);
                                                DownloadManager.Request request = MessageFileUtils.createRequest(uri,
                                                        a.fileName, pref.getAccessToken());
                                                // A preview download runs without a system
                                                // notification, while the download button below
                                                // shows one on completion.
                                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                                                long downloadId = MessageFileUtils.currentDownloadId =
                                                        DownloadManagerFactory.get(ctx).enqueue(request);
                                                MessageFileUtils.pendingDownloadIds.add(downloadId);
                                            }
                                        });
                                builder.setPositiveButton(R.string.button_download,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Context ctx = context;
                                                if (!PermissionUtils.hasStoragePermission((Activity) ctx)) {
                                                    return;
                                                }
                                                AttachmentStore.Attachment a = attachment;
                                                Session pref = VelvitorApp.instance.session;
                                                Uri uri = Uri.parse(a.url);
                                                DownloadManager.Request request = MessageFileUtils.createRequest(uri,
                                                        a.fileName, pref.getAccessToken());
                                                request.setNotificationVisibility(
                                                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                                // This download id is not recorded in
                                                // MessageFileUtils.
                                                DownloadManagerFactory.get(ctx).enqueue(request);
                                            }
                                        });
                                builder.show();
                            }
                        });
                    }

                    attachmentsLayout.addView(attachmentView);
                    attachmentsLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
