/*
 * Robolectric tests that open TopicActivity against the local test server and check the timeline,
 * sending text and images, drafts, retries, likes, description edits, @all confirmation and first
 * direct messages. Before each test, the server is started, the user is signed in, space "demo" is
 * picked and its topic list is fetched. The static helpers open, rowWith, find, pickImage and idle
 * are shared with TalkTest. serverDown switches the dev_api_base_url preference between a closed
 * port and the server. Assertions read the server's in-memory maps (posts, bookmarks, likes,
 * topics, uploads), the local SQLite tables and the rendered rows.
 */
package velvitor.android.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvitor.android.TestSupport.shown;
import static velvitor.android.TestSupport.texts;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.api.VelvitorApi;
import app.db.MyTopicsSync;
import app.db.PostRepository;
import app.util.CursorUtils;
import stubserver.StubServer;
import stubserver.TopicRoutes;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;

/** A topic's timeline and posting, from the screen a user opens. */
@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest {
    /** A 1x1 PNG, the image a user picks. */
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT);

    /**
     * Set afresh for each test; tests read and change its maps (topics, posts, bookmarks, likes,
     * accountsById) directly.
     */
    private StubServer server;

    /**
     * Order matters: the server must be up before signing in, and a space must be picked before
     * its topics can be fetched.
     */
    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn();
        // The spaces as the app fetches them, and the one the user picks in the drawer.
        TestSupport.pickSpace("demo");
        // The space's topic list, as the main screen fetches it before a topic is tapped.
        MyTopicsSync.fetchMyTopics("demo", true);
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    /**
     * The returned controller must be closed by the caller, as the try-with-resources blocks do.
     */
    static ActivityController<TopicActivity> open(long topicId) throws InterruptedException {
        Intent intent = new Intent(VelvitorApp.instance, TopicActivity.class).putExtra("topicId", topicId);
        ActivityController<TopicActivity> c = Robolectric.buildActivity(TopicActivity.class, intent).setup();
        // The activity counts as open only once the loader is idle and at least one row exists, so
        // tests never assert on an empty, still-loading list.
        TestSupport.idleUntil(() -> !c.get().topicLoader.loading && c.get().adapter.getCount() > 0);
        return c;
    }

    /** The position of the first row showing text. */
    static int rowWith(ListView list, String text) {
        // Each row is rendered afresh and its texts joined, then searched by substring, so the
        // first row containing the text wins: "Update 1" would also match a row showing "Update
        // 10".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder out = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), out);
            if (out.toString().contains(text)) {
                return i;
            }
        }
        // The error message carries the whole shown list, so a failing lookup shows what the rows
        // held.
        throw new AssertionError("no row shows " + text + " in\n" + shown(list));
    }

    /** The first view of the type under root (e.g. a dialog's list). */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, root first, then children in index order; returns null when no view of that
        // type is in the tree.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    JSONObject serverPost(String message) {
        // Scans the posts while holding the server's monitor, so the scan cannot interleave with
        // other code that locks the server. optString yields "" for a post without a message, and
        // the first match is returned, or null when there is none.
        synchronized (server) {
            for (JSONObject post : server.posts.values()) {
                if (post.optString("message").equals(message)) {
                    return post;
                }
            }
        }
        return null;
    }

    /** Picks a PNG through the composer's photo button and the media picker, as a user does. */
    static void pickImage(TopicActivity activity, String name) throws Exception {
        // Granting the media permissions first lets the photo button go straight to the picker
        // instead of asking for access.
        shadowOf(VelvitorApp.instance).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), PNG);
        activity.findViewById(R.id.photo_button).performClick();
        // Robolectric records the picker launch without showing anything; the test answers it
        // itself.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker's answer, delivered as the system does to the launcher that asked.
        assertTrue(activity.getActivityResultRegistry().dispatchResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))));
    }

    /** Runs the main looper a little past now (layout passes, posted frames). */
    static void idle() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due, so work the app
        // posted with a short delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Points the app at a port where nothing listens (the server is down), or back at the server. */
    void serverDown(boolean down) {
        PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance).edit()
            .putString("dev_api_base_url", down ? "http://127.0.0.1:9" : server.apiBaseUrl()).commit();
    }

    @Test
    public void openingATopicShowsItsPostsAndSendingTextAndAnImageAddsThemThere() throws Exception {
        // Marks account 2 as online on the server; together with the signed-in user this gives the
        // 2 in "Members (2/3)".
        TopicRoutes.online(server).add(2);
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            // Five seeded posts make up the timeline.
            TestSupport.idleUntil(() -> activity.adapter.getCount() == 5);
            assertEquals("General", activity.toolbar.getTitle().toString());
            // Members online (me and bob) of the human members, as the server tells.
            assertEquals("Members (2/3)", activity.membersMenuItem.getTitle().toString());
            String shown = shown(activity.listView);
            assertTrue(shown, shown.contains("Welcome to the General topic!") && shown.contains("Build 42 passed"));
            // Read up to the newest post, and the mention of me is read.
            assertEquals(Long.valueOf(1005), server.bookmarks.get(101L));
            assertNotNull(TopicRoutes.readMentions(server).get(1004L));

            // An empty message can't be sent.
            EditText text = activity.findViewById(R.id.new_message_text);
            View post = activity.findViewById(R.id.post_button);
            assertFalse(post.isEnabled());
            // Clicking the disabled button must not add a row; idle gives any posted work a chance
            // to run before the count is checked.
            post.performClick();
            idle();
            assertEquals(5, activity.adapter.getCount());

            text.setText("Release is out");
            post.performClick();
            // The wait covers both the new row on screen and the post reaching the server, since
            // these can arrive in either order.
            TestSupport.idleUntil(() -> activity.adapter.getCount() == 6 && shown(activity.listView).contains("Release is out") && serverPost("Release is out") != null);
            JSONObject sent = serverPost("Release is out");
            assertNotNull(sent);
            // Account 1 is the signed-in user.
            assertEquals(1, sent.getInt("accountId"));
            assertEquals("", text.getText().toString());

            // An image: uploaded as soon as it is picked, then sent with the text.
            pickImage(activity, "screen.png");
            // Each picked image adds one child view to the composer's attachments.
            ViewGroup attachments = activity.newPostLayout.attachmentsLayout;
            assertEquals(1, attachments.getChildCount());
            text.setText("The new screen");
            post.performClick();
            TestSupport.idleUntil(() -> activity.adapter.getCount() == 7 && shown(activity.listView).contains("The new screen") && serverPost("The new screen") != null);
            JSONObject withImage = serverPost("The new screen");
            assertNotNull(withImage);
            // The post refers to the uploaded image by a file key; the upload under that key keeps
            // the picked file's name and its full byte length.
            String fileKey = withImage.getJSONArray("fileKeys").getString(0);
            JSONObject upload = TopicRoutes.uploads(server).get(fileKey);
            assertEquals("screen.png", upload.getString("fileName"));
            assertEquals(PNG.length, ((byte[]) upload.get("bytes")).length);
            // Sending clears the attachments.
            assertEquals(0, attachments.getChildCount());
        }
    }

    @Test
    public void anImageRemovedBeforeSendingLeavesTheOthersToBeSent() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            pickImage(activity, "a.png");
            pickImage(activity, "b.png");
            ViewGroup attachments = activity.newPostLayout.attachmentsLayout;
            // Clicking an attachment asks for confirmation, and the positive button then removes
            // it, leaving b.png.
            attachments.getChildAt(0).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(1, attachments.getChildCount());
            // The next image gets a number of its own, not the removed one's count again.
            pickImage(activity, "c.png");
            ((EditText) activity.findViewById(R.id.new_message_text)).setText("Two of three");
            activity.findViewById(R.id.post_button).performClick();
            TestSupport.idleUntil(() -> shown(activity.listView).contains("Two of three") && !activity.topicLoader.loading && serverPost("Two of three") != null);
            JSONArray fileKeys = serverPost("Two of three").getJSONArray("fileKeys");
            // Only b.png and c.png are sent, in the order they were picked; a.png's upload is not
            // referenced.
            assertEquals(2, fileKeys.length());
            assertEquals("b.png", TopicRoutes.uploads(server).get(fileKeys.getString(0)).getString("fileName"));
            assertEquals("c.png", TopicRoutes.uploads(server).get(fileKeys.getString(1)).getString("fileName"));
        }
    }

    @Test
    public void anImageLeftWithoutAKeyOfflineIsDroppedAndThePostStillGoesOut() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // With no active network, the upload started by the pick ends without a file key.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            pickImage(activity, "offline.png");
            // The upload ends offline, without a key; back online, the post is sent before that answer arrives.
            TestSupport.awaitBackground();
            shadowOf(connectivity).setActiveNetworkInfo(network);
            ((EditText) activity.findViewById(R.id.new_message_text)).setText("Sent without the image");
            activity.findViewById(R.id.post_button).performClick();
            // The post reaches the server even though the image never got a key.
            TestSupport.idleUntil(() -> serverPost("Sent without the image") != null);
            assertNotNull(serverPost("Sent without the image"));
        }
    }

    @Test
    public void aTopicOpensBeforeAnySpaceIsPicked() throws Exception {
        // As from a share or a web link right after signing in: no space picked in the drawer yet.
        PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance).edit().remove("current_space_key").commit();
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            assertEquals("General", activity.toolbar.getTitle().toString());
            assertTrue(shown(activity.listView).contains("Build 42 passed"));
        }
    }

    @Test
    public void aRefetchedPageReplacesAnEditedPostsFieldsAndARecycledRowDropsTheBodyItShowed() throws Exception {
        // Adds post "Build 43 passed" by account 2, with two content fields, and "Deploy done" by
        // account 3, with none.
        JSONObject post = TopicRoutes.addPost(server, server.topics.get(101L), 2, "Build 43 passed", null, null);
        post.put("contents", new JSONObject().put("title", "CI").put("text", "build").put("fields", new JSONArray()
            .put(new JSONObject().put("title", "Branch").put("value", "main"))
            .put(new JSONObject().put("title", "Time").put("value", "2m"))));
        TopicRoutes.addPost(server, server.topics.get(101L), 3, "Deploy done", null, null)
            .put("contents", new JSONObject().put("title", "CD").put("text", "deployed").put("fields", new JSONArray()));
        try (ActivityController<TopicActivity> c = open(101)) {
            // The first open stores both posts and their fields locally.
            TestSupport.idleUntil(() -> shown(c.get().listView).contains("Deploy done"));
        }
        post.getJSONObject("contents").put("fields", new JSONArray().put(new JSONObject().put("title", "Branch").put("value", "dev")));
        // The later updatedAt marks the post as changed, so the refetched page replaces its stored
        // fields: Branch=main and Time=2m become just Branch=dev.
        post.put("updatedAt", "2030-01-01T00:00:00Z");
        // Carol's contents are collapsed in this topic.
        VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL(
            "insert into post_contents_collapsed_topic_accounts(topic_id, account_id) values (101, 3)");
        long id = post.getLong("id");
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            // Waits until the local fields show the replacement, not a merge that keeps Time=2m.
            TestSupport.idleUntil(() -> "Branch=dev".equals(fields(id)) && !activity.topicLoader.loading);
            // A row showing a post's body, reused for a collapsed post, shows that body no more.
            View row = activity.adapter.getView(rowWith(activity.listView, "Build 43 passed"), null, activity.listView);
            TextView body = row.findViewById(R.id.contents_text);
            assertEquals("build", body.getText().toString());
            // Reusing the row that showed "build" for the collapsed post from account 3 must hide
            // the body view.
            activity.adapter.getView(rowWith(activity.listView, "Deploy done"), row, activity.listView);
            assertEquals(View.GONE, body.getVisibility());
        }
        assertEquals("Branch=dev", fields(id));

        // A page whose mySpace is null is stored all the same, and the topic stays in its space.
        JSONObject page = VelvitorApi.getJson("/api/v1/topics/101");
        page.put("mySpace", JSONObject.NULL);
        PostRepository.saveTopicPage(-1, null, page);
        // The topic's stored space key stays "demo" instead of being cleared by the null.
        assertEquals("demo", CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(),
            "select space_key from topics where _id = 101", null));
    }

    static String fields(long postId) {
        // group_concat joins each title=value pair with commas, e.g. "Branch=main,Time=2m"; over
        // no rows it yields NULL.
        return CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(),
            "select group_concat(title || '=' || value) from post_contents_fields where post_id = ?", new String[]{String.valueOf(postId)});
    }

    @Test
    public void anInviteBroadcastReachesTheOpenTopicsHandler() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            // A one-element array lets the lambda set a flag, since captured locals must be
            // effectively final.
            boolean[] ran = {false};
            c.get().eventSubscriber.inviteHandler = () -> ran[0] = true;
            // The broadcast is limited to the app's package; idle then lets the registered
            // receiver run.
            c.get().sendBroadcast(new Intent("velvitor.android.invite").setPackage(c.get().getPackageName()));
            idle();
            assertTrue(ran[0]);
        }
    }

    @Test
    public void scrollingToTheTopLoadsTheOlderPage() throws Exception {
        JSONObject topic = server.topics.get(101L);
        long last = 0;
        // 25 extra posts on top of the five seeded ones make 30, more than the first page loads.
        for (int i = 1; i <= 25; i++) {
            last = TopicRoutes.addPost(server, topic, 2, "Update " + i, null, null).getLong("id");
        }
        // A bookmark at the newest post makes the topic open on the newest page.
        server.bookmarks.put(101L, last);
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            // The newest page first; the list at its top then asks for the older one.
            activity.listView.setSelection(0);
            idle();
            TestSupport.idleUntil(() -> activity.adapter.getCount() == 30);
            String shown = shown(activity.listView);
            // "Update 5 " has a trailing space because shown separates texts with spaces, so it
            // cannot match "Update 15" or "Update 25".
            assertTrue(shown, shown.contains("Welcome to the General topic!") && shown.contains("Update 5 "));
            // allLoaded is set once the oldest page, which holds the welcome post, has arrived.
            assertTrue(activity.topicLoader.allLoaded);
        }
    }

    @Test
    public void aPostSentWhileTheServerIsDownFailsAndIsSentOnRetry() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            serverDown(true);
            ((EditText) activity.findViewById(R.id.new_message_text)).setText("Are you there?");
            activity.findViewById(R.id.post_button).performClick();
            // The failed post still appears in the list; the server has no copy of it.
            TestSupport.idleUntil(() -> shown(activity.listView).contains("Are you there?") && !activity.topicLoader.loading);
            assertNull(serverPost("Are you there?"));

            serverDown(false);
            int row = rowWith(activity.listView, "Are you there?");
            activity.listView.performItemClick(activity.adapter.getView(row, null, activity.listView), row, activity.adapter.getItemId(row));
            // Clicking the failed row opens a dialog whose first list item is "Retry".
            ListView actions = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
            assertEquals("Retry", actions.getAdapter().getItem(0));
            actions.performItemClick(null, 0, 0);
            TestSupport.idleUntil(() -> serverPost("Are you there?") != null && !activity.topicLoader.loading);
            assertNotNull(serverPost("Are you there?"));
            TestSupport.idleUntil(() -> activity.adapter.getCount() == 6);
            // Splitting with limit -1 keeps trailing empties, so the part count minus one is the
            // number of occurrences; retrying must show the post once, not twice.
            assertEquals(1, shown(activity.listView).split("Are you there\\?", -1).length - 1);
        }
    }

    @Test
    public void mentioningAllOfMoreThanFiveMembersAsksFirst() throws Exception {
        JSONObject topic = server.topics.get(101L);
        for (int id = 11; id <= 15; id++) {
            // Each new account is a copy of account 3's JSON with its own id, name and fullName,
            // added to the topic's members.
            server.accountsById.put(id, new JSONObject(server.accountsById.get(3).toString()).put("id", id)
                .put("name", "member" + id).put("fullName", "Member " + id).put("nulabId", "nulab-" + id));
            topic.getJSONArray("members").put(id);
        }
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            ((EditText) activity.findViewById(R.id.new_message_text)).setText("@all the release is out");
            activity.findViewById(R.id.post_button).performClick();
            // The confirmation appears at once, before anything is sent.
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(confirm.isShowing());
            // bob, carol and the five new members; not me, not the bot
            assertEquals("@all notifies 7 members of General. Send it?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            assertNull(serverPost("@all the release is out"));
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idleUntil(() -> shown(activity.listView).contains("the release is out") && serverPost("@all the release is out") != null);
            assertNotNull(serverPost("@all the release is out"));
        }
    }

    /**
     * The draft of topic 101 is saved on pause and restored on the next open.
     */
    @Test
    public void aDraftIsKeptPerTopicOnceAndClearedBySending() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            ((EditText) activity.findViewById(R.id.new_message_text)).setText("Half a thought");
            pickImage(activity, "draft.png");
            c.pause();
        }
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            assertEquals("Half a thought", ((EditText) activity.findViewById(R.id.new_message_text)).getText().toString());
            assertEquals(1, activity.newPostLayout.attachmentsLayout.getChildCount());
            // The topic loaded once more (as after the account selection): its image is not added again.
            activity.loadTopic();
            TestSupport.idleUntil(() -> !activity.topicLoader.loading);
            assertEquals(1, activity.newPostLayout.attachmentsLayout.getChildCount());
            ((EditText) activity.findViewById(R.id.new_message_text)).setText("Half a thought");
            activity.findViewById(R.id.post_button).performClick();
            TestSupport.idleUntil(() -> shown(activity.listView).contains("Half a thought") && serverPost("Half a thought") != null);
            // The sent post carries the one draft image.
            assertEquals(1, serverPost("Half a thought").getJSONArray("fileKeys").length());
            c.pause();
        }
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            // After sending, the saved draft is cleared, so the next open starts empty.
            assertEquals("", ((EditText) activity.findViewById(R.id.new_message_text)).getText().toString());
            assertEquals(0, activity.newPostLayout.attachmentsLayout.getChildCount());
        }
    }

    @Test
    public void likingAndUnlikingAPostFromTheList() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            int row = rowWith(activity.listView, "Hello everyone");
            // A fresh row view is used for the click, and each later check renders the row again
            // so it shows the updated like state.
            activity.adapter.getView(row, null, activity.listView).findViewById(R.id.like_button).performClick();
            TestSupport.idleUntil(() -> likedByMe(1002) && !activity.topicLoader.loading);
            assertTrue(likedByMe(1002));
            View liked = activity.adapter.getView(row, null, activity.listView);
            // One like by the user shows a count of 1.
            assertEquals("1", ((TextView) liked.findViewById(R.id.like_count_text)).getText().toString());

            liked.findViewById(R.id.like_button).performClick();
            TestSupport.idleUntil(() -> !likedByMe(1002) && !activity.topicLoader.loading);
            assertFalse(likedByMe(1002));
            // With no likes left, the count view is hidden.
            assertEquals(View.GONE, activity.adapter.getView(row, null, activity.listView).findViewById(R.id.like_count_text).getVisibility());
        }
    }

    private boolean likedByMe(long postId) {
        for (JSONObject like : server.likes.values()) {
            // optLong and optInt give 0 for a missing field, so an incomplete like never counts as
            // the user's.
            if (like.optLong("postId") == postId && like.optInt("accountId") == 1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void editingTheDescriptionFromThePanel() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            // The menu item shows the description panel with the topic's current description.
            assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.menu_description, 0));
            assertEquals(View.VISIBLE, activity.descriptionLayout.getVisibility());
            assertEquals("Everything about the team", activity.descriptionLayout.descriptionText.getText().toString());
            activity.findViewById(R.id.description_edit_button).performClick();
            activity.descriptionLayout.editText.setText("Releases and builds");
            activity.findViewById(R.id.description_update_button).performClick();
            // The panel's extra view no longer being visible marks the end of edit mode.
            TestSupport.idleUntil(() -> "Releases and builds".equals(server.topics.get(101L).optString("description"))
                && activity.descriptionLayout.extraView.getVisibility() != View.VISIBLE);
            assertEquals("Releases and builds", server.topics.get(101L).getString("description"));
            // Only the description changes; the topic name is kept.
            assertEquals("General", server.topics.get(101L).getString("name"));
            assertEquals("Releases and builds", activity.descriptionLayout.descriptionText.getText().toString());
        }
    }

    @Test
    public void aFirstDirectMessageByNameCreatesTheTopicAndAFailedOneKeepsTheComposer() throws Exception {
        // The intent names a space and an account instead of a topic id, so the screen opens a
        // conversation that may not exist on the server yet.
        Intent intent = new Intent(VelvitorApp.instance, TopicActivity.class).putExtra("spaceKey", "demo").putExtra("accountName", "carol");
        try (ActivityController<TopicActivity> c = Robolectric.buildActivity(TopicActivity.class, intent).setup()) {
            TopicActivity activity = c.get();
            TestSupport.idleUntil(() -> !activity.topicLoader.loading);
            assertEquals("Carol Example", activity.toolbar.getTitle().toString());
            EditText text = activity.findViewById(R.id.new_message_text);

            serverDown(true);
            text.setText("Coffee?");
            activity.findViewById(R.id.post_button).performClick();
            // When the send fails, the composer is enabled again and keeps the text, so the same
            // message can be sent later.
            TestSupport.idleUntil(() -> text.isEnabled());
            assertTrue(text.isEnabled() && activity.findViewById(R.id.post_button).isEnabled());
            assertEquals("Coffee?", text.getText().toString());

            serverDown(false);
            activity.findViewById(R.id.post_button).performClick();
            TestSupport.idleUntil(() -> shown(activity.listView).contains("Coffee?") && serverPost("Coffee?") != null);
            JSONObject sent = serverPost("Coffee?");
            // The first successful send creates a direct-message topic whose dm array holds
            // accounts 1 and 3, in either order.
            JSONArray dm = server.topics.get(sent.getLong("topicId")).getJSONArray("dm");
            assertEquals(3, dm.getInt(0) == 1 ? dm.getInt(1) : dm.getInt(0));
            // The activity switches to the new topic's id, so later posts go to that topic.
            assertEquals(sent.getLong("topicId"), activity.topicState.topicId);
        }
    }
}
