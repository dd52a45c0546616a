package velvitor.android.post;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.api.WeakAsyncTask;
import app.db.PostRepository;
import app.main.AppUtils;
import app.ui.LikeListAdapter;

import java.io.IOException;

import org.json.JSONException;

import velvitor.android.R;
import velvitor.android.VelvitorApp;

/**
 * The accounts that liked one post, with their comments (extras topicId and postId). The stored
 * likers show first; then the post is fetched again, and once that worked the screen returns
 * RESULT_OK, so the post screen reloads its likers.
 */
public class LikesActivity extends AppCompatActivity {
    public long topicId;
    public long postId;
    public LikeListAdapter adapter;

    /** Held here because the task keeps its callback only weakly. */
    public final WeakAsyncTask.Callback<Cursor, Boolean> loadCallback = new WeakAsyncTask.Callback<Cursor, Boolean>(this, false) {
        @Override
        public void onProgress(WeakAsyncTask task, Cursor cursor) {
            // A cursor that arrives after the screen is gone is only closed.
            if (isDestroyed()) {
                cursor.close();
                return;
            }
            // Each cursor replaces the one shown before: first the stored likers, then the fetched
            // ones.
            adapter.changeCursor(cursor);
        }

        @Override
        public void onSuccess(WeakAsyncTask task, Boolean fetched) {
            // When offline, no result is set, so the caller gets RESULT_CANCELED and does not
            // reload.
            if (fetched) {
                setResult(RESULT_OK);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_likes_activity);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing extra gives -1, and the query then looks up post -1.
        topicId = getIntent().getLongExtra("topicId", -1L);
        postId = getIntent().getLongExtra("postId", -1L);
        adapter = new LikeListAdapter(this);
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        // The thread pool lets this run alongside other AsyncTasks instead of waiting on the
        // serial default.
        new LoadLikesTask(topicId, postId, loadCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the last cursor.
        adapter.changeCursor(null);
    }

    /** Columns as LikeListAdapter reads them: 2 name, 3 full name, 4 image, 5 comment. */
    public static Cursor queryLikes(long postId) {
        // This runs on the caller's thread, here the task's background thread. Newest like first,
        // by descending _id.
        return VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
                "select l._id, l.account_id, a.name, a.full_name, a.image_url, l.comment from post_likes l"
                        + " inner join accounts a on a._id = l.account_id where l.post_id = ? order by l._id desc",
                new String[]{Long.toString(postId)});
    }

    /** Reports the stored likers, then, when online, those of the fetched post; true if fetched. */
    public static final class LoadLikesTask extends WeakAsyncTask<Cursor, Boolean> {
        public final long topicId;
        public final long postId;

        public LoadLikesTask(long topicId, long postId, WeakAsyncTask.Callback<Cursor, Boolean> callback) {
            super(callback);
            this.topicId = topicId;
            this.postId = postId;
        }

        @Override
        public Boolean computeResult() throws IOException, JSONException {
            // The stored likers are reported before any network work, so the list fills at once.
            notifyProgress(queryLikes(postId));
            if (!AppUtils.isNetworkAvailable()) {
                // When offline, the stored likers stay shown and the result is false.
                return false;
            }
            // The post's likes are saved along with the post.
            PostRepository.fetchPostThread(topicId, postId);
            // A second query after the fetch picks up the likes saved with the post.
            notifyProgress(queryLikes(postId));
            return true;
        }
    }
}
