/*
 * Links a topic to an issue using intent extras, and helps the user reach the backlog.android app.
 * createFromIntent turns the extras plus a PostTarget into an IssueTopicAction. Its prepare saves
 * the topic's space and project locally, updates the selection and builds a post; execute then
 * sends that post and integrates the project. showGetBacklogAppDialog offers a market link for
 * backlog.android, and createShareIntent returns a text share intent aimed at that package only
 * when something can handle it.
 */
package backlog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import app.api.ApiAction;
import app.db.PostRepository;
import app.main.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.selection.PostTarget;

public final class BacklogIntents {

    static final String EXTRA_SPACE_URL = "backlog.spaceUrl";
    static final String EXTRA_PROJECT_ID = "backlog.projectId";
    static final String EXTRA_ISSUE_KEY = "backlog.issueKey";
    static final String EXTRA_ISSUE_TITLE = "backlog.issueTitle";

    public static IssueTopicAction createFromIntent(long topicId, Intent intent, PostTarget selection) {
        // Returns null when the space extra is absent or there is no selection.
        if (intent.hasExtra(EXTRA_SPACE_URL) && selection != null) {
            String spaceUrl = "https://" + intent.getStringExtra(EXTRA_SPACE_URL);
            // Read as an int extra and widened to long. A missing extra gives 0.
            long projectId = intent.getIntExtra(EXTRA_PROJECT_ID, 0);
            String issueKey = intent.getStringExtra(EXTRA_ISSUE_KEY);
            String issueTitle = intent.getStringExtra(EXTRA_ISSUE_TITLE);
            return new IssueTopicAction(topicId, spaceUrl, projectId, issueKey, issueTitle, selection);
        }
        return null;
    }

    /**
     * execute sends the body and sendingPostId that prepare stores, so prepare must run first.
     */
    public static final class IssueTopicAction implements ApiAction {
        public final long topicId;
        public final String spaceUrl;
        public final long projectId;
        public final String issueKey;
        public final String issueTitle;
        public final PostTarget selection;

        /**
         * Both fields are filled by prepare from selection.post and read by execute.
         */
        public long sendingPostId;
        public JSONObject body;

        public IssueTopicAction(long topicId, String spaceUrl, long projectId, String issueKey, String issueTitle, PostTarget selection) {
            this.topicId = topicId;
            this.spaceUrl = spaceUrl;
            this.projectId = projectId;
            this.issueKey = issueKey;
            this.issueTitle = issueTitle;
            this.selection = selection;
        }

        @Override
        public void prepare() throws JSONException {
            SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
            // Insert or replace overwrites a row that conflicts on a unique key instead of
            // failing.
            db.execSQL(
                    "insert or replace into topic_backlog_projects(topic_id, space_url, project_id) values(?, ?, ?)",
                    new Object[] { topicId, spaceUrl, projectId });
            selection.updateBacklogIssue(spaceUrl, issueKey);

            // The current network state is passed to selection.post.
            boolean connected = AppUtils.isNetworkAvailable();
            // For example, issue key "PRJ-12" and title "Fix login" give the localized prefix
            // followed by " PRJ-12 Fix login".
            String message = AppUtils.getStringRes(R.string.message_created_issue) + " " + issueKey +" "+ issueTitle;
            Pair<JSONObject, Long> pair = selection.post(topicId, message, connected);
            body = pair.first;
            sendingPostId = pair.second;
        }

        @Override
        public void execute() throws JSONException {
            PostRepository.sendPost(topicId, body, sendingPostId, false);
            // The post is sent first, and the project integration runs after it.
            selection.integrateBacklog(topicId, projectId, spaceUrl, issueKey);
        }
    }

    public static void showGetBacklogAppDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_need_backlog_app);
        builder.setMessage(R.string.message_need_backlog_app);
        // A null listener lets Cancel just close the dialog.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_get_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The market: scheme opens the details page for the backlog.android package.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=backlog.android"));
                activity.startActivity(intent);
            }
        });
        builder.show();
    }

    public static Intent createShareIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("backlog.android");
        // Returns null when no activity in backlog.android accepts a plain-text ACTION_SEND.
        return intent.resolveActivity(activity.getPackageManager()) != null
                ? intent : null;
    }
}
