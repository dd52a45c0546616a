/*
 * Provides the screen for creating a topic or editing an existing one, where a negative or missing
 * topicId extra means create. onCreate builds the toolbar and views, then either binds the current
 * space and adds the user's own account, or pre-fills the name from the local database. It then
 * starts TopicDetailsLoadTask. For an existing topic that task fetches details into SQLite and
 * passes topic info plus a member cursor to loadCallback.onProgress, which builds the member rows;
 * both modes then fetch space members for the autocomplete. Member edits pile up in editState, a
 * TopicSaveTask that is never run itself: the submit item runs a copy of it, and the copy either
 * creates the topic or renames it and posts member changes.
 */
package velvitor.android.edittopic;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppRequestManager;
import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import callback.ResultCallback;

import com.bumptech.glide.Glide;

import app.db.AccountStore;
import app.db.CurrentSpace;
import app.db.TopicStore;

import okhttp3.FormBody;
import okhttp3.Response;

import app.chat.model.Account;
import app.chat.model.MySpace;
import app.chat.model.TopicInfo;

import dao.TopicDao;

import account.AccountDao;

import app.topic.ui.AccountListAdapter;
import app.topic.ui.HelpLinkClickListener;
import app.topic.ui.TopicAction;
import app.topic.ui.TopicActionClickListener;
import app.topic.ui.TopicMemberListAdapter;

import app.core.AnalyticsTracker;

import app.main.AppUtils;

import app.util.CursorUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;
import velvitor.android.analytics.AppEventBuilder;
import velvitor.android.common.VelvitorApiException;

public class EditTopicActivity extends AppCompatActivity {
    public static final Pattern EMAIL_PATTERN;

    public AppRequestManager imageLoader;
    public MenuItem submitItem;
    public EditText nameEdit;
    public AutoCompleteTextView memberEdit;
    public View[] topicActionViews;
    /**
     * Created on the first searchAccount call and reused by every later AccountSearchTask.
     */
    public WeakAsyncTask.Callback emailSearchCallback;
    /**
     * Given to each TopicActionClickListener: a non-null result shows the loading bar and disables
     * submit and the archive and delete buttons, and null turns them back on.
     */
    public final ResultCallback archiveCallback;
    /**
     * Receives TopicDetailsLoadTask's progress (topic info and member cursor) and its completion.
     */
    public final WeakAsyncTask.Callback loadCallback;
    public Toolbar toolbar;
    public TopicMemberListAdapter memberAdapter;
    public View searchProgress;
    public ProgressBar loadingBar;
    public InputMethodManager inputMethods;
    /**
     * Set by bindSpace from the space role; it decides whether an unknown email can be invited and
     * which hint texts are shown.
     */
    public boolean isAdmin;
    /**
     * Email addresses of invited rows and account names of member rows seen while loading; an
     * email lookup that 404s is refused if the address is already in here.
     */
    public final HashSet<String> topicMemberEmails;
    /**
     * Collects every pending change made on this screen; save runs use copy() of it, so it stays
     * usable for a second submit.
     */
    public final TopicSaveTask editState;
    /**
     * Shared by editState and, through callbackRef, by every copy made from it.
     */
    public final TopicSaveCallback saveCallback;

    static {
        EMAIL_PATTERN = Pattern.compile("\\S+@\\S+\\.\\S+");
    }

    public EditTopicActivity() {
        // The callback is assigned inside the call so that both final fields are set in one step
        // and the task gets the same instance that the field holds.
        editState = new TopicSaveTask(saveCallback = new TopicSaveCallback(this, this));
        isAdmin = false;
        topicMemberEmails = new HashSet<String>();
        archiveCallback = new ResultCallback() {
            @Override
            public final void accept(Object o) {
                EditTopicActivity.this.setLoading(o != null);
            }
        };
        loadCallback = new WeakAsyncTask.Callback(this, false) {
            @Override
            public final void onSuccess(WeakAsyncTask weakAsyncTask, Object o) {
                // The load may finish after the activity is closing, and then no adapter is
                // attached. onSuccess comes after the space members are saved, so the autocomplete
                // queries a filled table.
                if (!EditTopicActivity.this.isFinishing()) {
                    CursorAdapter adapter = new AccountListAdapter(EditTopicActivity.this);
                    adapter.setFilterQueryProvider(new MemberSearchQueryProvider(this));
                    EditTopicActivity.this.memberEdit.setAdapter(adapter);
                }
            }

            @Override
            public final void onProgress(WeakAsyncTask weakAsyncTask, Object o) {
                // Sent by TopicDetailsLoadTask only for an existing topic: first the row read from
                // topics joined with spaces, then an open cursor over topic_members.
                final Pair pair = (Pair) o;
                final TopicInfo topic = (TopicInfo) pair.first;
                final Cursor cursor = (Cursor) pair.second;
                final MySpace space = topic.space;
                // The space key and archived flag go into editState; the save reads isArchived to
                // skip the rename request.
                EditTopicActivity.this.editState.spaceKey = space.key;
                final boolean archived = EditTopicActivity.this.editState.isArchived = topic.archived;
                EditTopicActivity.this.memberAdapter.spaceName = space.name;
                // bindSpace enables the name field only when the topic isn't archived.
                EditTopicActivity.this.bindSpace(space, archived);
                EditTopicActivity.this.nameEdit.setText(AppUtils.toDisplayText(topic.name));
                // In edit mode the submit item stays hidden until this point, so a save can't run
                // before the member list and space key are known.
                EditTopicActivity.this.submitItem.setVisible(true);
                EditTopicActivity.this.findViewById(R.id.archive_card).setVisibility(View.VISIBLE);
                EditTopicActivity.this.findViewById(R.id.delete_card).setVisibility(View.VISIBLE);
                final TextView archiveButton = (TextView) EditTopicActivity.this.findViewById(R.id.archive_topic_button);
                final TextView archiveNote = (TextView) EditTopicActivity.this.findViewById(R.id.archive_topic_note);
                final TopicAction topicAction;
                // The same button archives or unarchives, depending on the loaded state; its text,
                // note and action change together.
                if (topic.archived) {
                    archiveButton.setText(R.string.button_unarchive_topic);
                    archiveNote.setText(R.string.note_unarchive_topic);
                    topicAction = TopicAction.UNARCHIVE;
                } else {
                    archiveButton.setText(R.string.button_archive_topic);
                    archiveNote.setText(R.string.note_archive_topic);
                    topicAction = TopicAction.ARCHIVE;
                }
                // topicId was set on editState in onCreate before the load task started, so it
                // holds the real id here.
                archiveButton.setOnClickListener(new TopicActionClickListener(topicAction, EditTopicActivity.this, EditTopicActivity.this.archiveCallback, EditTopicActivity.this.editState.topicId));
                archiveNote.setOnClickListener(new HelpLinkClickListener(EditTopicActivity.this));
                final View deleteButton = EditTopicActivity.this.findViewById(R.id.delete_topic_button);
                deleteButton.setOnClickListener(new TopicActionClickListener(TopicAction.DELETE, EditTopicActivity.this, EditTopicActivity.this.archiveCallback, EditTopicActivity.this.editState.topicId));
                // Kept so that setLoading can disable both buttons while a save or an archive or
                // delete action runs.
                EditTopicActivity.this.topicActionViews = new View[] { archiveButton, deleteButton };
                // Columns: 0 group_id, 1 account_id, 2 invite_id, 3 group name, account full name
                // or email, 4 account name, 5 image URL, 6 group member count. The query orders by
                // invite id descending, then group rows before the rest, then by group and account
                // name.
                while (cursor.moveToNext()) {
                    final String imageUrl = cursor.getString(5);
                    if (!cursor.isNull(0)) {
                        final long groupId = cursor.getLong(0);
                        // Rows whose ids are already in editState's removal sets are not listed
                        // again.
                        if (EditTopicActivity.this.editState.removedGroupIds.contains(groupId)) {
                            continue;
                        }
                        EditTopicActivity.this.memberAdapter.addGroupRow(false, cursor.getString(3), imageUrl, cursor.getInt(6), new RemoveGroupRunnable(EditTopicActivity.this, groupId));
                    }
                    else {
                        // A non-group row with an invite id is a pending invitation, and without
                        // one it is a plain account member; inviteId is -1 when absent.
                        final boolean invited = !cursor.isNull(2);
                        long inviteId;
                        if (invited) {
                            inviteId = cursor.getLong(2);
                        }
                        else {
                            inviteId = -1L;
                        }
                        if (invited && EditTopicActivity.this.editState.removedInviteIds.contains(inviteId)) {
                            continue;
                        }
                        Runnable runnable = null;
                        if (invited) {
                            // An invitation row gets an action that cancels the invite; an account
                            // row gets a remove action further down only if it isn't an
                            // invitation.
                            runnable = new CancelInviteRunnable(EditTopicActivity.this, inviteId);
                        }
                        final HashSet<String> set = EditTopicActivity.this.topicMemberEmails;
                        // An invitation with no account is an email invite: column 3 then holds
                        // the address. Its row has a cancel action and no role chooser (null).
                        if (invited && cursor.isNull(1)) {
                            final String email = cursor.getString(3);
                            set.add(email);
                            EditTopicActivity.this.memberAdapter.addRoleRow(false, email, runnable, null);
                        }
                        else {
                            // A row with neither group, invite nor account reaches here too;
                            // getInt then reads the null column.
                            final int accountId = cursor.getInt(1);
                            if (EditTopicActivity.this.editState.removedAccountIds.contains(accountId)) {
                                continue;
                            }
                            final String accountName = cursor.getString(4);
                            final String fullName = cursor.getString(3);
                            // An account with an empty account name gets an AccountRow added
                            // straight to the adapter's items, with a BooleanEntryConsumer as
                            // onConfirmed, and is not added to topicMemberEmails.
                            if (TextUtils.isEmpty(accountName)) {
                                final TopicMemberListAdapter adapter = EditTopicActivity.this.memberAdapter;
                                final BooleanEntryConsumer booleanEntryConsumer = new BooleanEntryConsumer(EditTopicActivity.this, accountId);
                                final TopicMemberListAdapter.AccountRow row = adapter.new AccountRow();
                                row.name = fullName;
                                row.avatarUrl = imageUrl;
                                row.onConfirmed = booleanEntryConsumer;
                                adapter.items.add(row);
                            }
                            else {
                                // An invited account keeps the cancel-invite runnable, and a
                                // joined account gets one that removes it.
                                if (!invited) {
                                    runnable = new RemoveAccountRunnable(EditTopicActivity.this, accountId);
                                }
                                // The account name is added to the same set as invite emails, so
                                // an email lookup for it is refused as an existing member.
                                set.add(accountName);
                                EditTopicActivity.this.memberAdapter.addUserRow(false, accountName, fullName, imageUrl, runnable);
                            }
                        }
                    }
                }
                // One notify after all rows are added. The cursor was opened on the worker thread,
                // and this callback closes it after reading.
                EditTopicActivity.this.memberAdapter.notifyDataSetChanged();
                cursor.close();
            }
        };
    }

    /**
     * Carries a topic's pending state: id, name, space, archive flag and member changes.
     * computeResult sends them to the server and stores the results locally.
     */
    public static final class TopicSaveTask extends WeakAsyncTask {
        /**
         * Negative means the topic doesn't exist yet, and computeResult then creates it.
         */
        public long topicId;
        public String topicName;
        /**
         * When true the rename request is skipped, but member changes are still sent.
         */
        public boolean isArchived;

        /**
         * Addresses with no account that an admin chose to invite; each one's role comes from
         * emailRoles.
         */
        public final ArrayList<String> invitedEmails = new ArrayList<>();
        public final HashSet<Long> removedInviteIds = new HashSet<>();
        public final HashSet<Long> removedGroupIds = new HashSet<>();
        public final HashSet<Integer> removedAccountIds = new HashSet<>();
        /**
         * Accounts picked from the email search or the autocomplete, plus, when creating, the
         * user's own account.
         */
        public final HashSet<Integer> invitedAccountIds = new HashSet<>();
        /**
         * Ids of autocomplete rows whose first column is 0; the screen shows them as group rows.
         */
        public final HashSet<Long> addedAccountIds = new HashSet<>();

        /**
         * Keyed by invited email address; an address missing here falls back to the default role
         * when the save runs.
         */
        public final HashMap<String, String> emailRoles = new HashMap<>();
        /**
         * Each entry becomes an object in "removeAccounts" with its account id and
         * cancelSpaceInvitation flag.
         */
        public final ArrayList<VelvitorApi.MemberRemoval> pendingMemberRemovals = new ArrayList<>();
        public String spaceKey;

        public TopicSaveTask(TopicSaveCallback callback) {
            super(callback);
        }

        /**
         * A task to run with a copy of this state: an AsyncTask runs only once, and a save that
         * failed (a 402 or a network error) may be submitted again.
         */
        public final TopicSaveTask copy() {
            // New collections are filled, so edits made on screen while a save runs don't change
            // the request being built.
            TopicSaveTask task = new TopicSaveTask((TopicSaveCallback) callbackRef.get());
            task.topicId = topicId;
            task.topicName = topicName;
            task.isArchived = isArchived;
            task.spaceKey = spaceKey;
            task.invitedEmails.addAll(invitedEmails);
            task.removedInviteIds.addAll(removedInviteIds);
            task.removedGroupIds.addAll(removedGroupIds);
            task.removedAccountIds.addAll(removedAccountIds);
            task.invitedAccountIds.addAll(invitedAccountIds);
            task.addedAccountIds.addAll(addedAccountIds);
            task.emailRoles.putAll(emailRoles);
            task.pendingMemberRemovals.addAll(pendingMemberRemovals);
            return task;
        }

        @Override
        public final Object computeResult() throws IOException, JSONException {
            // Invitations are built before branching because the create request and the member
            // update both send them.
            ArrayList<VelvitorApi.Invitation> inviteEmails = new ArrayList<>();
            for (String inEmail : invitedEmails) {
                // Emails with no chosen role default to the third entry of MySpace.roles.
                String role = emailRoles.containsKey(inEmail) ? emailRoles.get(inEmail) : MySpace.roles[2];
                inviteEmails.add(new VelvitorApi.Invitation(inEmail, role));
            }

            // Create path: one POST carries name, space key and all invitations. The returned
            // topic is stored and then marked 'joined' with order_no 0 in the same transaction, so
            // neither happens without the other.
            if (topicId < 0L) {
                JSONObject request = new JSONObject();
                request.put("name", topicName);
                request.put("spaceKey", spaceKey);
                VelvitorApi.putInvitationChanges(request, invitedAccountIds, addedAccountIds, inviteEmails);
                JSONObject response = VelvitorApi.requestJson("POST", "/api/v1/topics", request, VelvitorApi.jsonParser);
                SQLiteDatabase database = VelvitorApp.instance.dbHelper.getWritableDatabase();
                // the analytics events are built but not sent
                AnalyticsTracker tracker = VelvitorApp.instance.analytics;
                new AppEvent.TopicCreated(response.getJSONArray("accounts").length(), response.getJSONArray("groups").length());
                tracker.getClass();
                AnalyticsTracker memberTracker = VelvitorApp.instance.analytics;
                AppEventBuilder.buildMemberUpdated(response, AppEvent.MemberUpdated.MemberUpdatedEvent.CreateTopic);
                memberTracker.getClass();
                database.beginTransaction();
                try {
                    database.execSQL("update topics set my_topic_kind = 'joined', order_no = 0 where _id = ?",
                            new Object[] { Long.valueOf(TopicDao.saveTopicResponse(database, response)) });
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } else {
                // Update path, first step: the name is sent with a form PUT unless the topic is
                // archived.
                if (!isArchived) {
                    FormBody.Builder formBodyBuilder = new FormBody.Builder();
                    formBodyBuilder.add("name", topicName);
                    String path = "/api/v1/topics/" + topicId;
                    FormBody formBody = formBodyBuilder.build();
                    // This request goes through execute, so the token refresh, the status check
                    // and the JSON parsing are done here rather than by requestJson.
                    VelvitorApi.refreshTokenIfExpired();
                    Response response = VelvitorApi.execute("PUT", path, true, null, formBody);

                    JSONObject json;
                    // If the check or the parse throws, the response is still closed and any close
                    // failure is attached to the first error as suppressed before it is rethrown.
                    // On success it is closed after parsing.
                    try {
                        VelvitorApi.checkResponse(response, "PUT", path, false);
                        json = VelvitorApi.parseJson(response);
                    } catch (Throwable error) {
                        try {
                            response.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                    response.close();

                    // The topic returned by the PUT replaces the local row.
                    TopicDao.saveTopics(VelvitorApp.instance.dbHelper.getWritableDatabase(), Collections.singletonList(json.getJSONObject("topic")));
                }

                // The member request is sent only when at least one change set is non-empty; a
                // rename with no member changes sends just the PUT.
                if (!removedAccountIds.isEmpty() || !removedGroupIds.isEmpty() || !invitedAccountIds.isEmpty() || !addedAccountIds.isEmpty() || !invitedEmails.isEmpty() || !pendingMemberRemovals.isEmpty()
                        || !removedInviteIds.isEmpty()) {
                    long id = topicId;
                    JSONObject request = new JSONObject();
                    // Each removal key is put in only when its set has entries, so an empty array
                    // is never sent.
                    if (!removedAccountIds.isEmpty()) {
                        request.put("removeAccountIds", new JSONArray(removedAccountIds));
                    }

                    if (!removedGroupIds.isEmpty()) {
                        request.put("removeGroupIds", new JSONArray(removedGroupIds));
                    }

                    // Invitations cancelled with their rows' delete button.
                    if (!removedInviteIds.isEmpty()) {
                        request.put("removeInviteIds", new JSONArray(removedInviteIds));
                    }

                    if (!pendingMemberRemovals.isEmpty()) {
                        JSONArray pendingMemberRemovalsArray = new JSONArray();
                        for (VelvitorApi.MemberRemoval removal : pendingMemberRemovals) {
                            JSONObject object = new JSONObject();
                            object.put("id", removal.accountId);
                            object.put("cancelSpaceInvitation", removal.cancelSpaceInvitation);
                            pendingMemberRemovalsArray.put(object);
                        }

                        request.put("removeAccounts", pendingMemberRemovalsArray);
                    }

                    // Invited accounts, added ids and email invitations are written by the same
                    // helper the create path uses.
                    VelvitorApi.putInvitationChanges(request, invitedAccountIds, addedAccountIds, inviteEmails);
                    JSONObject response = VelvitorApi.requestJson("POST", "/api/v1/topics/" + id + "/members/update", request, VelvitorApi.jsonParser);
                    AnalyticsTracker tracker = VelvitorApp.instance.analytics;
                    AppEventBuilder.buildMemberUpdated(response, AppEvent.MemberUpdated.MemberUpdatedEvent.UpdateTopic);
                    tracker.getClass();
                }
            }

            // No value is returned; the outcome reaches saveCallback through the WeakAsyncTask
            // callbacks.
            return null;
        }
    }

    /**
     * Loads what the screen needs. For an existing topic it fetches the topic details, stores them
     * and reports them through progress. For both modes it then fetches the space's members so the
     * autocomplete can search them locally.
     */
    public static final class TopicDetailsLoadTask extends WeakAsyncTask {
        public final String spaceKey;
        public final long topicId;

        public TopicDetailsLoadTask(String spaceKey, long topicId, WeakAsyncTask.Callback callback) {
            super(callback);
            this.spaceKey = spaceKey;
            this.topicId = topicId;
        }

        @Override
        public final Object computeResult() throws IOException, JSONException {
            String spaceKey;
            // A new topic has nothing to fetch, and the space key given by onCreate is used as it
            // is.
            if (this.topicId < 0L) {
                spaceKey = this.spaceKey;
            }
            else {
                // Topic, space, groups, accounts and members are saved in one transaction, so a
                // failure in any step leaves none of them written.
                JSONObject json = VelvitorApi.getJson("/api/v1/topics/" + this.topicId + "/details");
                SQLiteDatabase writableDatabase = VelvitorApp.instance.dbHelper.getWritableDatabase();
                writableDatabase.beginTransaction();
                try {
                    TopicDao.saveTopics(writableDatabase, Collections.singletonList(json.getJSONObject("topic")));
                    JSONArray jsonArray = json.getJSONArray("accounts");
                    JSONArray jsonArray2 = null;
                    // list holds accounts plus invitingAccounts and is what saveTopicMembers gets.
                    // list2 also adds the account of each invite that has one, so those accounts
                    // are stored as well.
                    ArrayList<JSONObject> list = new ArrayList<JSONObject>(VelvitorApi.toJsonObjectList(jsonArray));
                    if (json.has("invites")) {
                        jsonArray2 = json.getJSONArray("invites");
                    }
                    JSONObject jsonObject = json.getJSONObject("mySpace");
                    String spaceKey2 = TopicDao.getSpaceKey(jsonObject);
                    TopicDao.saveSpace(writableDatabase, jsonObject);
                    JSONArray jsonArray3 = json.getJSONArray("groups");
                    TopicDao.saveGroups(writableDatabase, spaceKey2, jsonArray3);
                    list.addAll(VelvitorApi.toJsonObjectList(json.getJSONArray("invitingAccounts")));
                    // The topic is linked to the space from mySpace, so the join below finds that
                    // space.
                    writableDatabase.execSQL("update topics set space_key = ? where _id = ?", new Object[] { spaceKey2, Long.valueOf(this.topicId) });
                    ArrayList<JSONObject> list2 = new ArrayList<JSONObject>(list);
                    if (jsonArray2 != null) {
                        for (int i = 0, length = jsonArray2.length(); i < length; ++i) {
                            JSONObject jsonObject2 = jsonArray2.getJSONObject(i);
                            if (!jsonObject2.isNull("account")) {
                                list2.add(jsonObject2.getJSONObject("account"));
                            }
                        }
                    }
                    AccountDao.saveAccounts(writableDatabase, list2);
                    TopicStore.saveTopicMembers(writableDatabase, this.topicId, jsonArray3, list, jsonArray2);
                    writableDatabase.setTransactionSuccessful();
                }
                finally {
                    writableDatabase.endTransaction();
                }
                // Read back after the transaction. Columns: 0 topic name, 1 space key, 2 space
                // name, 3 space image, 4 my role, 5 archived.
                final Cursor rawQuery = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery("select t.name, s.key, s.name, s.image_url, s.my_role, t.archived from topics t left outer join spaces s on s.key = t.space_key where t._id = ?", new String[] { Long.toString(this.topicId) });
                TopicInfo topic = null;
                if (rawQuery.moveToFirst()) {
                    topic = new TopicInfo();
                    topic.name = rawQuery.getString(0);
                    topic.space = new MySpace();
                    topic.space.key = rawQuery.getString(1);
                    topic.space.name = rawQuery.getString(2);
                    topic.space.imageUrl = rawQuery.getString(3);
                    topic.space.myRole = rawQuery.getString(4);
                    topic.archived = CursorUtils.getBoolean(rawQuery, 5);
                }
                rawQuery.close();
                // The space key comes from the stored topic, so the member fetch below uses the
                // topic's own space.
                spaceKey = topic.space.key;
                // The cursor is handed to the main thread still open; loadCallback.onProgress
                // reads and closes it.
                this.notifyProgress(Pair.create(topic, VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery("select m.group_id, m.account_id, m.invite_id, case when m.group_id is not null then g.name when m.account_id is not null then a.full_name else m.email_address end, a.name, case when m.group_id is not null then g.image_url else a.image_url end, g.member_count from topic_members m left outer join space_groups g on g._id = m.group_id left outer join accounts a on a._id = m.account_id where m.topic_id = ? order by m.invite_id desc, g._id is null, g.name, a.name", new String[] { Long.toString(this.topicId) })));
            }
            // An empty keyword asks for the space's members in general; they are saved in a
            // transaction before onSuccess attaches the autocomplete adapter.
            JSONObject request = new JSONObject();
            request.put("keyword", "");
            JSONObject members = VelvitorApi.requestJson("POST", "/api/v2/spaces/" + spaceKey + "/members", request, VelvitorApi.jsonParser);
            SQLiteDatabase writableDatabase = VelvitorApp.instance.dbHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                TopicDao.saveSpaceMembers(writableDatabase, spaceKey, members);
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
            return null;
        }
    }

    /**
     * Looks up one space member by email address and turns the "account" object of the reply into
     * an Account. A 404 reaches emailSearchCallback.onError, which may turn the address into an
     * email invitation.
     */
    public static final class AccountSearchTask extends WeakAsyncTask {
        public final String spaceKey;
        public final String email;
        /**
         * True when the address was typed in the member field, false when it came from the contact
         * picker, where there is no typed text to clear.
         */
        public final boolean clearInputOnSuccess;

        public AccountSearchTask(String spaceKey, String email, boolean clearInputOnSuccess, WeakAsyncTask.Callback<Void, Account> callback) {
            super(callback);
            this.spaceKey = spaceKey;
            this.email = email;
            this.clearInputOnSuccess = clearInputOnSuccess;
        }

        @Override
        public final Object computeResult() throws IOException, JSONException {
            JSONObject request = new JSONObject();
            request.put("emailAddress", email);
            JSONObject json = VelvitorApi.requestJson("POST",
                    "/api/v2/spaces/" + spaceKey + "/members/search", request, VelvitorApi.jsonParser)
                    .getJSONObject("account");
            Account account = new Account();
            // A missing field throws JSONException, which reaches the callback's onError as a
            // general failure.
            account.id = json.getInt("id");
            account.name = json.getString("name");
            account.fullName = json.getString("fullName");
            account.imageUrl = json.getString("imageUrl");
            return account;
        }
    }

    /**
     * Adds the account to invitedAccountIds and shows a row marked new; the row's remove action
     * takes the id back out, so a removed row is left out of the save.
     */
    public final void inviteMember(final int id, final String accountName, final String fullName, final String imageUrl) {
        this.editState.invitedAccountIds.add(id);
        this.memberAdapter.addUserRow(true, accountName, fullName, imageUrl, new Runnable() {
            @Override
            public final void run() {
                EditTopicActivity.this.editState.invitedAccountIds.remove(id);
            }
        });
    }

    /**
     * z is the archived flag. Besides the header, this wires the member input, address book and
     * invite message; memberEdit is first set here, so submitSearch and the search callbacks
     * depend on it having run.
     */
    public final void bindSpace(MySpace space, boolean z) {
        this.editState.spaceKey = space.key;
        this.isAdmin = "ADMIN".equals(space.myRole);
        findViewById(R.id.members_card_layout).setVisibility(View.VISIBLE);
        if (!z) {
            this.nameEdit.setEnabled(true);
        }
        findViewById(R.id.open_address_book_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Opens the contact picker; onActivityResult reads its "emailAddress" extra
                // without checking request code 13.
                EditTopicActivity.this.startActivityForResult(new Intent(EditTopicActivity.this, ContactListActivity.class), 13);
            }
        });
        memberEdit = (AutoCompleteTextView) findViewById(R.id.member_edit_text);
        memberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false when the text isn't an email lets the editor action fall through
                // to its default handling.
                return EditTopicActivity.this.submitSearch();
            }
        });
        memberEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                memberEdit.getText().clear();
                inputMethods.hideSoftInputFromWindow(memberEdit.getWindowToken(), 0);
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(i);
                // The autocomplete cursor's column 0 tells the row kinds apart. If it is 0, the
                // row is a group: column 1 is its id, 2 its name, 3 its member count, 4 its image.
                // Otherwise it is an account: column 1 is its id, 3 its name, 2 its full name, 4
                // its image.
                if (0 == cursor.getInt(0)) {
                    final long longValue = cursor.getLong(1);
                    editState.addedAccountIds.add(longValue);
                    memberAdapter.addGroupRow(true, cursor.getString(2), cursor.getString(4), cursor.getInt(3), new Runnable() {
                        @Override
                        public final void run() {
                            EditTopicActivity.this.editState.addedAccountIds.remove(longValue);
                        }
                    });
                    return;
                }
                inviteMember(cursor.getInt(1), cursor.getString(3), cursor.getString(2), cursor.getString(4));
            }
        });
        // Admins are prompted to invite, and other members only to search.
        memberEdit.setHint(this.isAdmin ? R.string.message_space_invite_hint : R.string.message_space_search_hint);
        TextView textView = (TextView) findViewById(R.id.space_invite_message);
        textView.setText(this.isAdmin ? R.string.message_space_invite_admin : R.string.message_space_invite_member);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EditTopicActivity activity = EditTopicActivity.this;
                AppUtils.openSpaceMembers(activity, activity.editState.spaceKey, activity.isAdmin);
            }
        });
        ((TextView) findViewById(R.id.space_name_text)).setText(space.name);
        // Loads the space image into the header through the activity's Glide request manager.
        this.imageLoader.loadDrawable(space.imageUrl).listener(VelvitorApi.imageListener).into((ImageView) findViewById(R.id.space_image));
    }

    public final void searchAccount(String email, boolean clear) {
        if (this.emailSearchCallback == null) {
            this.emailSearchCallback = new WeakAsyncTask.Callback(this, false) {
                @Override
                public final void onSuccess(WeakAsyncTask weakAsyncTask, Object obj) {
                    EditTopicActivity activity = EditTopicActivity.this;
                    Account account = (Account) obj;
                    if (((AccountSearchTask) weakAsyncTask).clearInputOnSuccess) {
                        activity.memberEdit.getText().clear();
                        activity.memberEdit.dismissDropDown();
                    }
                    // An account already in invitedAccountIds gets a toast instead of a second
                    // row; the check is on the id.
                    if (activity.editState.invitedAccountIds.contains(account.id)) {
                        AppUtils.toast(activity, R.string.message_already_invited);
                    } else {
                        activity.inviteMember(account.id, account.name, account.fullName, account.imageUrl);
                    }
                }

                @Override
                public final void onFinished(WeakAsyncTask weakAsyncTask) {
                    // Called after success or error, so the input and progress are restored either
                    // way.
                    memberEdit.setEnabled(true);
                    searchProgress.setVisibility(View.GONE);
                }

                @Override
                public final void onError(WeakAsyncTask weakAsyncTask, Exception ex) {
                    EditTopicActivity activity = EditTopicActivity.this;
                    // Anything but a 404 API error goes to the default error handling.
                    if (!(ex instanceof VelvitorApiException) || ((VelvitorApiException) ex).code != 404) {
                        super.onError(weakAsyncTask, ex);
                    } else if (EMAIL_PATTERN.matcher(((AccountSearchTask) weakAsyncTask).email).matches()) {
                        if (activity.isAdmin) {
                            boolean alreadyAdded = false;
                            final String address = ((AccountSearchTask) weakAsyncTask).email;
                            // An address already invited by email, or already a member, is refused
                            // with its own toast.
                            if (activity.editState.invitedEmails.contains(address)) {
                                AppUtils.toast(activity, R.string.message_already_invited);
                                alreadyAdded = true;
                            } else if (activity.topicMemberEmails.contains(address)) {
                                AppUtils.toast(activity, R.string.message_already_topic_member);
                                alreadyAdded = true;
                            }
                            if (!alreadyAdded) {
                                activity.editState.invitedEmails.add(address);
                                // The new row can be removed again and lets a role be chosen for
                                // the address, stored under the same key.
                                activity.memberAdapter.addRoleRow(true, address, new RemoveEntryRunnable(activity, address), new StringPutConsumer(activity, address));
                            }
                            // The typed input is cleared even when the address was refused as a
                            // duplicate.
                            if (((AccountSearchTask) weakAsyncTask).clearInputOnSuccess) {
                                activity.memberEdit.getText().clear();
                                activity.memberEdit.dismissDropDown();
                            }
                        } else {
                            AppUtils.toast(activity, R.string.message_not_found_space_account);
                        }
                    } else {
                        AppUtils.toast(activity, R.string.message_not_found_account);
                    }
                }
            };
        }
        // Each lookup is a new task on the thread pool, because an AsyncTask runs only once.
        new AccountSearchTask(this.editState.spaceKey, email, clear, this.emailSearchCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final boolean submitSearch() {
        CharSequence text = memberEdit.getText();
        if (text.length() <= 0 || !EMAIL_PATTERN.matcher(text).matches()) {
            return false;
        }
        searchAccount(text.toString(), true);
        inputMethods.hideSoftInputFromWindow(memberEdit.getWindowToken(), 0);
        return true;
    }

    /**
     * z true shows the loading bar and disables submit and any archive or delete buttons; false
     * does the reverse. The null checks cover calls made before those views exist.
     */
    public final void setLoading(boolean z) {
        this.loadingBar.setVisibility(z ? View.VISIBLE : View.GONE);
        if (this.submitItem != null) {
            this.submitItem.setEnabled(!z);
        }
        if (this.topicActionViews != null) {
            View[] viewArr = this.topicActionViews;
            int length = viewArr.length;
            for (int i = 0; i < length; i++) {
                viewArr[i].setEnabled(!z);
            }
        }
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // A cancelled contact picker is ignored. The chosen address is looked up without clearing
        // the input.
        if (i2 != RESULT_OK) {
            return;
        }
        if (intent.hasExtra("emailAddress")) {
            searchAccount(intent.getStringExtra("emailAddress"), false);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        MySpace currentSpace;
        Account myAccount;

        super.onCreate(bundle);
        setContentView(R.layout.activity_edit_topic);
        // -1 when absent, which puts the screen in create mode.
        long longExtra = getIntent().getLongExtra("topicId", -1L);
        imageLoader = (AppRequestManager) Glide.with(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EditTopicActivity.this.finish();
            }
        });
        toolbar.inflateMenu(R.menu.activity_edit_topic);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                // Submit: a blank or whitespace-only name is refused. Pending text in the member
                // field is looked up instead of saving. Otherwise the name is stored on editState
                // and a copy is run, with loading shown until a callback calls setLoading again.
                if (R.id.submit != menuItem.getItemId()) {
                    return false;
                }
                EditTopicActivity activity = EditTopicActivity.this;
                String obj = activity.nameEdit.getText().toString();
                if (obj.trim().length() == 0) {
                    AppUtils.toast(activity, R.string.message_empty_topic_name);
                } else if (!activity.submitSearch()) {
                    activity.setLoading(true);
                    activity.editState.topicName = obj;
                    activity.editState.copy().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
                return true;
            }
        });
        submitItem = toolbar.getMenu().findItem(R.id.submit);
        // Create shows submit at once; update keeps it hidden until loadCallback.onProgress shows
        // it.
        if (longExtra < 0) {
            submitItem.setTitle(R.string.button_create);
            submitItem.setVisible(true);
        } else {
            submitItem.setTitle(R.string.button_update);
        }

        loadingBar = (ProgressBar) findViewById(R.id.loading_progress);
        nameEdit = (EditText) findViewById(R.id.name_edit_text);
        memberAdapter = new TopicMemberListAdapter(this, imageLoader);
        ((RecyclerView) findViewById(R.id.member_list)).setAdapter(memberAdapter);
        searchProgress = findViewById(R.id.search_member_progress_bar);
        inputMethods = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        String str = null;
        if (longExtra < 0) {
            toolbar.setTitle(R.string.title_activity_add_topic);
            currentSpace = CurrentSpace.getCurrentSpace();
            myAccount = AccountStore.getMyAccount();
            // Without a current space or a signed-in account there is nothing to create the topic
            // in, so the screen closes.
            if (currentSpace == null || myAccount == null) {
                finish();
                return;
            }
            str = currentSpace.key;
            bindSpace(currentSpace, false);
            memberAdapter.spaceName = currentSpace.name;
            // The creator is added as an invited account, so the create request includes them.
            inviteMember(myAccount.id, myAccount.name, myAccount.fullName, myAccount.imageUrl);
        } else {
            // A direct-message topic (dm_account_id set) shows the other account's full name
            // instead of the topic name.
            CharSequence displayText = AppUtils.toDisplayText(CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(), "select case when dm_account_id is null then t.name else a.full_name end from topics t left outer join accounts a on a._id = t.dm_account_id where t._id = ?", new String[]{Long.toString(longExtra)}));
            toolbar.setTitle(displayText);
            nameEdit.setText(displayText);
            // The keyboard stays hidden while existing topic details load.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        editState.topicId = longExtra;
        // In edit mode str is null here; loadCallback.onProgress fills in the space key from the
        // loaded topic.
        editState.spaceKey = str;

        // Without a connection nothing is loaded and an error is shown; in edit mode the submit
        // item then stays hidden.
        if (AppUtils.isOnline()) {
            new TopicDetailsLoadTask(str, longExtra, this.loadCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            return;
        }
        AppUtils.showConnectionError(this, true);
    }
}
