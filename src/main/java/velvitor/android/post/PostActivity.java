/*
 * Shows one post with its older conversation, likes, attachments, link previews and a reply box,
 * and keeps them in step with the local database and the server. onCreate wires the views. If the
 * post is stored locally, it binds it at once through buildPostData and bindPost, then starts a
 * FetchPostTask whose progress callback binds again from the refreshed database. Only a bind with
 * fullView set runs the one-time reply-box, attachment and link setup. Likes change LikeState
 * optimistically first; LikeTask then writes them locally, can reload the likers and calls the
 * server. A long press enters selection mode. A PostReceiver listener either refetches this post
 * or counts new posts in the topic for a slide-in notice.
 */
package velvitor.android.post;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import app.api.ApiAction;
import api.CaptureFiles;
import app.api.PostReceiver;
import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import viewmodel.TopicViewModel;

import app.widget.TwitterCardView;

import app.ui.AccountSelectListener;
import app.ui.BackClickListener;
import app.ui.LikeState;
import app.ui.LinkClickListener;
import app.ui.MoreMenuClickListener;
import app.ui.SelectionChangeListener;
import app.ui.OpenTopicCallback;
import app.ui.CancelSelectionClickListener;
import app.ui.SelectionCheckListener;
import app.ui.ShareMenuClickListener;
import app.ui.ToolbarMenuListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;


import app.chat.model.Post;
import app.chat.model.UserStatus;

import org.json.JSONException;
import org.json.JSONObject;

import app.post.render.MessageFormatter;
import app.post.render.PostRenderer;
import app.post.render.SpanMovementMethod;

import backlog.BacklogIntents;

import app.session.UserStatusStore;

import app.db.AccountDao;
import app.db.AccountStore;
import app.db.CurrentSpace;
import app.db.PostLikes;
import app.db.PostRepository;
import app.db.PostTextBuilder;
import app.db.TopicStore;

import app.twitter.TwitterEmbeds;
import app.twitter.TwitterModel;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;
import velvitor.android.analytics.AppEventBuilder;
import velvitor.android.common.VelvitorApiException;
import velvitor.android.newpost.NewPostLayout;
import velvitor.android.selection.PostTarget;
import velvitor.android.selection.SelectionController;
import velvitor.android.topic.TopicActivity;
import velvitor.android.view.AccountDialogLayout;
import velvitor.android.view.ErrorLayout;
import velvitor.android.view.MentionViewHolder;
import velvitor.android.likesactivity.LikesLayout;

import app.main.AppUtils;

public class PostActivity extends AppCompatActivity {
    public TextView accountFullNameText;
    public TextView accountNameText;
    /**
     * Holds the main post's author avatar. bindPost writes the post and account ids into it, and
     * setSelectionMode removes its click listener and later restores it.
     */
    public MentionViewHolder accountLayout;

    /**
     * bindPost tags this view with the author's account name, and its click handler reads that tag
     * to open the account dialog.
     */
    public TextView statusEmojiText;

    public TextView createdAtText;
    public TextView contentsTitleText;
    public TextView contentsText;
    public TextView contentsFieldsText;
    public TextView notificationFieldsText;
    /**
     * Receives the main post's messages from PostRenderer.renderMessages, both on bind and after
     * an edit.
     */
    public ViewGroup messagesLayout;
    public ViewGroup verticalLayout;
    public View contentsLayout;
    /**
     * Looked up only in enterSelectionMode, so it stays null until the first long press;
     * dismissSelection checks for that.
     */
    public CheckBox mainCheckbox;
    public NewPostLayout newPostLayout;

    public MoreActionButton moreActionButton;

    public ScrollView scrollView;
    public ErrorLayout errorLayout;
    public LikesLayout likesLayout;
    /**
     * bindPost makes this visible only when the ancestor query returned rows, linking the main
     * post to the older conversation.
     */
    public View timelineToParent;

    public View progressBar;
    public View notificationLayout;

    public ImageButton likeButton;

    public View selectMainPostLayout;

    /**
     * Kept across recreation through the saved-state bundle, and handed to BacklogIntents when a
     * backlog issue result arrives.
     */
    public PostTarget createdTalk;

    public LikeState likeState;

     /**
      * Read by the status emoji click handler, which does nothing while selection is on.
      */
     public boolean selectionMode = false;

    /**
     * Created by the first enterSelectionMode call; setSelectionMode uses it directly, so that
     * call must come first.
     */
    public SelectionController selectionHelper;

    public TopicViewModel viewModel;

    public UserStatusStore dataStore;

    public PostRenderer attachmentsHelper;
    public LinksLayout linksLayout;
    public TalkLabel talkLabel;
    public OlderConversationLayout olderLayout;
    public Toolbar toolbar;
    /**
     * Built on the first updateLike call and shared by every LikeTask. onProgress always writes
     * into the main post's like views. Only tasks started with reload set report progress, and
     * those all target the main post.
     */
    public WeakAsyncTask.Callback<Pair<List<String>, Boolean>, Void> likeCallback;
    public OpenTopicCallback uploadCallback;

    /**
     * Read from the intent, with -1 when it is absent; a negative value leaves onCreate without
     * any view setup.
     */
    public long postId;
    /**
     * Taken from the locally stored post when there is one, otherwise from the intent, again with
     * -1 when it is absent.
     */
    public long topicId;
    public AppEvent.EntryPointTab entrypointTab;
    /**
     * Registered at the end of onCreate's setup and unregistered in onDestroy; onPause clears its
     * ready flag and onResume resumes it.
     */
    public final PostReceiver notifier = new PostReceiver(this);
    /**
     * Ids of other posts in this topic seen by the post listener. Because it is a set, repeated
     * events for one post count once in the notice.
     */
    public final HashSet newMessageIds = new HashSet();
    /**
     * Set by the more-action button's delete callback, so onPause skips auto-saving a reply to a
     * post that is gone.
     */
    public boolean postDeleted;
    /**
     * Maps a post id to the like view that was disabled while its LikeTask runs, so onFinished can
     * enable it again.
     */
    public final HashMap pendingLikeViews = new HashMap();
    /**
     * Shared by every FetchPostTask started from fetchPost, which is why onError can cast the task
     * to FetchPostTask.
     */
    public final WeakAsyncTask.Callback<Object, Void> loadCallback =
            new WeakAsyncTask.Callback<Object, Void>(this, false) {
                @Override
                public final void onProgress(WeakAsyncTask task, Object data) {
                    PostActivity activity = PostActivity.this;
                    // The task can report after the user has left, and binding views on a
                    // finishing activity would be wasted work: its cursors are closed unshown.
                    if (activity.isFinishing()) {
                        if (data instanceof PostActivity.PostData) {
                            ((PostActivity.PostData) data).postsCursor.close();
                            ((PostActivity.PostData) data).talksCursor.close();
                        }
                        return;
                    }
                    if (data instanceof PostActivity.PostData) {
                        PostActivity.PostData data2 = (PostActivity.PostData)data;
                        activity.bindPost(data2);
                        return;
                    }
                    // Progress that carries no PostData only sets the activity result to -1 for
                    // the caller.
                    activity.setResult(-1);
                }
                @Override
                public final void onError(WeakAsyncTask task, Exception exception) {
                    // Zero means no specific message was chosen. Only a 404 from the API picks the
                    // not-found text, which replaces the whole screen with an error that cannot be
                    // retried.
                    int messageId = 0;
                    PostActivity activity = PostActivity.this;
                    if ((exception instanceof VelvitorApiException) &&
                            (((VelvitorApiException)exception).code == 404)) {
                        messageId = R.string.error_not_found;
                    }
                    if (messageId != 0) {
                        activity.scrollView.setVisibility(View.GONE);
                        activity.progressBar.setVisibility(View.GONE);
                        activity.errorLayout.showMessage(activity.getText(messageId), false);
                        return;
                    }
                    // A network error gets the retryable error layout only on a full view. When a
                    // quiet refresh fails, it falls through to the generic error display.
                    if (AppUtils.isNetworkError(exception) && ((PostActivity.FetchPostTask)task).fullView) {
                        activity.errorLayout.showMessage(activity.getText(R.string.error_network),
                                true);
                        return;
                    }
                    AppUtils.showError(exception, activity, false);
                }
            };

    /**
     * Toggles selection mode for the main post and the older conversation. The first call builds
     * the SelectionController and attaches one check listener to both the older layout and the
     * main checkbox, whose tag carries the main post id. Later calls go straight to the toggle:
     * they enter when the checkbox is hidden and leave when it is shown.
     */
    public static void enterSelectionMode(PostActivity activity) {
        if (activity.selectionHelper == null) {
            SelectionChangeListener listener = new SelectionChangeListener(activity);
            activity.selectionHelper = new SelectionController(activity, activity.topicId,
                    new CancelSelectionClickListener(activity), listener);
            SelectionCheckListener checkListener = new SelectionCheckListener(activity);
            activity.olderLayout.setCheckedChangeListener(checkListener);
            activity.mainCheckbox = (CheckBox) activity.findViewById(R.id.main_checkbox);
            activity.mainCheckbox.setTag(Long.valueOf(activity.postId));
            activity.mainCheckbox.setOnCheckedChangeListener(checkListener);
            SelectionController controller = activity.selectionHelper;
            // "Messages from here" on one selected post marks the topic unread from that post.
            SelectionController.TalkPickListener talkPickerListener = postId -> activity.viewModel.markUnreadFrom(activity.topicId, postId);
            controller.talkPicker = talkPickerListener;
            // Views that are hidden while selecting; setSelectionMode walks this array.
            activity.actionViews = new View[]{activity.likeButton, activity.likeState.countView,
                    activity.moreActionButton};
        }
        activity.setSelectionMode(activity.mainCheckbox.getVisibility() != View.VISIBLE);
    }

    /**
     * Opens the topic screen for this post's topic; the new-messages notice button uses it.
     */
    public static void openTopic(PostActivity activity) {
        Intent intent = new Intent(activity, TopicActivity.class);
        intent.addFlags(67108864);
        intent.putExtra("topicId", activity.topicId);
        activity.startActivity(intent);
    }

    /**
     * Flips the like before any I/O. For liked false with likeCount 3, the state becomes liked
     * true with count 4, the view is rebound and animated, and updateLike starts a LikeTask with
     * TRUE. When not logged in, it starts login and changes nothing. refresh is true for the main
     * post's button and false for posts in the older layout.
     */
    public static void toggleLike(PostActivity activity, LikeState state, ImageView likeView, boolean refresh) {
        if (!AppUtils.isLoggedIn()) {
            AppUtils.startLogin(activity, false);
            return;
        }
        state.liked = state.liked ^ true;
        if (state.liked) {
            ++state.likeCount;
        } else {
            --state.likeCount;
        }
        state.bindLikeState(likeView);
        if (state.liked) {
            Animation anim = AnimationUtils.loadAnimation(likeView.getContext(), R.anim.like);
            likeView.startAnimation(anim);
        }
        activity.updateLike(state.postId, Boolean.valueOf(state.liked), likeView, refresh);
    }

    /**
     * Gathers what bindPost needs by querying the database directly, on whichever thread calls it:
     * FetchPostTask calls it in the background, and onCreate calls it on the main thread when a
     * local copy exists. The cursors it returns are open and belong to the receiver, which either
     * hands them to the older layout and talk label or closes them.
     */
    public static PostData buildPostData(long postId, boolean fullView, Post post) {
        PostData data = new PostData();
        data.fullView = fullView;
        data.account = post;
        // Selects the ancestors of postId through post_replies, ordered by _id. Each ancestor row
        // has flags for content fields, attachments, an edit gap over 30000, collapsed accounts,
        // twitter links, image links and a like by me, plus the like count. The first placeholder
        // binds my account id for the like check; the second binds postId.
        data.postsCursor = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
                "select p._id as _id, p.contents_title, p.contents_text, exists (select * from post_contents_fields" +
                        " f where f.post_id = p._id), a._id as account_id, a.full_name, a.image_url, exists " +
                        "(select * from post_attachments att where att.post_id = p._id), (p.updated_at - p.created_at)" +
                        " > 30000, p.notification, p.created_at, exists(select * from post_contents_collapsed_topic_" +
                        "accounts cl where cl.topic_id = p.topic_id and cl.account_id = p.account_id), ifnull(l.c, 0" +
                        "), ifnull(twl, 0) > 0, ifnull(iml, 0) > 0, exists (select * from post_likes l2 where l2.post_" +
                        "id = p._id and l2.account_id = ?) , 0, exists (select * from talk_posts tk where tk.post_id " +
                        "= p._id), 0 from posts p inner join accounts a on p.account_id = a._id left outer join (select" +
                        " post_id, count(post_id) c from post_likes group by post_id) l on p._id = l.post_id left o" +
                        "uter join (select post_id, sum(case when l.twitter_html is not null then 1 else 0 end) twl" +
                        ", sum(case when content_type like 'image/%' then 1 when image_url like 'https://media.giphy" +
                        ".com/%' then 1 else 0 end) iml from post_links pl inner join links l on l.url = pl.url group" +
                        " by post_id) tw on p._id = tw.post_id where exists (select * from post_replies where ancesto" +
                        "r = p._id and descendant = ?) order by p._id",
                new String[]{Integer.toString(AccountStore.getMyAccountId()), Long.toString(postId)});
        data.likers = PostLikes.getLikerImageUrls(postId);
        data.likedByMe = PostLikes.isPostLikedByMe(postId);
        // Talks that contain this post, newest first by updated_at, each name prefixed with '# '
        // for the talk label.
        data.talksCursor = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery("select _id, '# ' " +
                "|| name from talks where exists (select * from talk_posts where talk_id = _id and post_id = ?) or" +
                "der by updated_at desc", new String[]{Long.toString(postId)});
        // The notification text is built first because whether it is empty is the flag passed when
        // building the ordinary fields text.
        data.notificationFieldsText = PostTextBuilder.buildNotificationText(postId);
        data.fieldsText = PostTextBuilder.buildPostFieldsText(postId,
                android.text.TextUtils.isEmpty(data.notificationFieldsText));
        return data;
    }

    /** The likers' image URLs as LikesLayout items, none of them flagged. */
    public static List<androidx.core.util.Pair<String, Boolean>> likerItems(List<String> imageUrls) {
        List<androidx.core.util.Pair<String, Boolean>> items = new ArrayList<>(imageUrls.size());
        for (String url : imageUrls) {
            items.add(androidx.core.util.Pair.create(url, false));
        }
        return items;
    }

    /**
     * Disables likeView and starts a LikeTask on the thread pool. likeState is TRUE to like, FALSE
     * to unlike, or null to change nothing; with refresh set, the task reports the fresh likers
     * back. The view stays disabled until the task's onFinished finds it in pendingLikeViews by
     * post id and enables it.
     */
    public final void updateLike(long postId, Boolean likeState, View likeView, boolean refresh) {
        likeView.setEnabled(false);
        if (likeCallback == null) {
            likeCallback = new WeakAsyncTask.Callback(this, false) {
                @Override
                public final void onFinished(WeakAsyncTask task) {
                    PostActivity activity = PostActivity.this;
                    long id = ((LikeTask)task).postId;
                    View likeView = (View) activity.pendingLikeViews.get(id);
                    if (likeView != null) {
                        likeView.setEnabled(true);
                    }
                    activity.pendingLikeViews.remove(Long.valueOf(id));
                }
                @Override
                public final void onProgress(WeakAsyncTask task, Object data) {
                    PostActivity activity = PostActivity.this;
                    Pair pair = (Pair) data;
                    List likers = (List) pair.first;
                    boolean liked = (Boolean) pair.second;
                    // Stored data replaces the optimistic values from toggleLike: the count
                    // becomes the number of likers, and liked becomes the reported flag.
                    activity.likeState.likeCount = likers.size();
                    activity.likesLayout.setData(likerItems(likers));
                    activity.likeState.liked = liked;
                    activity.likeState.bindLikeState(activity.likeButton);
                    activity.setResult(-1);
                }
            };
        }
        PostActivity.LikeTask likeTask = new PostActivity.LikeTask(this.topicId, postId,
                this.entrypointTab, likeState, refresh, this.likeCallback);
        this.pendingLikeViews.put(Long.valueOf(postId), likeView);
        likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Starts a FetchPostTask when logged in; the intent's like extra makes that task send a like
     * before it fetches the thread. fullView true asks for the full bind and a retryable network
     * error; false is a quiet refresh. When logged out, only a full view shows the needs-network
     * message, and a quiet refresh does nothing.
     */
    public final void fetchPost(boolean fullView) {
        if (AppUtils.isLoggedIn()) {
            boolean liked = this.getIntent().getBooleanExtra("like", false);
            PostActivity.FetchPostTask task = new PostActivity.FetchPostTask(this.topicId, this.postId,
                    fullView, liked, this.loadCallback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            return;
        }
        if (fullView) {
            this.progressBar.setVisibility(View.GONE);
            this.errorLayout.showMessage(this.getText(R.string.error_require_network_message), true);
        }
    }

    /**
     * Leaves selection mode if the main checkbox shows it is on, and returns whether it did, so
     * back handling can stop there.
     */
    public final boolean dismissSelection() {
        if (this.mainCheckbox != null && this.mainCheckbox.getVisibility() == View.VISIBLE) {
            this.setSelectionMode(false);
            return true;
        }
        return false;
    }

    /**
     * Header, likes, older conversation, talks and messages are bound on every call. The fullView
     * block at the end also restores saved attachments, sets up attachment rendering and builds
     * link previews. onCreate starts either a local full bind followed by a quiet fetch, or a full
     * fetch, so a normal load reaches that block once.
     */
    public final void bindPost(final PostActivity.PostData data) {
        Cursor cursor = data.postsCursor;
        // An empty or missing ancestor cursor leaves the connecting line hidden.
        boolean hasAncestors = cursor != null && data.postsCursor.getCount() > 0;
        Post post = data.account;
        if (post != null) {
            String mention = "@" + post.accountName;
            String date = AppUtils.formatDate(post.createdAt);
            // Uses the same 30000 threshold as the ancestor query. Created 1000 and updated 40000
            // differ by 39000, so the date gets the edited label; a difference of exactly 30000
            // does not.
            if (post.updatedAt - post.createdAt > 30_000) {
                date = new StringBuilder().append(date).append(" ").append(this.getString(R.string.label_edited)).toString();
            }
            toolbar.setTitle(AppUtils.toDisplayText(this.getString(R.string.title_reply, post.topicName)));

            MentionViewHolder accountLayout = this.accountLayout;
            accountLayout.postId = post.id;
            accountLayout.accountId = post.accountId;
            AppUtils.loadImage(post.imageUrl, accountLayout.imageView);
            accountFullNameText.setText(AppUtils.toDisplayText(post.fullName));
            if (hasAncestors) {
                timelineToParent.setVisibility(View.VISIBLE);
            }

            UserStatus userStatus = dataStore.getUserStatus(post.accountId);
            statusEmojiText.setVisibility(View.GONE);
            if (userStatus != null) {
                // A null clearAt becomes 0, and the status never expires; otherwise it shows only
                // while the current time is before clearAt.
                long expiresAt = userStatus.clearAt == null ? 0L : userStatus.clearAt;
                boolean isValid = expiresAt == 0L || System.currentTimeMillis() < expiresAt;
                if (isValid) {
                    TextView textView = statusEmojiText;
                    textView.setTag(post.accountName);
                    statusEmojiText.setVisibility(View.VISIBLE);
                    statusEmojiText.setText(AppUtils.toDisplayText(
                                    MessageFormatter.toSpannable(userStatus.emoji, MessageFormatter.linkEmojiSource)));
                }
            }
            accountNameText.setText(mention);
            createdAtText.setText(date);
            // A mention is prefilled only on a full bind, so a quiet refresh does not toggle it a
            // second time.
            if (data.fullView && getIntent().getBooleanExtra("withMention", false)) {
                newPostLayout.toggleMention(mention);
            }
        }
        MoreActionButton moreActionButton = this.moreActionButton;
        Post target = data.account;
        if (data.fullView) {
            // A post that is writable and editable gets the message-options menu, with delete
            // offered only when the post is the user's own. Anything else gets a share button
            // instead.
            if (!target.readOnly && target.isEditable) {
                moreActionButton.setImageResource(R.drawable.more_message);
                boolean canDelete = target.isMine;
                moreActionButton.setOnClickListener(new MoreMenuClickListener(moreActionButton, canDelete));
                moreActionButton.setContentDescription(
                        moreActionButton.getContext().getString(R.string.description_message_option));
            } else {
                moreActionButton.setImageResource(R.drawable.ic_share);
                moreActionButton.setOnClickListener(new ShareMenuClickListener(moreActionButton));
                moreActionButton.setContentDescription(moreActionButton.getContext().getString(R.string.menu_share));
            }
        }
        // The cursors are handed over here, and this method does not close them.
        this.olderLayout.setData(data.postsCursor);
        this.likeState.likeCount = data.likers.size();
        this.likesLayout.setData(likerItems(data.likers));
        this.likeState.liked = data.likedByMe;
        this.likeState.bindLikeState(this.likeButton);
        this.talkLabel.setData(data.talksCursor);
        // A read-only topic hides both the reply box and the new-message notice.
        this.newPostLayout.setVisibility(data.account.readOnly ? View.GONE : View.VISIBLE);
        this.notificationLayout.setVisibility(data.account.readOnly ? View.GONE : View.VISIBLE);
        this.attachmentsHelper.renderMessages(postId, this.messagesLayout, false, true, 18);
        SpannableStringBuilder title = data.account.title;
        // An empty title hides the whole contents block, including the text and fields that would
        // be bound below.
        if (TextUtils.isEmpty(title)) {
            this.contentsLayout.setVisibility(View.GONE);
        } else {
            MessageFormatter.bindText(this.contentsTitleText, title);
            MessageFormatter.bindText(this.contentsText, data.account.text);
            MessageFormatter.bindText(this.contentsFieldsText, data.fieldsText);
            MessageFormatter.bindText(this.notificationFieldsText, data.notificationFieldsText);
            this.contentsLayout.setVisibility(View.VISIBLE);
        }

        if (data.fullView) {
            // A topic that is not a direct message enables the backlog-issue menu item.
            if (data.account.dmAccountId < 0) {
                MenuItem txt = toolbar.getMenu().findItem(R.id.menu_post_talk_backlog_issue);
                txt.setVisible(true);
            }
            scrollView.setVisibility(View.VISIBLE);
            NewPostLayout newPostLayout = this.newPostLayout;
            Post account = data.account;
            long topicId = account.topicId;
            String topicName = account.topicName;
            int dmAccountId = account.dmAccountId;
            long replyPostId = account.id;
            // The reply box targets the main post: the topic, topic name and post id come from the
            // bound Post.
            newPostLayout.topicId = topicId;
            newPostLayout.topicName = topicName;
            newPostLayout.postId = replyPostId;
            newPostLayout.messageText.setHint(R.string.hint_reply);
            newPostLayout.messageText.bindTopic(dmAccountId, topicId);
            newPostLayout.sendButton.setContentDescription(
                    newPostLayout.getContext().getString(R.string.description_reply));
            // Restore attachments that were auto-saved for this reply
            Cursor savedCursor = VelvitorApp.instance.dbHelper.getReadableDatabase()
                    .rawQuery("select uri, key from post_auto_saved_attachments where post_id = ? order by no",
                    new String[]{Long.toString(replyPostId)});
            while (savedCursor.moveToNext()) {
                newPostLayout.addAttachment(Uri.parse(savedCursor.getString(0)), savedCursor.getString(1));
            }
            savedCursor.close();
            progressBar.setVisibility(View.GONE);
            // The listener re-renders on later width changes. If the container already has a
            // width, attachments render now. At width 0 nothing renders until the first layout:
            // the listener then sees the new width, say 1080, differ from the old 0 and posts a
            // rebuild.
            Handler handler = new Handler();
            ViewGroup attachmentsLayout = (ViewGroup) findViewById(R.id.main_attachments_layout);
            AttachmentsLayoutListener listener = new AttachmentsLayoutListener(this,
                    handler, attachmentsLayout);
            attachmentsLayout.addOnLayoutChangeListener(listener);
            int width = attachmentsLayout.getWidth();
            if (width > 0) {
                attachmentsHelper.renderAttachments(this.postId, attachmentsLayout, attachmentsLayout,
                        width, 0);
            }
            LinksLayout linksLayout = this.linksLayout;
            // Links are read for pendingId, which onCreate sets to this post's id.
            long linksPostId = linksLayout.pendingId;
            Cursor linksCursor = VelvitorApp.instance.dbHelper.getReadableDatabase()
                    .rawQuery("select l.url, content_type, title, description, image_url, twitter_html, embed from post_links pl inner join links l on l.url = pl.url where post_id = ? order by no",
                    new String[]{Long.toString(linksPostId)});
            while (linksCursor.moveToNext()) {
                String url = linksCursor.getString(0);
                String twitterHtml = linksCursor.getString(5);
                // Rows with twitter HTML become tweet cards. A non-empty embed is parsed with the
                // embed pattern instead of the HTML, and a row that parses to no model adds
                // nothing.
                if (twitterHtml != null) {
                    linksLayout.setVisibility(View.VISIBLE);
                    String embed = linksCursor.getString(6);
                    if (embed != null && !embed.isEmpty()) {
                        TwitterModel model = TwitterEmbeds.parseEmbed(TwitterEmbeds.embedPattern, url, embed);
                        if (model == null) {
                            continue;
                        }
                        TwitterCardView cardView = new TwitterCardView(linksLayout.getContext());
                        cardView.setModel(model);
                        linksLayout.addView(cardView);
                        continue;
                    }
                    TwitterModel model = TwitterEmbeds.parseTweet(TwitterEmbeds.tweetPattern, url, twitterHtml);
                    if (model == null) {
                        continue;
                    }
                    TwitterCardView cardView = new TwitterCardView(linksLayout.getContext());
                    cardView.setModel(model);
                    linksLayout.addView(cardView);
                    continue;
                }
                String contentType = linksCursor.getString(1);
                // Image links are shown as images. A link with no content type (no preview
                // fetched) gets no card.
                if (contentType == null) {
                    continue;
                }
                if (contentType.startsWith("image/")) {
                    linksLayout.addImage(url);
                    continue;
                }
                // Content types other than image and HTML add nothing.
                if (contentType.startsWith("text/html")) {
                    String linkImageUrl = linksCursor.getString(4);
                    // A page whose preview image is a Giphy media URL shows that image alone
                    // instead of a card.
                    if (linkImageUrl != null && linkImageUrl.startsWith("https://media.giphy.com/")) {
                        linksLayout.addImage(linkImageUrl);
                        continue;
                    }
                    // The layout is made visible before the title check, so a page without a title
                    // still shows the layout but adds no card.
                    linksLayout.setVisibility(View.VISIBLE);
                    String linkTitle = linksCursor.getString(2);
                    String linkDescription = linksCursor.getString(3);
                    if (linkTitle == null) {
                        continue;
                    }
                    View view = linksLayout.inflater.inflate(R.layout.link_item, linksLayout, false);
                    ((TextView) view.findViewById(R.id.link_title_text)).setText(linkTitle);
                    if (linkDescription != null) {
                        TextView descriptionText = (TextView) view.findViewById(R.id.link_description_text);
                        descriptionText.setVisibility(View.VISIBLE);
                        descriptionText.setText(linkDescription);
                    }
                    if (linkImageUrl != null) {
                        view.findViewById(R.id.link_image_layout).setVisibility(View.VISIBLE);
                        linksLayout.imageLoader.load(linkImageUrl).listener(VelvitorApi.imageListener)
                                .into((ImageView) view.findViewById(R.id.link_image));
                    }
                    // The domain line shows the second group of DOMAIN_PATTERN, and it stays
                    // hidden when the pattern finds nothing in the URL.
                    Matcher matcher = LinksLayout.DOMAIN_PATTERN.matcher(url);
                    if (matcher.find()) {
                        TextView domainText = (TextView) view.findViewById(R.id.link_domain_text);
                        domainText.setVisibility(View.VISIBLE);
                        domainText.setText(matcher.group(2));
                    }
                    view.setOnClickListener(new LinkClickListener(linksLayout, url));
                    linksLayout.addView(view);
                }
            }
            linksCursor.close();
            // The transition is set after the content above is added, so those views appear at
            // once; only later changes to the vertical layout animate, over 200 ms.
            LayoutTransition transition = new LayoutTransition();
            transition.setDuration(200L);
            verticalLayout.setLayoutTransition(transition);
        }
    }

    /**
     * Switches selection on or off across the screen: the checkbox state and visibility, the
     * avatar click, the older layout, the controller's header, footer and dialog, the reply menu
     * and the action views. It uses mainCheckbox, selectionHelper and actionViews directly, so
     * enterSelectionMode must have run first.
     */
    public final void setSelectionMode(boolean select) {
        this.selectionMode = select;
        this.mainCheckbox.setChecked(select);
        this.mainCheckbox.setVisibility(select ? View.VISIBLE : View.GONE);
        if (select) {
            // The avatar does nothing while selecting; leaving selection restores the listener
            // kept in accountLayout.clickListener.
            this.accountLayout.view.setOnClickListener(null);
        } else {
            View view = accountLayout.view;
            View.OnClickListener listener = accountLayout.clickListener;
            view.setOnClickListener(listener);
        }
        this.olderLayout.setSelectionMode(select);
        SelectionController controller = this.selectionHelper;
        int vis = select ? 0 : View.GONE;
        controller.headerView.setVisibility(vis);
        controller.footerView.setVisibility(vis);
        // Leaving selection also dismisses any open controller dialog.
        if (!select && controller.dialog != null) {
            controller.dialog.dismiss();
        }
        this.newPostLayout.collapseMenu();
        for (int i = 0; i < this.actionViews.length; ++i) {
            View view = this.actionViews[i];
            view.setVisibility(select ? View.GONE : View.VISIBLE);
        }
        if (select) {
            // While selecting, a tap anywhere on the main post row toggles its checkbox.
            selectMainPostLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    mainCheckbox.setChecked(!mainCheckbox.isChecked());
                }
            });
        } else {
            selectMainPostLayout.setOnClickListener(null);
        }
    }
    public View[] actionViews;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean isOk = resultCode == RESULT_OK;
        switch (requestCode) {
            case 30: {
                if (isOk) {
                    // A null action from BacklogIntents means nothing is sent. Otherwise the issue
                    // is sent on the thread pool, and one OpenTopicCallback is made on first use
                    // and reused for later results.
                    BacklogIntents.IssueTopicAction post = BacklogIntents.createFromIntent(this.topicId, data, createdTalk);
                    if (post != null) {
                        if (uploadCallback == null) {
                            uploadCallback = new OpenTopicCallback(this, this);
                        }
                        BacklogIssueTask task = new BacklogIssueTask(post, uploadCallback);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                }
                break;
            }
            case 20: {
                if (isOk) {
                    // Success triggers a full fetch; any other result closes this screen.
                    fetchPost(true);
                }  else {
                    finish();
                }
                break;
            }
            case 3: {
                if (isOk) {
                    // A null like state makes LikeTask skip both the local write and the server
                    // call; because refresh is true, it only reloads the likers.
                    updateLike(this.postId, null, this.likeButton, true);
                }
                break;
            }
            case 31: {
                if (isOk) {
                    // After leaving selection, code 31 continues into the default branch, so the
                    // reply box also receives it.
                    dismissSelection();
                }
            }
            // falls through
            default:
                newPostLayout.handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first leaves selection, then closes an open reply menu; only when neither applies
        // does the activity handle it normally.
        if (dismissSelection()) {
            return;
        }
        final NewPostLayout newPostLayout = this.newPostLayout;
        if (newPostLayout != null) {
            boolean menuShown = newPostLayout.menuOpen;
            if (menuShown) {
                newPostLayout.collapseMenu();
            }
            if (!menuShown) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the withMention extra the soft input mode is set here; with it, bindPost
        // prefills a mention on the first full bind.
        if (!getIntent().getBooleanExtra("withMention", false)) {
            getWindow().setSoftInputMode(2);
        }
        this.setContentView(R.layout.activity_post);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new BackClickListener(this));
        toolbar.inflateMenu(R.menu.activity_post);
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener(this));
        final Intent intent = getIntent();
        this.postId = intent.getLongExtra("postId", -1L);
        // A locally stored post supplies the topic id and allows the immediate bind further down.
        Post post = PostRepository.getPost(this.postId);
        if (post != null) {
            this.topicId = post.topicId;
        } else {
            this.topicId = intent.getLongExtra("topicId", -1L);
        }
        this.entrypointTab = (AppEvent.EntryPointTab) intent.getSerializableExtra("entrypoint_tab");
        // If either id is negative, no views are wired, no listener is registered and nothing is
        // loaded.
        if (this.postId >= 0L && this.topicId >= 0L) {
            this.dataStore = new UserStatusStore(VelvitorApp.instance.dbHelper,
                    CurrentSpace.getCurrentSpaceKey());
            this.scrollView = (ScrollView) findViewById(R.id.scroll_view);
            this.verticalLayout = (ViewGroup) findViewById(R.id.vertical_layout);
            // Keep the content scrolled to the bottom when the scroll view gets smaller
            this.scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Example: with content 2000 tall and the view shrinking from 1500 to 900,
                    // offs is 1100, so a scroll position below 1100 jumps to 1100 and the bottom
                    // stays in view.
                    int h = bottom - top;
                    int offs = verticalLayout.getHeight() - h;
                    if (h < oldBottom - oldTop && scrollView.getScrollY() < offs) {
                        scrollView.scrollTo(0, offs);
                    }

                }
            });
            this.progressBar = findViewById(R.id.progress_bar);
            this.progressBar.setVisibility(View.VISIBLE);
            final AccountDialogLayout.MentionListener mentionHandler = new AccountDialogLayout.MentionListener() {
                @Override
                public final void onMention(String mention) {
                    newPostLayout.toggleMention("@" + mention);
                }
            };
            this.accountLayout = new MentionViewHolder(this, (ImageView) findViewById(R.id.main_account_image), mentionHandler);
            this.timelineToParent = findViewById(R.id.timeline_to_parent);
            this.accountFullNameText = (TextView) findViewById(R.id.main_account_full_name_text);
            this.accountNameText = (TextView) findViewById(R.id.main_account_name_text);
            this.createdAtText = (TextView) findViewById(R.id.main_created_at_text);
            this.messagesLayout = (ViewGroup) findViewById(R.id.main_messages_layout);
            this.contentsLayout = findViewById(R.id.contents_layout);
            this.contentsTitleText = (TextView) findViewById(R.id.contents_title_text);
            this.contentsTitleText.setMovementMethod(SpanMovementMethod.getInstance());
            this.contentsText = (TextView) findViewById(R.id.contents_text);
            this.contentsText.setMovementMethod(SpanMovementMethod.getInstance());
            this.contentsFieldsText = (TextView) findViewById(R.id.contents_fields);
            this.contentsFieldsText.setMovementMethod(SpanMovementMethod.getInstance());
            this.notificationFieldsText = (TextView) findViewById(R.id.contents_notification_fields);
            this.statusEmojiText = (TextView) findViewById(R.id.userStatusEmojiText);
            this.statusEmojiText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (selectionMode) {
                        return;
                    }
                    // The tag holds the author name set in bindPost; before any bind it is null
                    // and the tap does nothing.
                    String accountName = (String) statusEmojiText.getTag();
                    if (accountName != null) {
                        AccountSelectListener selectListener = new AccountSelectListener(PostActivity.this);
                        AccountDao dao = new AccountDao(VelvitorApp.instance.dbHelper,
                                CurrentSpace.getCurrentSpaceKey());
                        AccountDialogLayout.show(PostActivity.this,
                                new AccountDialogLayout.AccountNameSource(dao, accountName), selectListener);
                    }
                }
            });
            this.likeButton = (ImageButton) findViewById(R.id.like_button);
            this.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // refresh true makes the LikeTask report the final likers back to the main
                    // like views.
                    PostActivity.toggleLike(PostActivity.this, likeState, likeButton, true);
                }
            });
            this.likeState = new LikeState();
            this.likeState.postId = this.postId;
            this.likeState.countView = (TextView) findViewById(R.id.like_count_text);
            this.newPostLayout = (NewPostLayout) findViewById(R.id.new_post_layout);
            // Stays hidden until bindPost decides from the topic's read-only flag.
            this.newPostLayout.setVisibility(View.GONE);
            // A reset of the reply box closes the screen; posting a reply does nothing further
            // here.
            this.newPostLayout.initialize(this, this.scrollView, new NewPostLayout.PostCallback() {
                @Override
                public final void onReset() {
                    finish();
                }
                @Override
                public final void onPosted(long postId) {
                }
            });
            if (post != null) {
                // Any reply text auto-saved for this post is put back into the box.
                newPostLayout.appendMessage(post.autoSavedReplyMessage);
            }
            this.likesLayout = (LikesLayout) findViewById(R.id.likes_layout);
            this.likesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Intent intent = new Intent(PostActivity.this, LikesActivity.class);
                    intent.putExtra("topicId", topicId);
                    intent.putExtra("postId", postId);
                    // onActivityResult handles request code 3 by reloading the likes.
                    startActivityForResult(intent, 3);
                }
            });
            final AccountDialogLayout.MentionListener mentionListener = new AccountDialogLayout.MentionListener() {
                @Override
                public final void onMention(String mention) {
                    newPostLayout.toggleMention("@" + mention);
                }
            };
            // Renders the main post's messages and attachments; mentions picked from rendered
            // names go into the reply box.
            this.attachmentsHelper = new PostRenderer(this, null,
                 mentionListener);
            this.linksLayout = (LinksLayout) findViewById(R.id.main_links_layout);
            this.linksLayout.pendingId = this.postId;
            this.talkLabel = (TalkLabel) findViewById(R.id.talk_label);
            talkLabel.topicId = topicId;
            talkLabel.entryPoint = entrypointTab;

            final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    PostActivity.enterSelectionMode(PostActivity.this);
                    return true;
                }
            };
            olderLayout = (OlderConversationLayout) findViewById(R.id.older_layout);
            // The older layout shares the renderer, the mention handler and the long-press
            // listener, so a long press on an older post also enters selection mode.
            final OlderConversationLayout layout = (OlderConversationLayout) olderLayout;
            layout.itemRenderer = attachmentsHelper;
            layout.topicId = topicId;
            layout.accountListener = mentionHandler;
            // Like buttons in older posts carry their LikeState as the view tag. refresh false
            // means no reload reaches the main like views.
            layout.likeClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LikeState state = (LikeState) v.getTag();
                    ImageView view = (ImageView) v;
                    toggleLike(PostActivity.this, state, view, false);
                }
            };
            layout.longClickListener = longClickListener;
            layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Each layout of the older conversation scrolls the view to a y offset equal
                    // to that layout's height.
                    scrollView.scrollTo(0, bottom - top);
                }
            });

            this.errorLayout = (ErrorLayout) findViewById(R.id.error_layout);
            this.errorLayout.setRetryOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Retry hides the error, shows progress and always asks for a full fetch.
                    errorLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    fetchPost(true);
                }
            });
            this.notificationLayout = findViewById(R.id.notification_layout);
            final Button notificationButton = (Button) findViewById(R.id.notification_button);
            notificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    PostActivity.openTopic(PostActivity.this);
                }
            });
            findViewById(R.id.close_notification_button).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Animates translationY back to 0, undoing the upward slide made by the
                    // new-message handler.
                    ObjectAnimator animator =
                            ObjectAnimator.ofFloat(notificationLayout, "translationY", new float[]{0.0F});
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(400L);
                    animator.start();
                }
            });
            this.moreActionButton = (MoreActionButton) findViewById(R.id.more_action_button);
            final MoreActionButton actionButton = this.moreActionButton;
            long inputTopicId = this.topicId;
            long inputPostId = this.postId;
            // After an edit, the messages are rendered again with the same arguments bindPost
            // uses.
            Runnable refreshListener = new Runnable() {
                @Override
                public final void run() {
                    attachmentsHelper.renderMessages(postId, messagesLayout, false, true, 18);
                }
            };
            Runnable deletedListener = new Runnable() {
                @Override
                public final void run() {
                    postDeleted = true;
                }
            };
            actionButton.activity = this;
            actionButton.topicId = inputTopicId;
            actionButton.postId = inputPostId;
            actionButton.onEdited = refreshListener;
            actionButton.onDeleted = deletedListener;
            this.selectMainPostLayout = findViewById(R.id.select_main_post_layout);
            this.selectMainPostLayout.setOnLongClickListener(longClickListener);
            PostReceiver.PostListener[] listeners = {new PostReceiver.BatchPostListener() {
                @Override
                public final void handlePosts(List<PostReceiver.PostEvent> posts) {
                    // An event for this post triggers a quiet refetch. Events for other posts in
                    // this topic only add their ids, and events from other topics are ignored.
                    Iterator<PostReceiver.PostEvent> iter = posts.iterator();
                    while (iter.hasNext()) {
                        PostReceiver.PostEvent event = iter.next();
                        if (postId == event.postId) {
                            fetchPost(false);
                        } else if (event.topicId == topicId) {
                            newMessageIds.add(event.postId);
                        }
                    }
                    if (newMessageIds.isEmpty()) {
                        return;
                    }

                    // The notice counts distinct new post ids and slides up by the scroll view's
                    // bottom margin, because translationY -offs moves it up by that amount.
                    String notificationText = getString(R.string.new_message_notification,
                            newMessageIds.size());
                    notificationButton.setText(notificationText);
                    int offs = ((ViewGroup.MarginLayoutParams) scrollView.getLayoutParams()).bottomMargin;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(notificationLayout,
                            "translationY", -offs);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(400L);
                    animator.start();
                }
            }};
            this.notifier.register(listeners);
            // An account id of -1 starts the login flow instead of loading the post.
            if (AccountStore.getMyAccountId() == -1) {
                AppUtils.startLoginFlow(this);
            } else {
                // A local post is bound at once as a full bind and then refreshed quietly; with no
                // local post, the fetch itself does the full bind. Either way, the full-view setup
                // in bindPost runs once.
                boolean hasLocalPost = post != null;
                if (hasLocalPost) {
                    PostActivity.PostData postData = PostActivity.buildPostData(this.postId,
                            true, post);
                    this.bindPost(postData);
                }
                this.fetchPost(!hasLocalPost);
            }
            viewModel = new ViewModelProvider(this, TopicViewModel.FACTORY).get(TopicViewModel.class);
            // Back in the topic, the timeline puts its unread marker at the chosen post. The
            // screen closes at once, so no later setResult replaces this result.
            viewModel.callback = readPostId -> {
                setResult(RESULT_OK, new Intent().putExtra("unreadFromPostId", (long) readPostId));
                finish();
            };
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.notifier.unregister();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The reply draft is auto-saved on pause unless the post was deleted. The null check
        // covers screens whose ids were invalid in onCreate.
        if (this.newPostLayout != null && !this.postDeleted) {
            this.newPostLayout.autoSave();
        }
        this.notifier.ready = false;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.newPostLayout != null) {
            newPostLayout.onPermissionResult(grantResults, requestCode);
        }
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (this.newPostLayout != null &&
                savedInstanceState.containsKey("camera")) {
            // The capture URI lives in a static field, so it is restored from the bundle when the
            // activity is recreated.
            CaptureFiles.captureUri = (Uri) savedInstanceState.getParcelable("camera");
        }
        if (savedInstanceState.containsKey("createdTalkId")) {
            this.createdTalk = (PostTarget) savedInstanceState.getSerializable("createdTalkId");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.notifier.resume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shared capture URI and the created talk so that onRestoreInstanceState can put
        // them back.
        if (this.newPostLayout != null && CaptureFiles.captureUri != null) {
            outState.putParcelable("camera", CaptureFiles.captureUri);
        }
        if (createdTalk != null) {
            outState.putSerializable("createdTalkId", createdTalk);
        }

    }
    /**
     * Carries one load's results from buildPostData to bindPost. account is the main Post;
     * postsCursor holds its ancestors and talksCursor its talks. Both cursors stay open until
     * bindPost hands them on or the finishing check in loadCallback closes them.
     */
    public static final class PostData {
        public Post account;
        public Cursor postsCursor;
        public ArrayList likers;
        public boolean likedByMe;
        public Cursor talksCursor;
        public boolean fullView;
        public SpannableStringBuilder notificationFieldsText;
        public SpannableStringBuilder fieldsText;
    }

    /**
     * Loads one post in the background. computeResult can send a like first, then fetches the
     * thread into the database, reports PostData built from the stored post, marks any returned
     * mention read locally and on the server, and updates the topic.
     */
    public static final class FetchPostTask extends WeakAsyncTask {
        public final boolean fullView;
        public final boolean liked;
        public final long postId;
        public final long topicId;

        @Override
        public final Object computeResult() throws IOException, JSONException {
            // A 400 from the like call is ignored so the thread still loads; any other API error
            // is rethrown and ends the task.
            if (liked) {
                try {
                    JSONObject object = VelvitorApi.likePost(topicId, postId);
                    AppEventBuilder.like(object, AppEvent.EntryPointTab.Notifications);
                } catch (VelvitorApiException e) {
                    if (e.code != 400) {
                        throw e;
                    }
                }
            }
            long mentionId = PostRepository.fetchPostThread(topicId, postId);
            Post post = PostRepository.getPost(postId);
            // If no post is stored after the fetch, nothing is bound, but the mention and the
            // topic are still handled.
            if (post != null) {
                notifyProgress(PostActivity.buildPostData(postId, fullView, post));
            }
            // Only a mention id other than -1 is marked read, first in the local database and then
            // on the server.
            if (mentionId != -1L) {
                notifyProgressEmpty();
                account.AccountDao.markMentionsRead(VelvitorApp.instance.dbHelper.getWritableDatabase(),
                        Collections.singletonList(mentionId));
                VelvitorApi.markMentionRead(mentionId);
            }
            TopicStore.update(topicId);
            return null;

        }

        public FetchPostTask(long topicId, long postId, boolean fullView, boolean liked,
                WeakAsyncTask.Callback<Object, Void> callback) {
            super(callback);
            this.topicId = topicId;
            this.postId = postId;
            this.fullView = fullView;
            this.liked = liked;
        }

    }

    /**
     * Applies one like change. TRUE adds the like locally, FALSE removes it and null changes
     * nothing. With reload, the fresh likers and liked flag go to progress before the server call.
     * Then TRUE sends the like, FALSE calls unlike and logs the event, and null returns without
     * any server call.
     */
    public static final class LikeTask extends WeakAsyncTask {
        public final AppEvent.EntryPointTab entrypointTab;
        public final Boolean likedState;
        public final boolean reload;
        public final long postId;
        public final long topicId;

        @Override
        public final Object computeResult() throws IOException, JSONException {
            if (Boolean.TRUE.equals(this.likedState)) {
                PostLikes.addLike(this.postId);
            } else if (Boolean.FALSE.equals(this.likedState)) {
                PostLikes.removeLike(this.postId);
            }
            // Progress is reported before the network call, so the local state reaches the screen
            // even if the server call then fails.
            if (reload) {
                List likers = PostLikes.getLikerImageUrls(this.postId);
                boolean result = PostLikes.isPostLikedByMe(this.postId);
                this.notifyProgress(new Pair(likers, Boolean.valueOf(result)));
            }
            if (Boolean.TRUE.equals(this.likedState)) {
                PostLikes.sendLike(this.topicId, this.postId, this.entrypointTab);
            } else {
                if (!Boolean.FALSE.equals(this.likedState)) {
                    return null;
                }
                JSONObject body = VelvitorApi.unlikePost(this.topicId, this.postId);
                AppEventBuilder.unlike(body, this.entrypointTab);
            }


            return null;
        }

        public LikeTask(long topicId, long postId, AppEvent.EntryPointTab entrypointTab, Boolean likedState, boolean reload,
                WeakAsyncTask.Callback<Pair<List<String>, Boolean>, Void> callback) {
            super(callback);
            this.topicId = topicId;
            this.postId = postId;
            this.entrypointTab = entrypointTab;
            this.likedState = likedState;
            this.reload = reload;
        }

    }

    /**
     * Runs a backlog-issue action off the main thread, calling prepare and then execute on it.
     */
    public static final class BacklogIssueTask extends WeakAsyncTask {
        public final ApiAction request;

        public BacklogIssueTask(BacklogIntents.IssueTopicAction request, WeakAsyncTask.Callback callback) {
            super(callback);
            this.request = request;
        }

        @Override
        public final Object computeResult() throws IOException, JSONException {
            ApiAction req = request;
            req.prepare();
            req.execute();
            return null;
        }

    }

    public static final int UNSET = 0;
}
