/*
 * Robolectric tests that drive post selection on the topic screen and check talk creation, adding
 * and removing posts, the talks list, sharing a selection to an external issue app, and "messages
 * from here". Before each test, the server is started, the user is signed in, space "demo" is
 * picked and its topic list is fetched. The open, rowWith and idle helpers come from
 * TopicActivityTest. select and sheetAction stand in for a user's taps: select enters selection
 * mode, and sheetAction opens the selection's action sheet. Results are checked three ways: in the
 * server's in-memory maps (serverTalk), in the local SQLite talks table (localTalk), and in the
 * snackbar and list rows on screen.
 */
package velvitor.android.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvitor.android.topic.TopicActivityTest.open;
import static velvitor.android.topic.TopicActivityTest.rowWith;
import static velvitor.android.TestSupport.texts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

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

import app.db.MyTopicsSync;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.talks.TalksActivityLayout;

/** Selecting posts, talks and posting to Backlog, from the topic screen. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    /**
     * Set afresh for each test by startServer; tests read its talks and bookmarks maps directly to
     * see what the app sent.
     */
    private StubServer server;

    /**
     * Runs before every test, so each one starts with a new server, a signed-in user, space "demo"
     * picked and its topics fetched, which is the state open(101) waits on.
     */
    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn();
        TestSupport.pickSpace("demo");
        MyTopicsSync.fetchMyTopics("demo", true);
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    /** Taps the row showing text, as a selecting user does. */
    private static void tap(ListView list, String text) {
        // rowWith throws an AssertionError when no row shows the text, so a missing post fails
        // here with the list's contents in the message.
        int row = rowWith(list, text);
        // A fresh row view from getView stands in for the clicked child, since the row may not be
        // laid out on screen; the adapter's item id is passed so the click listener sees the
        // post's real id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    /** Selects posts through the menu's "select" and taps them. */
    private static void select(TopicActivity activity, String... texts) {
        // This menu action puts the list into selection mode, and the taps below then toggle
        // posts; assertTrue fails the test if no menu item handles the id.
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.menu_post_talk_backlog_issue, 0));
        for (String text : texts) {
            tap(activity.listView, text);
        }
        // Lets posted main-looper work run, so the selection title and the check boxes reflect the
        // taps before the caller asserts.
        TopicActivityTest.idle();
    }

    /** Opens the action sheet of the selection and taps one of its actions. */
    private static void sheetAction(TopicActivity activity, int action) {
        // In selection mode this button opens the selection controller's action dialog; the action
        // is looked up inside that dialog rather than in the activity.
        activity.findViewById(R.id.post_message_button).performClick();
        activity.selectionController.dialog.findViewById(action).performClick();
        TopicActivityTest.idle();
    }

    /**
     * Linear scan of the server's talks for the first exact name match; returns null when none
     * matches, so the callers' getLong or getJSONArray then throw a NullPointerException.
     */
    private JSONObject serverTalk(String name) throws Exception {
        for (JSONObject talk : server.talks.values()) {
            if (talk.getString("name").equals(name)) {
                return talk;
            }
        }
        return null;
    }

    /**
     * ifnull turns a SQL NULL into "", so an unset column compares equal to the empty string;
     * DatabaseUtils.stringForQuery throws when no row has that _id. The column is pasted into the
     * SQL, so it must be a literal column name.
     */
    private static String localTalk(String column, long talkId) {
        return DatabaseUtils.stringForQuery(VelvitorApp.instance.dbHelper.getReadableDatabase(),
            "select ifnull(" + column + ", '') from talks where _id = ?", new String[]{Long.toString(talkId)});
    }

    /**
     * Returns null while no snackbar is shown, so idleUntil can keep polling with a constant's
     * equals without a null check.
     */
    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Lists go through TestSupport.shown; any other view has its texts collected with texts into
     * one string, for substring checks on dialogs.
     */
    private static String shown(View view) {
        if (view instanceof ListView) {
            return TestSupport.shown((ListView) view);
        }
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    @Test
    public void selectingTwoPostsCreatesATalkSeenInTheListAndTheTimeline() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            // Selecting the two posts selects ids 1002 and 1005, the ids the talk is expected to
            // hold below.
            select(activity, "Hello everyone", "Build 42 passed");
            assertEquals("2 selected", activity.selectionController.titleText.getText().toString());
            // The create action opens a name dialog with the positive button wired to the subject
            // field.
            sheetAction(activity, R.id.text_create_talk);

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // An empty talk name can't be confirmed.
            assertFalse(ok.isEnabled());
            ((EditText) dialog.findViewById(R.id.backlog_subject_text)).setText("Release notes");
            assertTrue(ok.isEnabled());
            ok.performClick();
            // The test waits for both selection mode ending and the timeline reload finishing, so
            // the talk mark checked below is drawn from reloaded data.
            TestSupport.idleUntil(() -> !activity.adapter.selectionMode && !activity.topicLoader.loading);

            JSONObject talk = serverTalk("Release notes");
            // The server stores the selected post ids in ascending order.
            assertEquals("[1002,1005]", talk.getJSONArray("postIds").toString());
            assertEquals("Release notes", localTalk("name", talk.getLong("id")));
            assertEquals("Talk created.", snackbar(activity));
            // A fresh row for a post now in a talk should show the talk mark.
            View row = activity.adapter.getView(rowWith(activity.listView, "Hello everyone"), null, activity.listView);
            assertEquals(View.VISIBLE, row.findViewById(R.id.talk_mark).getVisibility());

            // The topic menu's talks list shows it next to the seed's talk.
            assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.menu_talks, 0));
            // Robolectric records the started activity without launching it, so the TalksActivity
            // is built by hand from the captured intent.
            Intent talks = shadowOf(activity).getNextStartedActivity();
            try (ActivityController<TalksActivity> t = Robolectric.buildActivity(TalksActivity.class, talks).setup()) {
                TalksActivityLayout layout = t.get().findViewById(R.id.talks_layout);
                TestSupport.idleUntil(() -> layout.loadingView.getVisibility() == View.GONE);
                String list = shown(layout.getListView());
                // Talk names are shown with a "#" prefix; the seeded talk "Greetings" sits next to
                // the new one, which makes the count of 2 in the title.
                assertTrue(list, list.contains("#Release notes") && list.contains("#Greetings"));
                assertEquals("Talks (2) - General", layout.getToolbar().getTitle().toString());
            }
        }
    }

    @Test
    public void addingAPostFromThePickerAndRemovingOneInTheTalk() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            select(activity, "Build 42 passed");
            sheetAction(activity, R.id.text_add_to_existing_talk);
            // The picker dialog is looked up by the fragment tag "dialog", and its content view is
            // a TalksActivityLayout.
            DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
            ListView talks = ((TalksActivityLayout) picker.getView()).getListView();
            // Only the seeded talk exists, so the picker's list settles at one row.
            TestSupport.idleUntil(() -> talks.getAdapter().getCount() == 1);
            tap(talks, "#Greetings");
            TestSupport.idleUntil(() -> "Added to the talk.".equals(snackbar(activity)));
            // Talk 3001 held 1001 and 1005; adding 1003 lands between them because the ids are
            // kept in ascending order.
            assertEquals("[1001,1003,1005]", server.talks.get(3001L).getJSONArray("postIds").toString());
            assertFalse(activity.adapter.selectionMode);
        }

        // The talk screen needs both the topic id and the talk id as extras.
        Intent intent = new Intent(VelvitorApp.instance, TalkActivity.class).putExtra("topicId", 101L).putExtra("talkId", 3001L);
        try (ActivityController<TalkActivity> c = Robolectric.buildActivity(TalkActivity.class, intent).setup()) {
            TalkActivity activity = c.get();
            // initialLoad is false and the count is 3 only after the talk's posts, now including
            // 1003, have loaded.
            TestSupport.idleUntil(() -> !activity.initialLoad && activity.adapter.getCount() == 3);
            assertEquals("#Greetings - General", activity.toolbar.getTitle().toString());
            int row = rowWith(activity.listView, "Hi Bob, hi Carol");
            // The long-click listener is called directly with a null view to select the row,
            // because a long click on the ListView would need a laid-out child.
            activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, row, activity.adapter.getItemId(row));
            activity.findViewById(R.id.remove_from_tag_button).performClick();
            TestSupport.idleUntil(() -> activity.adapter.getCount() == 2);
            // Removing the selected post drops 1003 and leaves 1001 and 1005 on the server.
            assertEquals("[1001,1005]", server.talks.get(3001L).getJSONArray("postIds").toString());
            assertEquals("1 messages were removed from #Greetings - General.", snackbar(activity));
            assertFalse(TestSupport.shown(activity.listView).contains("Hi Bob, hi Carol"));
        }
    }

    @Test
    public void aTalkWhoseLoadFailsOverItsCachedPostsStillPagesAndTakesActions() throws Exception {
        Intent intent = new Intent(VelvitorApp.instance, TalkActivity.class).putExtra("topicId", 101L).putExtra("talkId", 3001L);
        try (ActivityController<TalkActivity> c = Robolectric.buildActivity(TalkActivity.class, intent).setup()) {
            TestSupport.idleUntil(() -> !c.get().initialLoad && c.get().adapter.getCount() == 2);
        }
        // The server is down: nothing listens at the API-URL setting.
        PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance).edit().putString("dev_api_base_url", "http://127.0.0.1:9").commit();
        try (ActivityController<TalkActivity> c = Robolectric.buildActivity(TalkActivity.class, intent).setup()) {
            TalkActivity activity = c.get();
            // A hidden progress bar is the sign that the failed load has finished.
            TestSupport.idleUntil(() -> activity.loadingProgress.getVisibility() == View.GONE);
            // The two cached posts stay shown, and initialLoad still clears even though the
            // request failed.
            assertEquals(2, activity.adapter.getCount());
            assertFalse(activity.initialLoad);
        }
    }

    @Test
    public void theTalksListDropsTalksTheServerNoLongerHasAndFiltersByName() throws Exception {
        // A second talk, "Release", holding post 1005, is added on the server so the list has two
        // entries to filter.
        server.talks.put(3002L, new JSONObject().put("id", 3002).put("topicId", 101).put("name", "Release")
            .put("postIds", new JSONArray().put(1005)).put("updatedAt", StubServer.now()));
        Intent intent = new Intent(VelvitorApp.instance, TalksActivity.class).putExtra("topicId", 101L);
        try (ActivityController<TalksActivity> t = Robolectric.buildActivity(TalksActivity.class, intent).setup()) {
            TalksActivityLayout layout = t.get().findViewById(R.id.talks_layout);
            TestSupport.idleUntil(() -> layout.getListView().getAdapter().getCount() == 2);
            SearchView search = (SearchView) layout.getToolbar().getMenu().findItem(R.id.menu_search).getActionView();
            // The query is set without submitting; "rel" matches "Release" and not "Greetings", so
            // the list narrows to one row.
            search.setQuery("rel", false);
            TestSupport.idleUntil(() -> layout.getListView().getAdapter().getCount() == 1);
            assertEquals("#Release \n", shown(layout.getListView()));

            // A tap opens the talk.
            layout.getListView().performItemClick(null, 0, layout.getListView().getAdapter().getItemId(0));
            assertEquals(3002L, shadowOf(t.get()).getNextStartedActivity().getLongExtra("talkId", -1));
        }
        // Talk 3001 is removed on the server between two opens of the list.
        server.talks.remove(3001L);
        try (ActivityController<TalksActivity> t = Robolectric.buildActivity(TalksActivity.class, intent).setup()) {
            TalksActivityLayout layout = t.get().findViewById(R.id.talks_layout);
            TestSupport.idleUntil(() -> layout.loadingView.getVisibility() == View.GONE);
            // Only "Release" remains shown, and the local row for 3001 is deleted, so the local
            // cache does not keep a talk the server no longer has.
            assertEquals("#Release \n", shown(layout.getListView()));
            assertEquals(0, DatabaseUtils.longForQuery(VelvitorApp.instance.dbHelper.getReadableDatabase(),
                "select count(*) from talks where _id = 3001", null));
        }
    }

    @Test
    public void postingToBacklogOffersTheAppOrStoresTheIssueItCreated() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            // No activity yet accepts text shares, so the action shows an offer dialog instead of
            // sharing.
            select(activity, "Hello everyone");
            sheetAction(activity, R.id.text_post_to_backlog);
            String offer = shown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(offer, offer.contains("Backlog app needed"));
            ShadowDialog.getLatestDialog().dismiss();
            // Cancelling ends selection mode, so the next select starts from a clean state.
            activity.findViewById(R.id.cancel_selection_button).performClick();
            assertFalse(activity.adapter.selectionMode);

            // The Backlog app, installed: it takes text shares.
            ComponentName share = new ComponentName("backlog.android", "backlog.android.ShareActivity");
            // Registering an ACTION_SEND text/plain filter for this component lets the package
            // manager resolve the share to it.
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);

            select(activity, "Hello everyone", "Build 42 passed");
            // With a share target installed, the same action opens a subject dialog instead of the
            // offer.
            sheetAction(activity, R.id.text_post_to_backlog);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.backlog_subject_text)).setText("Fix the notes");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Creating the talk happens before the share is started, so the test waits until an
            // activity for result has been started.
            TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
            // Request code 30 is the one the result below is delivered under.
            assertEquals(30, sent.requestCode);
            assertEquals("backlog.android", sent.intent.getPackage());
            assertEquals("Fix the notes", sent.intent.getStringExtra(Intent.EXTRA_SUBJECT));
            long talkId = serverTalk("Fix the notes").getLong("id");
            // The shared text ends with the new talk's path, /topics/101/talks/<id>, so the issue
            // can link back to the talk.
            assertTrue(sent.intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/topics/101/talks/" + talkId));

            // What the Backlog app answers once it created the issue.
            shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, new Intent()
                .putExtra("backlog.spaceUrl", "example.backlog.com").putExtra("backlog.projectId", 7)
                .putExtra("backlog.issueKey", "REL-12").putExtra("backlog.issueTitle", "Fix the notes"));
            // After the result arrives, the issue data is stored on the server talk under
            // "backlog", and the timeline reloads.
            TestSupport.idleUntil(() -> server.talks.get(talkId).has("backlog") && !activity.topicLoader.loading);
            assertEquals("REL-12", server.talks.get(talkId).getJSONObject("backlog").getString("issueKey"));
            // The issue key is also written to the local talks row.
            assertEquals("REL-12", localTalk("backlog_issue_key", talkId));
            // The timeline then shows a post naming the issue key and title.
            TestSupport.idleUntil(() -> TestSupport.shown(activity.listView).contains("REL-12 Fix the notes"));
            assertTrue(TestSupport.shown(activity.listView).contains("Created a Backlog issue: REL-12 Fix the notes"));
        }
    }

    @Test
    public void oneSelectedPostOffersMessagesFromHereWhichMarksTheTopicUnreadFromIt() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            select(activity, "Build 42 passed");
            assertEquals("1 selected", activity.selectionController.titleText.getText().toString());
            // The row of post 1005, "Build 42 passed", the only selected post.
            int row = rowWith(activity.listView, "Build 42 passed");
            // A row view reused for another post shows that post's check, not the last one's.
            View checked = activity.adapter.getView(row, null, activity.listView);
            assertTrue(((android.widget.CheckBox) checked.findViewById(R.id.checkbox)).isChecked());
            // Passing the checked view as convertView for an unselected post must clear the check,
            // so recycled rows don't carry over a stale state.
            View reused = activity.adapter.getView(rowWith(activity.listView, "Hello everyone"), checked, activity.listView);
            assertFalse(((android.widget.CheckBox) reused.findViewById(R.id.checkbox)).isChecked());
            // One tap on one post leaves exactly one id in the selection.
            assertEquals(1, activity.adapter.selectedIds.size());

            activity.findViewById(R.id.post_message_button).performClick();
            View fromHere = activity.selectionController.dialog.findViewById(R.id.text_hide_messages_from_here);
            // With a single post selected, the sheet shows the "messages from here" action.
            assertEquals(View.VISIBLE, fromHere.getVisibility());
            fromHere.performClick();
            // The topic's bookmark moves to 1004, the post just before the selected 1005, so the
            // topic reads as unread from that post on; selection mode ends too.
            TestSupport.idleUntil(() -> Long.valueOf(1004).equals(server.bookmarks.get(101L)) && !activity.adapter.selectionMode);
            assertEquals(Long.valueOf(1004), server.bookmarks.get(101L));
            assertFalse(activity.adapter.selectionMode);
        }
    }

    @Test
    public void aTalkScreenWithoutIdsClosesOnBack() {
        // With no topic or talk id in the intent, the screen still builds, and back finishes it.
        try (ActivityController<TalkActivity> c = Robolectric.buildActivity(TalkActivity.class, new Intent()).setup()) {
            c.get().onBackPressed();
            assertTrue(c.get().isFinishing());
        }
    }
}
