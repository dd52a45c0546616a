/*
 * Holds the state of the topic search option (activity, search view, input, adapter, cached search
 * callback, keyboard manager and selected row) and defines the background task that feeds it.
 * SearchTopicsTask first reports local matches, then refreshes direct-message topics from the
 * server using an ETag. It reports matches again only if the server data changed, and finally
 * fetches updates for the topics selected for sync.
 */
package velvitor.android.search.option;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import dao.TopicDao;

import java.io.IOException;
import java.util.ArrayList;

import filter.FilterViewModel;

import org.json.JSONException;

import app.search.TopicFilterAdapter;

import app.db.CurrentSpace;
import app.db.DirectMessageStore;
import app.db.TopicStore;

import velvitor.android.VelvitorApp;

public class OptionLayout extends RelativeLayout {
    public Activity activity;
    public FilterViewModel loader;
    public SearchView searchView;
    public AutoCompleteTextView searchInput;
    public TopicFilterAdapter adapter;
    public WeakAsyncTask.Callback<Cursor, Void> searchCallback;
    public InputMethodManager inputMethodManager;
    /**
     * Row index highlighted in the dropdown when the search field opens.
     */
    public int selectedIndex;

    public OptionLayout(Context context, AttributeSet set) {
        super(context, set);
    }

    public static final class SearchTopicsTask extends WeakAsyncTask {
        /**
         * The space key is read once, when the task is created, so the whole run uses the same
         * space.
         */
        public final String spaceKey = CurrentSpace.getCurrentSpaceKey();
        public final String query;

        public SearchTopicsTask(String query, WeakAsyncTask.Callback<Cursor, Void> callback) {
            super(callback);
            this.query = query;
        }

        @Override
        public final Object computeResult() throws IOException, JSONException {
            String query = this.query;
            String spaceKey = this.spaceKey;
            // Local results are reported first, so the list fills before any network call.
            notifyProgress(TopicStore.queryTopics(query, spaceKey));

            VelvitorApi.ApiResult result = VelvitorApi.getWithEtag("/api/v2/messages?spaceKey=" + spaceKey);
            boolean modified = !result.isNotModified();
            ArrayList dms;
            SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
            // Updating direct-message topics and selecting topics to sync share one transaction.
            // If either step throws, setTransactionSuccessful is skipped, endTransaction rolls
            // both back, and the exception leaves computeResult.
            db.beginTransaction();
            try {
                if (modified) {
                    DirectMessageStore.updateDirectMessageTopics(db, spaceKey, result.getBody());
                }

                dms = TopicDao.selectTopicsToSync(db, spaceKey, 3);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            if (modified) {
                // Notify only if content has changed.
                notifyProgress(TopicStore.queryTopics(query, spaceKey));
            }

            // Runs after the transaction has ended, outside it.
            TopicStore.fetchTopicUpdates(dms);
            return null;
        }
    }
}
