/*
 * Shows three tabs of liked posts, where the pager position doubles as the kind passed to every
 * load. Selecting a tab, or resuming, calls loadTab, which calls loadPage. loadPage runs a
 * LikesLoadTask on a background pool, and that task sends LoadResult values to
 * loadCallback.onProgress. onProgress gives each cursor to the visible page's adapter and also
 * keeps it in cursors for a page built later. It records the next paging key in pageKeys.
 * loadingKinds blocks a second load of a kind while one is running, and scrolling to a list's end
 * starts the next page.
 */
package velvitor.android.likesactivity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import okhttp3.FormBody;
import okhttp3.Response;

import app.api.PostReceiver;
import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import app.db.AccountStore;
import app.db.CurrentSpace;
import app.db.LikesActivity;

import app.main.AppUtils;

import posts.LikedPostCursorAdapter;

import app.util.CursorUtils;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;
import velvitor.android.view.MainMenuLayout;

public class LikesActivityActivity extends AppCompatActivity {

    public static final int INITIAL_TAB = 0;

    /**
     * Holds the kinds with a task in flight. loadPage adds a kind and onFinished removes it, while
     * loadTab and the scroll listener skip any kind found here.
     */
    public final HashSet<Integer> loadingKinds = new HashSet<>();
    public MainMenuLayout mainMenuLayout;
    public ViewPager pager;
    /**
     * Keeps the latest cursor published for each kind, so a page built later by LikesPagerAdapter
     * starts with data. instantiateItem takes the cursor out again.
     */
    public final SparseArray<Cursor> cursors = new SparseArray<>();
    /**
     * Holds the like id each kind pages from next. A missing key means the kind has never received
     * a result, and a value of zero or below stops scroll paging.
     */
    public final SparseArray<Long> pageKeys = new SparseArray<>();
    public final PostReceiver receiverHelper = new PostReceiver(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_likes_activity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_likes_activity);

        mainMenuLayout = (MainMenuLayout) findViewById(R.id.main_menu_layout);
        mainMenuLayout.attach(this);

        pager = (ViewPager) findViewById(R.id.pager);
        // The list's tag is its kind Integer, set by LikesPagerAdapter.instantiateItem. For
        // example, with 25 rows, the first visible at 17 and 8 visible, 17 + 8 = 25, so the next
        // page loads.
        final LikesPagerAdapter pagerAdapter = new LikesPagerAdapter(this, cursors, new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getTag() == null) {
                    return;
                }
                final int kind = (int) view.getTag();
                // Lists of fewer than 10 rows never page, even when fully shown.
                if (totalItemCount >= 10 && totalItemCount == firstVisibleItem + visibleItemCount) {
                    if (!loadingKinds.contains(kind) && pageKeys.indexOfKey(kind) >= 0) {
                        final long nextKey = pageKeys.get(kind).longValue();
                        // A key of zero or below means the last request returned nothing older, so
                        // there is nothing further to load.
                        if (nextKey > 0) {
                            loadPage(kind, nextKey);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                loadTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The tab titles come from LikesPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(pager);

        // The receiver is registered here, marked not ready in onPause, resumed in onResume and
        // unregistered in onDestroy.
        receiverHelper.register( new PostReceiver.PostListener[]{ mainMenuLayout.getPostReceiver() } );
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        receiverHelper.unregister();
    }

    @Override
    public final void onPause() {
        super.onPause();
        receiverHelper.ready = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        receiverHelper.resume();
        // The space list reloads only when getMyAccountId returns something other than -1.
        if( mainMenuLayout != null && AccountStore.getMyAccountId() != -1 )
            mainMenuLayout.loadSpaces(false);
        // onCreate starts no load, so the first load of the visible tab happens here, and every
        // later resume refreshes it.
        loadTab(pager.getCurrentItem());
    }

    public final void loadTab(int tabIndex) {
        final AppEvent.LikesActivityLoaded.LikesActivityLoadedTabItem tabItem;
        // Maps tab indexes to analytics items: 1 is Given, 2 is Discover, and 0 or any other index
        // is Receive.
        switch (tabIndex) {
            case 1:
                tabItem = AppEvent.LikesActivityLoaded.LikesActivityLoadedTabItem.Given;
                break;
            case 2:
                tabItem = AppEvent.LikesActivityLoaded.LikesActivityLoadedTabItem.Discover;
                break;
            default:
                tabItem = AppEvent.LikesActivityLoaded.LikesActivityLoadedTabItem.Receive;
                break;
        }
        new AppEvent.LikesActivityLoaded(tabItem);

        if (!loadingKinds.contains(tabIndex)) {
            final int kind = tabIndex;
            // The key is -1 when this kind has never had a result, so the task first shows locally
            // stored rows. It is 0 when the kind already has data, which skips that step but still
            // refetches the first page from the server.
            final long pageKey = (pageKeys.indexOfKey(kind) < 0 ? -1 : 0);
            loadPage(kind, pageKey);
        }
    }

    /**
     * fromLikeId is -1 for a first load, 0 for a refresh, and above 0 for the next page, which is
     * requested with a from parameter.
     */
    public static final class LikesLoadTask extends WeakAsyncTask {
        public final String spaceKey;
        public final int kind;
        public final long fromLikeId;

        public LikesLoadTask(String spaceKey, int kind, long fromLikeId, WeakAsyncTask.Callback callback) {
            super(callback);
            this.spaceKey = spaceKey;
            this.kind = kind;
            this.fromLikeId = fromLikeId;
        }

        @Override
        public final Object computeResult() throws IOException, JSONException {
            final long currentReadLikeId;
            // Only kind 0 reads the space's read_like_id. The other kinds use Long.MAX_VALUE, so
            // the firstLikeId > currentReadLikeId test below can never pass and no bookmark is
            // saved for them.
            if (kind == 0) {
                final SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
                currentReadLikeId = CursorUtils.longForQuery(db, "select read_like_id from spaces where key = ?", new String[]{spaceKey});
            } else {
                currentReadLikeId = Long.MAX_VALUE;
            }

            if (fromLikeId == -1) {
                // Stored rows are shown before any network call, with next key 0, so scrolling
                // cannot page until the server result arrives.
                publishCursor(currentReadLikeId, 0);
            }

            // When offline, only that early publish can happen and the task returns FALSE.
            if (AppUtils.isOnline()) {
                if (fromLikeId < 1) {
                    final JSONArray likedPosts;
                    final VelvitorApi.ApiResult result = VelvitorApi.getWithEtag("/api/v1/spaces/" + spaceKey + "/likes/" + LikesActivity.TABS.get(kind).key);
                    // A not-modified reply leaves likedPosts null, so the next key below is
                    // computed from the database.
                    if (!result.isNotModified()) {
                        likedPosts = LikesActivity.saveLikedPosts(kind, spaceKey, result.getBody(), true);
                    } else {
                        likedPosts = null;
                    }

                    final long[] likeIds;
                    if (likedPosts != null && likedPosts.length() != 0) {
                        // Kind 1 takes ids from each post's myLike. The other kinds take the last
                        // entry of the post's likes array. Index 0 uses the first post and index 1
                        // uses the last post.
                        if (kind == 1) {
                            likeIds = new long[]{
                                    likedPosts.getJSONObject(0).getJSONObject("myLike").getLong("id"),
                                    likedPosts.getJSONObject(likedPosts.length() - 1).getJSONObject("myLike").getLong("id"),
                            };
                        } else {
                            likeIds = new long[2];
                            final JSONArray likes = likedPosts.getJSONObject(0).getJSONObject("post").getJSONArray("likes");
                            likeIds[0] = likes.getJSONObject(likes.length() - 1).getLong("id");
                            final JSONArray nextLikes = likedPosts.getJSONObject(likedPosts.length() - 1).getJSONObject("post").getJSONArray("likes");
                            likeIds[1] = nextLikes.getJSONObject(nextLikes.length() - 1).getLong("id");
                        }
                    } else {
                        likeIds = null;
                    }

                    final long nextKey;
                    if (likeIds != null) {
                        // The last post's id becomes the next page key.
                        nextKey = likeIds[1];
                    } else {
                        final SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
                        // Kind 1 uses the smallest of this account's like ids among the tab's
                        // posts. Other kinds take each post's largest like id and use the smallest
                        // of those.
                        if (kind == 1) {
                            nextKey = CursorUtils.longForQuery(db,
                                    "select min(pl._id) from likes_activity la " +
                                            "inner join post_likes pl on pl.post_id = la.post_id " +
                                            "where la.space_key = ? and la.kind = 1 and pl.account_id = ?",
                                    new String[]{spaceKey, String.valueOf(AccountStore.getMyAccountId())});
                        } else {
                            nextKey = CursorUtils.longForQuery(db,
                                    "select min(like_id) from (select post_id, max(_id) as like_id from post_likes pl " +
                                            "where exists (select * from likes_activity la where la.space_key = ? and la.kind = ? and la.post_id = pl.post_id)" +
                                            "group by pl.post_id) l",
                                    new String[] {spaceKey, String.valueOf(kind)});
                        }
                    }
                    publishCursor(currentReadLikeId, nextKey);

                    if (likeIds != null) {
                        final long firstLikeId = likeIds[0];
                        // Example: read_like_id 40 and firstLikeId 55. This POSTs likeId=55,
                        // stores 55 locally with has_unread_like cleared, and returns TRUE so
                        // onSuccess reloads spaces.
                        if (firstLikeId > currentReadLikeId) {
                            final FormBody.Builder formBuilder = new FormBody.Builder();
                            formBuilder.add("spaceKey", spaceKey);
                            formBuilder.add("likeId", String.valueOf(firstLikeId));
                            final FormBody formBody = formBuilder.build();
                            VelvitorApi.refreshTokenIfExpired();
                            // try-with-resources closes the response body after the status check.
                            try (final Response response = VelvitorApi.execute("POST", "/api/v2/likes/receive/bookmark/save", true, null, formBody)) {
                                VelvitorApi.checkResponse(response, "POST", "/api/v2/likes/receive/bookmark/save", false);
                            }
                            final SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
                            db.execSQL("update spaces set has_unread_like = 0, read_like_id = ? where key = ?", new Object[]{ Long.valueOf(firstLikeId), spaceKey });
                            return Boolean.TRUE;
                        }
                    }
                } else {
                    final JSONArray likedPosts;
                    likedPosts = LikesActivity.saveLikedPosts(kind, spaceKey, VelvitorApi.get("/api/v1/spaces/" + spaceKey + "/likes/" + LikesActivity.TABS.get(kind).key + "?from=" + fromLikeId).getBody(), false);
                    final long nextKey;
                    // An empty page sets the key to 0, which ends scroll paging for this kind.
                    if (likedPosts.length() == 0) {
                        nextKey = 0;
                    } else {
                        if (kind == 1) {
                            nextKey = likedPosts.getJSONObject(likedPosts.length() - 1).getJSONObject("myLike").getLong("id");
                        } else {
                            final JSONArray likes = likedPosts.getJSONObject(likedPosts.length() - 1).getJSONObject("post").getJSONArray("likes");
                            nextKey = likes.getJSONObject(likes.length() - 1).getLong("id");
                        }
                    }
                    publishCursor(currentReadLikeId, nextKey);
                }
            }
            return Boolean.FALSE;
        }

        /**
         * Builds the cursor for the task's kind, ordered by latest_liked_at newest first. For kind
         * 0 it groups the kind 0 rows by post and adds each post's smallest like id as
         * min_like_id. It then hands the cursor, together with both ids, to notifyProgress.
         */
        public final void publishCursor(long currentReadLikeId, long nextLikeId) {
            final Cursor c;
            final LoadResult result = new LoadResult();
            final SparseArray<LikesActivity.TabInfo> tabs = LikesActivity.TABS;
            final SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
            if (kind == 0) {
                c = db.rawQuery(
                        "select p._id as _id, p.contents_title, p.contents_text, " +
                                "exists (select * from post_contents_fields f where f.post_id = p._id), " +
                                "a._id as account_id, a.full_name, a.image_url, " +
                                "exists (select * from post_attachments att where att.post_id = p._id), " +
                                "(p.updated_at - p.created_at) > 30000, " +
                                "p.notification," +
                                "l.latest_liked_at, " +
                                "p.topic_id, case when t.dm_account_id is null then t.name else dma.full_name end, " +
                                "l.min_like_id " +
                                "from (select pl.post_id, min(pl._id) as min_like_id, max(la.latest_liked_at) as latest_liked_at from post_likes pl " +
                                "inner join likes_activity la on la.post_id = pl.post_id " +
                                "where la.space_key = ? and la.kind = 0 " +
                                "group by pl.post_id) l " +
                                "inner join posts p on p._id = l.post_id " +
                                "inner join topics t on t._id = p.topic_id " +
                                "inner join accounts a on a._id = p.account_id " +
                                "left outer join accounts dma on dma._id = t.dm_account_id " +
                                "order by l.latest_liked_at desc",
                        new String[]{spaceKey});
            } else {
                c = db.rawQuery(
                        "select p._id as _id, p.contents_title, p.contents_text, " +
                                "exists (select * from post_contents_fields f where f.post_id = p._id), " +
                                "a._id as account_id, a.full_name, a.image_url, " +
                                "exists (select * from post_attachments att where att.post_id = p._id), " +
                                "(p.updated_at - p.created_at) > 30000, " +
                                "p.notification," +
                                "l.latest_liked_at, " +
                                "p.topic_id, case when t.dm_account_id is null then t.name else dma.full_name end " +
                                "from (select la.post_id, la.latest_liked_at from likes_activity la " +
                                "where la.space_key = ? and la.kind = ?) l " +
                                "inner join posts p on p._id = l.post_id " +
                                "inner join topics t on t._id = p.topic_id " +
                                "inner join accounts a on a._id = p.account_id " +
                                "left outer join accounts dma on dma._id = t.dm_account_id " +
                                "order by l.latest_liked_at desc",
                        new String[]{spaceKey, String.valueOf(kind)});
            }
            result.cursor = c;
            result.readLikeId = currentReadLikeId;
            result.nextLikeId = nextLikeId;
            // An SQLite cursor runs its query lazily, so getCount forces that work onto this
            // background thread instead of the UI thread.
            c.getCount(); // prefetch
            notifyProgress(result);
        }
    }

    /**
     * Carries one publish from LikesLoadTask to loadCallback.onProgress.
     */
    public static final class LoadResult {
        public Cursor cursor;
        public long readLikeId;
        public long nextLikeId;
    }

    public final void loadPage(int kind, long from) {
        final String spaceKey = CurrentSpace.getCurrentSpaceKey();
        // Without a current space nothing starts, and the kind is not marked as loading.
        if (spaceKey == null) return;

        loadingKinds.add(kind);

        final LikesLoadTask task = new LikesLoadTask(spaceKey, kind, from, loadCallback);

        // A next-page load shows the bottom progress bar, and any other load shows the main one.
        final boolean next = from > 0;

        final LikesPagerAdapter.PageHolder ph = findPageHolder(kind);
        if (ph != null) {
            final ProgressBar progressBar = (next ? ph.nextProgressBar : ph.progressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        // The thread pool lets different kinds load at the same time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final WeakAsyncTask.Callback loadCallback = new WeakAsyncTask.Callback(this, false) {
        @Override
        public final void onProgress(WeakAsyncTask task, Object result) {
            // If the page exists, its adapter gets the read id and the cursor.
            // CursorAdapter.changeCursor closes the cursor it held before.
            final LoadResult loadResult = (LoadResult) result;
            final int kind = ((LikesLoadTask) task).kind;
            final LikesPagerAdapter.PageHolder ph = findPageHolder(kind);
            if (ph != null) {
                final LikedPostCursorAdapter adapter = (LikedPostCursorAdapter) ph.list.getAdapter();
                adapter.readLikeId = loadResult.readLikeId;
                adapter.changeCursor(loadResult.cursor);
            } else if (cursors.get(kind) != null) {
                // The earlier cursor kept for the page, shown nowhere yet, is replaced.
                cursors.get(kind).close();
            }
            // The cursor is stored even when a page shows it, so a page rebuilt after being
            // destroyed gets the latest data.
            cursors.put(kind, loadResult.cursor);
            pageKeys.put(kind, loadResult.nextLikeId);
        }

        @Override
        public final void onSuccess(WeakAsyncTask task, Object result) {
            // TRUE comes only from a saved read bookmark.
            if ((Boolean) result) {
                mainMenuLayout.loadSpaces( true );
            }
        }

        @Override
        public final void onFinished(WeakAsyncTask task) {
            final int kind = ((LikesLoadTask) task).kind;
            // Clearing the flag lets loadTab or the scroll listener start the next load of this
            // kind.
            loadingKinds.remove(kind);

            final LikesPagerAdapter.PageHolder ph = findPageHolder(kind);
            if (ph != null) {
                // The empty view is attached only once a load has finished.
                ph.list.setEmptyView(ph.emptyView);
                ph.progressBar.setVisibility(View.INVISIBLE);
                ph.nextProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Searches only the page views the pager currently holds, matching on the PageHolder tag. It
     * returns null for a kind whose page is not instantiated.
     */
    public final LikesPagerAdapter.PageHolder findPageHolder(int kind) {
        final int n = pager.getChildCount();
        for (int i = 0; i < n; i++) {
            final View v = pager.getChildAt(i);
            final Object tag = v.getTag();
            if (tag != null) {
                final LikesPagerAdapter.PageHolder ph = (LikesPagerAdapter.PageHolder) tag;
                if (ph.kind == kind) {
                    return ph;
                }
            }
        }
        return null;
    }

}
