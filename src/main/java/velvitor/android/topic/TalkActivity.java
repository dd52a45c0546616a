/*
 * Runs the talk screen: the toolbar, the message list with multi-select removal, and the loading
 * flow. Every load goes through loadTalk. It starts a LoadTalkTask that reports TalkInfo headers
 * and post cursors to loadCallbackHolder on the main thread. That callback sets the title, the
 * backlog link, hasNext and lastPostId, swaps the adapter cursor and picks a scroll position.
 * initialLoad serves as a busy flag: it starts true and is cleared when a task succeeds or fails.
 * The list listener requests older pages or actions only while it is false. Selection mode lives
 * in the adapter and is left through exitSelectionMode.
 */
package velvitor.android.topic;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import app.api.ApiAction;
import app.api.VelvitorApi;
import app.api.WeakAsyncTask;
import app.api.WeakAsyncTask.Callback;

import app.db.AccountStore;
import app.db.PostRepository;
import app.db.TalkStore;
import app.db.TalkStore.TalkPostsResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import topic.handlers.MessageListAdapter;
import topic.handlers.TopicItemLongClickListener;

import model.Talk;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CursorUtils;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;
import velvitor.android.common.VelvitorApiException;
import velvitor.android.view.ErrorLayout;

import app.main.AppUtils;

/**
 * Displays the posts of a talk.
 * Shows the cached posts first, then requests posts from the server, saves them to the database
 * and displays them again from the database.
 */
public class TalkActivity extends AppCompatActivity implements TalkViewModel.Listener {

    public static final int NONE = 0;
    public Toolbar toolbar;
    public CharSequence title;
    public long talkId;
    public long topicId;
    public String backlogUrl;
    public AppEvent.EntryPointTab entryPoint;
    /**
     * Oldest post id from the latest TalkInfo, used as the starting point for the next older page.
     */
    public long lastPostId;
    /**
     * True while a load is running. Cleared in onSuccess and onError, and set again by
     * loadOlderPosts.
     */
    public boolean initialLoad = true;
    public boolean hasNext = true;
    public View loadingProgress;
    public View nextProgress;
    public ErrorLayout errorLayout;
    public ListView listView;
    public MessageListAdapter adapter;
    public TopicListListener pagingLoader;
    public TalkViewModel viewModel;

    /**
     * Header data passed as a progress item from LoadTalkTask to the UI thread.
     */
    public static final class TalkInfo {
        public String title;
        public String backlogUrl;
        public boolean hasNext;
        public long lastPostId;
    }

    /*--- Create ---*/

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_talk);

        // Set up a toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow first leaves selection mode. Otherwise it opens TalksActivity for
                // this topic with CLEAR_TOP, which returns to an instance already in the stack.
                if (adapter != null && adapter.selectionMode) {
                    exitSelectionMode();
                } else {
                    Intent intent = new Intent(TalkActivity.this, TalksActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("topicId", topicId);
                    intent.putExtra("entrypoint_tab", entryPoint);
                    startActivity(intent);
                }
            }
        });
        toolbar.inflateMenu(R.menu.activity_talk);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // This item is made visible only in loadCallbackHolder after backlogUrl has
                    // been set.
                    case R.id.open_backlog:
                        Intent intent =
                                new Intent(Intent.ACTION_VIEW, Uri.parse(backlogUrl));
                        startActivity(intent);
                        break;
                    case R.id.share_url:
                        AppUtils.shareUrl(TalkActivity.this, VelvitorApi.talkUrl(topicId, talkId));
                        break;
                }
                return true;
            }
        });

        // Get talkId and topicId from intent.
        Intent intent = getIntent();
        talkId = intent.getLongExtra("talkId", -1L);
        topicId = intent.getLongExtra("topicId", -1L);
        entryPoint = (AppEvent.EntryPointTab) intent.getSerializableExtra("entrypoint_tab");

        // With either id missing, no views are bound and no load starts. The adapter null checks
        // in the back handlers cover this state.
        if (talkId < 0 || topicId < 0) {
            return;
        }

        loadingProgress = findViewById(R.id.loading_progress);
        nextProgress = findViewById(R.id.next_progress);
        errorLayout = (ErrorLayout) findViewById(R.id.error_layout);
        errorLayout.setRetryOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the talk from the start rather than from the last page.
                loadingProgress.setVisibility(View.VISIBLE);
                loadTalk(null, 0L /* from */);
            }
        });

        adapter = new MessageListAdapter(this);
        adapter.selectionListener = (messageId, selected) -> {
            // The title follows the selected count; unchecking the last message leaves selection.
            int count = adapter.selectedIds.size();
            if (count == 0) {
                exitSelectionMode();
            } else {
                toolbar.setTitle(getString(R.string.title_message_selected, count));
            }
        };

        listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new TopicItemLongClickListener(this));
        pagingLoader = new TopicListListener(this, topicId, entryPoint, listView,
                new TopicListListener.TopicListCallback() {
                    @Override
                    public void onItemRead(long postId) {
                    }

                    @Override
                    public void showPostActions(long postId) {
                    }

                    @Override
                    public void onReachBottom() {
                    }

                    @Override
                    public void loadOlderPosts() {
                        // Sets initialLoad before loading, so repeated calls while this page is
                        // fetched are ignored. The page starts at lastPostId.
                        if (!initialLoad && hasNext) {
                            initialLoad = true;
                            nextProgress.setVisibility(View.VISIBLE);
                            loadTalk(null, lastPostId);
                        }
                    }

                    @Override
                    public void runAction(ApiAction after) {
                        // An action reloads the whole talk from the start, with the action run
                        // inside the task.
                        if (!initialLoad) {
                            loadTalk(after, 0L);
                        }
                    }
                });

        // An account id of -1 means nobody is signed in. onActivityResult loads the talk or closes
        // the screen after the login flow returns.
        if (AccountStore.getMyAccountId() == -1) {
            AppUtils.requestLogin(this);
        } else {
            loadTalk(null, 0L /* from */);
        }

        viewModel = new ViewModelProvider(this, TalkViewModel.FACTORY).get(TalkViewModel.class);
        viewModel.listener = this;

        findViewById(R.id.remove_from_tag_button).setOnClickListener(v -> {
            // The selected ids are copied before exitSelectionMode clears the adapter's set.
            viewModel.removePostsFromTag(topicId, talkId, new ArrayList<Long>(adapter.selectedIds));
            exitSelectionMode();
        });
    }

    @Override
    public void onBackPressed() {
        if (adapter != null && adapter.selectionMode) {
            exitSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Resets the adapter only when selection is active, but always restores the list click
     * listener, the toolbar and the hidden remove button. The restored title is the last one a
     * TalkInfo set, or null before any has arrived.
     */
    public final void exitSelectionMode() {
        if (adapter.selectionMode) {
            adapter.selectionMode = false;
            adapter.selectedIds.clear();
            adapter.notifyDataSetChanged();
        }
        listView.setOnItemClickListener(pagingLoader);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.getMenu().findItem(R.id.share_url).setVisible(true);
        findViewById(R.id.remove_from_tag_button).setVisibility(View.GONE);
    }

    /**
     * A non-null syncAction runs that action and reloads. A fromPostId of 0 loads from the start,
     * and any other value loads the page that begins at that post.
     */
    public final void loadTalk(ApiAction syncAction, long fromPostId) {
        new LoadTalkTask(topicId, talkId, syncAction, fromPostId, loadCallbackHolder)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static final class LoadTalkTask extends WeakAsyncTask<Object, Boolean> {

        public final long topicId;
        public final long talkId;
        public final ApiAction action;
        public final long fromPostId;

        public LoadTalkTask(
                long topicId, long talkId, ApiAction action, long fromPostId,
                Callback<Object, Boolean> callback) {
            super(callback);
            this.topicId = topicId;
            this.talkId = talkId;
            this.action = action;
            this.fromPostId = fromPostId;
        }

        @Override
        public final Boolean computeResult() throws IOException, JSONException {
            // Online state is read once. It decides whether to fetch, and is returned so onSuccess
            // can tell an offline empty list from a talk with no posts.
            final boolean canFetch = AppUtils.isOnline();
            TalkPostsResult result = null;
            if (action != null) {
                // Action branch: prepare runs, the local posts are shown, then execute runs, and
                // the talk is refetched only when online.
                action.prepare();
                notifyProgress(PostRepository.queryTalkPosts(talkId));
                action.execute();
                if (canFetch) {
                    result = TalkStore.fetchPosts(topicId, talkId);
                }
            } else if (fromPostId == 0L) {
                SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
                // Reads the cached header: the talk's name, its oldest loaded post, the has-older
                // flag, the backlog space and issue key, and the topic name, mapped into
                // TalkPostsResult in that order.
                Cursor c = db.rawQuery(
                        "select a.name, a.list_oldest_post_id, a.list_has_older, a.backlog_space_url,"
                                + " a.backlog_issue_key, o.name"
                                + " from talks a inner join topics o on o._id = a.topic_id"
                                + " where a._id = ?",
                        new String[]{Long.toString(talkId)});
                TalkPostsResult talk = null;
                if (c.moveToFirst()) {
                    talk = new TalkPostsResult();
                    talk.topic.name = c.getString(0);
                    talk.oldestPostId = c.getLong(1);
                    talk.hasNext = CursorUtils.getBoolean(c, 2);
                    talk.topic.backlogSpaceUrl = c.getString(3);
                    talk.topic.backlogIssueKey = c.getString(4);
                    talk.topic.topicName = c.getString(5);
                }
                c.close();
                // When the talk is not cached, nothing is shown before the fetch.
                if (talk != null) {
                    publishTalkInfo(talk.topic, talk.hasNext, talk.oldestPostId);
                    c = PostRepository.queryTalkPosts(talkId);
                    notifyProgress(c);
                }
                if (canFetch) {
                    result = TalkStore.fetchPosts(topicId, talkId);
                }
            } else if (canFetch) {
                JSONObject obj = VelvitorApi.getJson(
                        "/api/v1/topics/" + topicId + "/talks/" + talkId + "/posts?from=" + fromPostId);
                result = TalkStore.savePosts(talkId, fromPostId, obj);
            }
            // Fetched data publishes the header again, replacing the cached one, and requeries the
            // posts.
            if (result != null) {
                publishTalkInfo(result.topic, result.hasNext, result.oldestPostId);
                Cursor c = PostRepository.queryTalkPosts(talkId);
                notifyProgress(c);
            }
            return canFetch;
        }

        /**
         * Builds the title and backlog link. Example: key X-1, talk Plan and topic Team give "#X-1
         * Plan - Team" and a URL of the space URL followed by /view/X-1. Without a key the title
         * is "#Plan - Team" and backlogUrl stays null.
         */
        public final void publishTalkInfo(Talk talk, boolean hasNext, long lastPostId) {
            TalkInfo info = new TalkInfo();
            boolean backlogIssueKeyExists = talk.backlogIssueKey != null;
            StringBuilder builder = new StringBuilder("#");
            if (backlogIssueKeyExists) {
                builder.append(talk.backlogIssueKey).append(" ");
                info.backlogUrl = talk.backlogSpaceUrl + "/view/" + talk.backlogIssueKey;
            }
            info.title = builder.append(talk.name).append(" - ").append(talk.topicName).toString();
            info.hasNext = hasNext;
            info.lastPostId = lastPostId;
            notifyProgress(info);
        }
    }

    public final Callback<Object, Boolean> loadCallbackHolder = new Callback<Object, Boolean>(this, false) {

        @Override
        public final void onProgress(WeakAsyncTask task, Object progress) {
            if (progress instanceof TalkInfo) {
                TalkInfo info = (TalkInfo) progress;
                title = AppUtils.formatText(info.title);
                toolbar.setTitle(title);
                if (info.backlogUrl != null) {
                    backlogUrl = info.backlogUrl;
                    toolbar.getMenu().findItem(R.id.open_backlog).setVisible(true);
                }
                hasNext = info.hasNext;
                lastPostId = info.lastPostId;
            } else if (progress instanceof Cursor) {
                LoadTalkTask t = (LoadTalkTask) task;
                final Cursor cursor = (Cursor) progress;
                int scrollPosition = -1;
                if (t.action != null) {
                    // Leave the scroll position unchanged after running an action.
                } else if (t.fromPostId == 0L) {
                    // Adjust position to the bottom of the list if fromPostId is 0.
                    scrollPosition = cursor.getCount();
                } else {
                    // Keep the current position if fromPostId is not 0.
                    scrollPosition = cursor.getCount() - adapter.getCursor().getCount();
                }
                adapter.changeCursor(cursor);
                if (scrollPosition != -1) {
                    listView.setSelection(scrollPosition);
                }
            }
        }

        @Override
        public final void onSuccess(WeakAsyncTask t, Boolean result) {
            Boolean canFetch = result;
            // Action and full reloads both pass 0, so they hide the main spinner; only page loads
            // hide the lower one.
            if (((LoadTalkTask) t).fromPostId == 0L) {
                loadingProgress.setVisibility(View.GONE);
            } else {
                nextProgress.setVisibility(View.GONE);
            }
            initialLoad = false;
            // An empty list shows the network-required message when offline and the no-posts
            // message when online.
            if (listView.getCount() == 0) {
                if (!canFetch) {
                    errorLayout
                            .showMessage(getText(R.string.error_require_network_message), true);
                } else {
                    findViewById(R.id.no_posts_message).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public final void onError(WeakAsyncTask task, Exception error) {
            // Only a 404 is mapped to a specific message, and it also empties the list.
            int messageId = 0;
            if (error instanceof VelvitorApiException) {
                if (((VelvitorApiException) error).code == HttpURLConnection.HTTP_NOT_FOUND) {
                    messageId = R.string.error_not_found;
                }
            }
            if (messageId != 0) {
                adapter.changeCursor(null);
                errorLayout.showMessage(getText(messageId), false);
            } else if (AppUtils.isNetworkError(error) && listView.getCount() == 0) {
                errorLayout
                        .showMessage(getText(R.string.error_network), true);
            } else {
                AppUtils.showError(error, TalkActivity.this, false);
            }
            // The main spinner is always hidden, and the next-page spinner only for page loads.
            loadingProgress.setVisibility(View.GONE);
            if (((LoadTalkTask) task).fromPostId != 0L) {
                nextProgress.setVisibility(View.GONE);
            }
            // Clearing the flag lets the list request pages and actions again after a failure.
            initialLoad = false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 20 reloads the talk from the start on RESULT_OK and closes the
        // screen otherwise.
        if (requestCode == 20) {
            if (resultCode == RESULT_OK) {
                loadTalk(null, 0L);
            } else {
                finish();
            }
        }
    }
}
