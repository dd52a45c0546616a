/*
 * Shows one post inside its topic together with the posts around it, and can widen that range
 * later. onCreate reads the post id, looks up the cached post for its topic, and starts
 * LoadAroundTask. That task publishes three items in turn: a cursor over the single cached post
 * row, a SyncState with the range bounds and paging flags, and a cursor over the whole range
 * paired with the target row's index. loadCallback applies each item on the main thread. loadPosts
 * then runs LoadPageTask to extend the range from one of its bounds. SyncAroundTask runs an
 * ApiAction while showing the current range. The range bounds, the paging flags and the loading
 * flag are fields shared by these loads.
 */
package velvitor.android.topic;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.api.ApiAction;
import app.api.VelvitorApi;
import app.api.WeakAsyncTask;
import app.api.WeakAsyncTask.Callback;

import dao.TopicDao;

import app.db.AccountStore;
import app.db.PostRepository;
import app.db.PostRepository.SyncState;
import app.db.PostRepository.TalkMark;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import topic.handlers.AroundPostCallback;
import topic.handlers.MessageListAdapter;

import app.chat.model.Post;

import org.json.JSONException;
import org.json.JSONObject;

import app.store.PostStore;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;

public class AroundPostActivity extends AppCompatActivity {

    // extras
    private static final String POST_ID = "postId";

    public View topProgress;
    public View bottomProgress;
    public ListView messageList;
    public MessageListAdapter adapter;

    /**
     * Set from the server's hasPrev and hasNext flags when the SyncState progress item arrives.
     */
    public boolean hasPrev;
    public boolean hasNext;
    /** Flag whether post list is loading */
    public boolean loading = true;

    /**
     * Created on the first loadPosts call and then reused as the callback for every later
     * LoadPageTask.
     */
    public AroundPostLoadCallback syncTask;
    public AroundPostCallback syncListener;
    /**
     * Stays -1 when the intent has no postId extra, and onCreate then stops early.
     */
    public long postId = -1L;
    public long topicId = -1L;
    public AppEvent.EntryPointTab entryPoint;

    /**
     * Bounds of the loaded range, first set from the around response. LoadPageTask starts newer
     * pages at firstPostId and older pages at lastPostId.
     */
    public long firstPostId;
    public long lastPostId;

    /*--- Create ---*/

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_around_post);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        postId = getIntent().getLongExtra(POST_ID, -1L);
        // Without a valid id, or when getPost returns null, onCreate returns before the adapter
        // and list are set up, so no load starts.
        if (postId < 0) {
            return;
        }
        Post post = PostRepository.getPost(postId);
        if (post == null) {
            return;
        }
        topicId = post.topicId;
        setTitle(post.topicName);
        entryPoint = (AppEvent.EntryPointTab) getIntent().getSerializableExtra("entrypoint_tab");
        adapter = new MessageListAdapter(this, postId);
        topProgress = findViewById(R.id.top_progress);
        bottomProgress = findViewById(R.id.bottom_progress);
        messageList = (ListView) findViewById(R.id.message_list);
        messageList.setAdapter(adapter);
        // Started only after the adapter is attached, because the first progress item is a cursor
        // handed straight to it.
        new LoadAroundTask(topicId, postId, loadCallback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Loads another page of posts next to the loaded range; the bottom progress is shown when loadOlder is set. */
    public static void loadPosts(AroundPostActivity activity, boolean loadOlder) {
        activity.loading = true;
        (loadOlder ? activity.bottomProgress : activity.topProgress).setVisibility(View.VISIBLE);
        if (activity.syncTask == null) {
            activity.syncTask = new AroundPostLoadCallback(activity, activity);
        }
        // Both bounds are passed, and the task picks which one to start from based on loadOlder.
        new LoadPageTask(activity.topicId, activity.postId, activity.firstPostId, activity.lastPostId,
                loadOlder, activity.syncTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives LoadAroundTask's progress items in the order they are published: the single-post
     * cursor, the SyncState, and then the range cursor paired with the target index.
     */
    public Callback<Object, Void> loadCallback = new Callback<Object, Void>(this, false) {

        @Override
        public final void onProgress(WeakAsyncTask task, Object progress) {
            if (progress instanceof Cursor) {
                adapter.changeCursor((Cursor) progress);
            } else if (progress instanceof SyncState) {
                SyncState state = (SyncState) progress;
                // LoadAroundTask packs the first post id into postId and the last into topicId,
                // hasNext into isRead and hasPrev into isFailed; these lines unpack them into the
                // activity's fields.
                firstPostId = state.postId;
                lastPostId = state.topicId;
                hasNext = state.isRead;
                hasPrev = state.isFailed;
            } else if (progress instanceof Pair<?, ?>) {
                @SuppressWarnings("unchecked") Pair<Cursor, Integer> positions = (Pair<Cursor, Integer>) progress;
                adapter.changeCursor(positions.first);
                // Moves the list to the requested post's row, using the index found by the task's
                // scan.
                messageList.setSelection(positions.second);
            }
        }

        @Override
        public final void onSuccess(WeakAsyncTask task, Void result) {
            // Built only in onSuccess, so it is created after the range cursor and its bounds have
            // been applied.
            new TopicListListener(AroundPostActivity.this, topicId, entryPoint, messageList,
                    new AroundPostCallbacks(AroundPostActivity.this));
            topProgress.setVisibility(View.GONE);
            loading = false;
        }

        @Override
        public final void onFinished(WeakAsyncTask task) {
            // The field is nulled once the initial load has finished.
            loadCallback = null;
        }
    };

    /*--- Load ---*/

    public abstract static class BaseAroundTask<P,R> extends WeakAsyncTask<P, R> {

        /**
         * Range bounds shared by the page-loading and sync tasks.
         */
        public final long topicId;
        public final long firstPostId;
        public final long lastPostId;

        public BaseAroundTask(long topicId, long firstPostId, long lastPostId, Callback<P, R> callback) {
            super(callback);
            this.topicId = topicId;
            this.firstPostId = firstPostId;
            this.lastPostId = lastPostId;
        }
    }

    /**
     * Loads the requested post and its neighbours. It first shows the cached post row, then
     * fetches the around page from the server, saves it, and reports the bounds and a cursor over
     * the saved range.
     */
    public static final class LoadAroundTask extends WeakAsyncTask<Object, Void> {

        public final long topicId;
        public final long postId;

        public LoadAroundTask(long topicId, long postId, Callback<Object, Void> callback) {
            super(callback);
            this.topicId = topicId;
            this.postId = postId;
        }

        @Override
        public final Void computeResult() throws IOException, JSONException {
            SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
            // Reads one display row for the target post: its title and text, whether it has
            // content fields and attachments, the author's id, name and image, its like count and
            // link flags, whether the current account liked it (the first bind argument), its
            // highest reply ancestor or -1, and whether it belongs to a talk.
            Cursor c = db.rawQuery("select p._id as _id, p.contents_title, p.contents_text,"
                            + " exists (select * from post_contents_fields f"
                            + " where f.post_id = p._id),"
                            + " a._id as account_id, a.full_name, a.image_url,"
                            + " exists (select * from post_attachments att where att.post_id = p._id),"
                            + " (p.updated_at - p.created_at) > 30000, p.notification, p.created_at,"
                            + " exists(select * from post_contents_collapsed_topic_accounts cl"
                                + " where cl.topic_id = p.topic_id and cl.account_id = p.account_id),"
                            + " ifnull(l.c, 0), ifnull(twl, 0) > 0, ifnull(iml, 0) > 0,"
                            + " exists (select * from post_likes l2 where l2.post_id = p._id and l2.account_id = ?) ,"
                            + " ifnull((select max(ancestor) from post_replies r where r.descendant = p._id), -1),"
                            + " exists (select * from talk_posts tk where tk.post_id = p._id), 0 from posts p"
                            + " inner join accounts a on p.account_id = a._id"
                            + " left outer join (select post_id, count(post_id) c"
                            + " from post_likes"
                            + " group by post_id) l"
                            + " on p._id = l.post_id"
                            + " left outer join (select post_id, sum(case when l.twitter_html is not null then 1 else 0 end) twl,"
                            + " sum(case when content_type like 'image/%' then 1 when image_url like 'https://media.giphy.com/%' then 1 else 0 end) iml"
                            + " from post_links pl inner join links l on l.url = pl.url group by post_id) tw on p._id = tw.post_id"
                            + " where p._id = ?",
                    new String[]{Integer.toString(AccountStore.getMyAccountId()), Long.toString
                            (postId)});
            // Published before the network call, so the post appears even while the around page is
            // still loading.
            notifyProgress(c);
            JSONObject obj = VelvitorApi.getJson("/api/v1/topics/" + topicId + "/posts/" + postId +
                    "/around");
            final JSONObject topic = obj.getJSONObject("topic");
            // The posts array must hold at least one entry, because its first and last ids become
            // the range bounds.
            final List<JSONObject> posts = VelvitorApi.toJsonObjectList(obj.getJSONArray("posts"));
            final SyncState findResult = new SyncState();
            final int size = posts.size();
            findResult.postId = posts.get(0).getLong("id");
            findResult.topicId = posts.get(size - 1).getLong("id");
            findResult.isRead = obj.getBoolean("hasNext");
            findResult.isFailed = obj.getBoolean("hasPrev");
            SQLiteDatabase db2 = VelvitorApp.instance.dbHelper.getWritableDatabase();
            // The topic, the posts and the range cleanup are written in one transaction. If any
            // step throws, endTransaction runs without setTransactionSuccessful and everything is
            // rolled back.
            db2.beginTransaction();
            try {
                TopicDao.saveTopics(db2, Collections.singletonList(topic));
                PostStore.savePosts(db2, posts, false);
                // deletePosts receives the bounds and the fetched list only when more than one
                // post came back.
                if (size > 1) {
                    PostRepository.deletePosts(
                            db2, topicId, findResult.postId, findResult.topicId, posts);
                }
                db2.setTransactionSuccessful();
            } finally {
                db2.endTransaction();
            }
            // Bounds are published only after the commit, so the activity's range never points
            // past saved data.
            notifyProgress(findResult);
            Cursor result = PostRepository
                    .queryPostsInRange(topicId, findResult.postId, findResult.topicId);
            final int size2 = result.getCount();
            // Linear scan on column 0 (_id) for the requested post. The position stays -1 when the
            // post is not in the range. Example: rows with ids 40, 41 and 42 and postId 41 give
            // position 1.
            int position = -1;
            if (size2 > 0) {
                for (int i = 0; i < size2; i++) {
                    result.moveToPosition(i);
                    if (result.getLong(0) == postId) {
                        position = i;
                        break;
                    }
                }
            }
            notifyProgress(Pair.create(result, position));
            return null;
        }
    }

    /**
     * Fetches one page beyond the loaded range, saves it, and returns a TalkMark together with a
     * cursor over the old range plus the new page.
     */
    public static final class LoadPageTask extends BaseAroundTask<Void, Pair<TalkMark, Cursor>> {

        public final boolean loadOlder;

        public LoadPageTask(long topicId, long postId, long firstPostId, long lastPostId, boolean loadOlder,
                     Callback<Void, Pair<TalkMark, Cursor>> callback) {
            super(topicId, firstPostId, lastPostId, callback);
            this.loadOlder = loadOlder;
        }

        @Override
        public final Pair<TalkMark, Cursor> computeResult() throws IOException, JSONException {
            // Older pages start at lastPostId through getTopicPosts; newer pages start at
            // firstPostId through the topic URL with a from parameter.
            final long from = loadOlder ? lastPostId : firstPostId;
            final JSONObject obj = loadOlder ? VelvitorApi.getTopicPosts(topicId, from, true) :
                    VelvitorApi.getJson("/api/v1/topics/" + topicId + "?from=" + from);
            final JSONObject topic = obj.getJSONObject("topic");
            final List<JSONObject> posts = VelvitorApi.toJsonObjectList(obj.getJSONArray("posts"));
            final TalkMark mark = new TalkMark();
            long first = 0L;
            long last = 0L;
            final int size = posts.size();
            // The page's far end becomes the new bound and is also stored in mark.talkId. An older
            // page keeps from as its first bound and takes its last post id; a newer page takes
            // its first post id and keeps from as its last bound.
            if (loadOlder) {
                first = from;
                last = mark.talkId = posts.get(size - 1).getLong("id");
            } else {
                first = mark.talkId = posts.get(0).getLong("id");
                last = from;
            }
            // Only hasNext is read, whichever direction was loaded.
            mark.isActive = obj.getBoolean("hasNext");
            SQLiteDatabase db2 = VelvitorApp.instance.dbHelper.getWritableDatabase();
            db2.beginTransaction();
            try {
                TopicDao.saveTopics(db2, Collections.singletonList(topic));
                PostStore.savePosts(db2, posts, false);
                if (size > 1) {
                    PostRepository.deletePosts(db2, topicId, first, last, posts);
                }
                db2.setTransactionSuccessful();
            } finally {
                db2.endTransaction();
            }
            Cursor c = PostRepository
                    .queryPostsInRange(topicId, loadOlder ? firstPostId : first, loadOlder ? last : lastPostId);
            return Pair.create(mark, c);
        }
    }

    /**
     * Runs an ApiAction and shows the current range in between.
     */
    public static final class SyncAroundTask extends BaseAroundTask {

        public final ApiAction syncAction;

        public SyncAroundTask(
                long topicId, long postId, long firstPostId, long lastPostId, ApiAction syncAction,
                AroundPostCallback callback) {
            super(topicId, firstPostId, lastPostId, callback);
            this.syncAction = syncAction;
        }

        @Override
        public final Object computeResult() throws IOException, JSONException {
            // The range is queried after prepare and before execute, so the list is refreshed from
            // the database before the action's main step runs.
            syncAction.prepare();
            Cursor c = PostRepository
                    .queryPostsInRange(topicId, firstPostId, lastPostId);
            notifyProgress(c);
            syncAction.execute();
            return null;
        }
    }

    /*--- options menu ---*/

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_around_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item is reported as handled, including ones this switch ignores.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.topic:
                Intent intent = new Intent(this, TopicActivity.class);
                intent.putExtra("topicId", topicId);
                startActivity(intent);
                break;
            default:
                break;
        }
        return true;
    }
}
