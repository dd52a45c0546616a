/*
 * Robolectric tests that drive the topic edit screen against a stub server, which is started and
 * signed into before each test and stopped after it. Private helpers open the screen and wait for
 * its member suggestions, fire the toolbar's submit item, add members by suggestion or by address,
 * lay out the member list to reach its rows, confirm the latest dialog and collect the visible
 * texts of a view tree. One test creates a topic from the main screen's add item. Others cover a
 * missing name, the space's user limit, having no space picked and a non-admin's invitation. The
 * rest edit, archive and delete topic 102 through the topic screen's menu, passing each result
 * back to it. Each outcome is checked in the stub server's topic JSON, and after the delete also
 * in the local database.
 */
package velvitor.android.edittopic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

import app.db.NotificationStatusRepository;
import app.util.CursorUtils;
import stubserver.MainRoutes;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.main.MainActivity;
import velvitor.android.topic.TopicActivity;

@RunWith(RobolectricTestRunner.class)
public class EditTopicActivityTest {
    /**
     * The stub server from TestSupport; tests seed its topics and spaces maps before opening a
     * screen and read them again after a save.
     */
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        // Only the server and the sign-in are shared; each test picks its own space, and one
        // deliberately picks none.
        server = TestSupport.startServer();
        TestSupport.signIn();
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    /**
     * setup() takes the screen through create, start and resume, but its member field gets its
     * suggestion adapter later, so the helper waits for that adapter; pick and lookUp both depend
     * on it.
     */
    private static EditTopicActivity open(ActivityController<EditTopicActivity> c) throws InterruptedException {
        EditTopicActivity activity = c.setup().get();
        TestSupport.idleUntil(() -> activity.memberEdit != null && activity.memberEdit.getAdapter() != null);
        return activity;
    }

    private static void submit(EditTopicActivity activity) {
        // Runs the submit item's handler as a menu tap would, with flag 0, so the screen's own
        // checks and save run unchanged.
        activity.toolbar.getMenu().performIdentifierAction(R.id.submit, 0);
    }

    /** Types into the member field and picks the first suggestion. */
    private static void pick(EditTopicActivity activity, String text) throws InterruptedException {
        activity.memberEdit.requestFocus();
        activity.memberEdit.setText(text);
        // The suggestions are filtered asynchronously; the wait makes sure there is a row 0 before
        // it is clicked.
        TestSupport.idleUntil(() -> activity.memberEdit.getAdapter().getCount() > 0);
        // A tap on the first row of the drop-down list over the suggestions.
        ListView dropDown = new ListView(activity);
        // The list exists only to be the parent passed to onItemClick; it shares the field's
        // adapter, so position 0 and its item id are those of the first suggestion.
        dropDown.setAdapter(activity.memberEdit.getAdapter());
        activity.memberEdit.getOnItemClickListener().onItemClick(dropDown, null, 0, dropDown.getItemIdAtPosition(0));
    }

    /** Types an address into the member field and presses the keyboard's search key. */
    private static void lookUp(EditTopicActivity activity, String email) {
        activity.memberEdit.setText(email);
        // Calls the field's editor action with the search action, as the key press would; the
        // lookup answers later, so callers wait on the item count.
        activity.memberEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RecyclerView.ViewHolder row(EditTopicActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.member_list);
        // A measure spec of 0 is UNSPECIFIED with size 0; the list is then laid out 1000 by 5000
        // pixels so enough rows are bound to have view holders.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        // Returns null for a position that has no laid-out view holder, so callers must ask only
        // for rows that exist.
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Throws if the latest dialog is not an androidx AlertDialog or if no dialog has been shown.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The texts of the visible TextViews under view, depth first. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Visibility is checked on each TextView alone, so a visible TextView inside a hidden
        // parent is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so for a view that is not a ViewGroup
        // the body never runs and no cast is made.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void theMainScreensAddItemCreatesATopicWithMembersAndAnInvitation() throws Exception {
        // The space is marked paid with an expiry one year ahead, cut to whole seconds so that
        // Instant.toString gives an ISO-8601 string without a fraction.
        MainRoutes.setPaid(server, "demo", Instant.now().plus(365, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        TestSupport.pickSpace("demo");
        try (ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = m.get();
            // Waits for the main screen's first load to end before its menu is used.
            TestSupport.idleUntil(() -> main.mainPresenter.task == null);
            main.toolbar.getMenu().performIdentifierAction(R.id.menu_add_topic, 0);
            // The started intent is only recorded, not run; handing it to buildActivity gives the
            // edit screen exactly the extras the add item set.
            Intent add = shadowOf(main).getNextStartedActivity();

            try (ActivityController<EditTopicActivity> c = Robolectric.buildActivity(EditTopicActivity.class, add)) {
                EditTopicActivity activity = open(c);
                // Me first.
                assertEquals(1, activity.memberAdapter.getItemCount());
                // An address looked up here becomes an invitation row, as the role spinner below
                // shows.
                lookUp(activity, "newcomer@example.com");
                TestSupport.idleUntil(() -> activity.memberAdapter.getItemCount() == 2);
                // The invitation comes first, with its role spinner.
                Spinner role = row(activity, 0).itemView.findViewById(R.id.role_spinner);
                // Position 1 is expected to map to MEMBER, and the wait checks that through
                // editState.emailRoles rather than through the spinner.
                role.setSelection(1);
                TestSupport.idleUntil(() -> "MEMBER".equals(activity.editState.emailRoles.get("newcomer@example.com")));
                // Typing "bo" and taking the first suggestion adds an existing account as the
                // third row.
                pick(activity, "bo");
                TestSupport.idleUntil(() -> activity.memberAdapter.getItemCount() == 3);
                lookUp(activity, "carol@example.com");
                // Four rows: the signed-in account, the invitation and the two added accounts.
                TestSupport.idleUntil(() -> activity.memberAdapter.getItemCount() == 4);
                // The rows shown again keep the chosen role.
                row(activity, 2);
                // Runs any work the relayout posted to the main looper, so a role lost on
                // rebinding would show in the saved invite.
                shadowOf(Looper.getMainLooper()).idle();

                activity.nameEdit.setText("Launch");
                submit(activity);
                // The save ends with its result even after a collection.
                System.gc();
                // Waits until the save has finished the screen; its result code is then read
                // through the shadow.
                TestSupport.idleUntil(activity::isFinishing);
                assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            }
            // Pausing and resuming the main screen runs its onResume again, and the test then
            // waits until its task has ended and the list shows the new name.
            m.pause().resume();
            TestSupport.idleUntil(() -> main.mainPresenter.task == null && texts(main.expandableList).contains("Launch"));
            // The collected texts are the failure message, so a failing run shows what the list
            // held.
            assertTrue(texts(main.expandableList).toString(), texts(main.expandableList).contains("Launch"));
        }
        // Keeps the last topic named "Launch"; with none it stays null and the next assertion
        // throws a NullPointerException.
        JSONObject topic = null;
        for (JSONObject t : server.topics.values()) {
            topic = "Launch".equals(t.getString("name")) ? t : topic;
        }
        // Three members but four rows: the invited address is stored as an invite, not as a
        // member.
        assertEquals("[1,2,3]", topic.getJSONArray("members").toString());
        JSONObject invite = topic.getJSONArray("invites").getJSONObject(0);
        // The first invite carries the looked-up address and the role chosen with the spinner.
        assertEquals("newcomer@example.com", invite.getString("mailAddress"));
        assertEquals("MEMBER", invite.getString("role"));
    }

    @Test
    public void anEmptyNameIsNotSavedAndPastTheUserLimitTheSaveShowsTheLimit() throws Exception {
        TestSupport.pickSpace("demo");
        // The limit is set in the stub server's copy of the plan, not on the device.
        server.spaces.get("demo").getJSONObject("plan").put("userLimit", 4);
        // The topic count before any save, so the test can show that the refused save adds nothing
        // and the later one adds exactly one topic.
        int topics = server.topics.size();
        try (ActivityController<EditTopicActivity> c = Robolectric.buildActivity(EditTopicActivity.class)) {
            EditTopicActivity activity = open(c);
            submit(activity);
            // No wait is needed here: the empty-name toast is shown at once, on the submit tap
            // itself.
            assertEquals(activity.getString(R.string.message_empty_topic_name), ShadowToast.getTextOfLatestToast());

            lookUp(activity, "newcomer@example.com");
            TestSupport.idleUntil(() -> activity.memberAdapter.getItemCount() == 2);
            activity.nameEdit.setText("Too many");
            submit(activity);
            // The limit message comes from the save's asynchronous answer, so the test waits for
            // that toast.
            TestSupport.idleUntil(() -> activity.getString(R.string.message_exceeds_user_limit).equals(ShadowToast.getTextOfLatestToast()));

            assertEquals(activity.getString(R.string.message_exceeds_user_limit), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            assertEquals(topics, server.topics.size());
            // The limit raised, the same screen saves.
            server.spaces.get("demo").getJSONObject("plan").put("userLimit", 10);
            // The screen is unchanged, with the same name and members; only the server's limit
            // differs.
            submit(activity);
            TestSupport.idleUntil(activity::isFinishing);
            assertEquals(topics + 1, server.topics.size());
        }
    }

    @Test
    public void withNoSpacePickedTheNewTopicScreenCloses() {
        // No space is picked in this test, and the screen is checked straight after setup with no
        // idling.
        try (ActivityController<EditTopicActivity> c = Robolectric.buildActivity(EditTopicActivity.class).setup()) {
            assertTrue(c.get().isFinishing());
        }
    }

    @Test
    public void anAddressWithNoAccountIsInvitedOnlyByAnAdmin() throws Exception {
        TestSupport.pickSpace("demo");
        // The role is lowered on the server after pickSpace; the notification status fetch then
        // runs before the screen opens.
        server.spaces.get("demo").put("myRole", "MEMBER");
        new NotificationStatusRepository(VelvitorApp.instance.dbHelper).fetchNotificationStatus(true);
        try (ActivityController<EditTopicActivity> c = Robolectric.buildActivity(EditTopicActivity.class)) {
            EditTopicActivity activity = open(c);
            lookUp(activity, "newcomer@example.com");
            // Waits for any toast, then checks that it is the not-found message.
            TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals(activity.getString(R.string.message_not_found_space_account), ShadowToast.getTextOfLatestToast());
            // Only the signed-in account's row remains; no invitation row was added.
            assertEquals(1, activity.memberAdapter.getItemCount());
        }
    }

    /** Opens the topic screen and, from its menu, the edit screen (request code 4). */
    private static ShadowActivity.IntentForResult editFromTopicMenu(TopicActivity topic) throws InterruptedException {
        // The edit item is used only once the topic screen has rows and its loader has stopped.
        TestSupport.idleUntil(() -> topic.adapter.getCount() > 0 && !topic.topicLoader.loading);
        topic.toolbar.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        ShadowActivity.IntentForResult request = shadowOf(topic).getNextStartedActivityForResult();
        // The request code is checked, since runEdit hands this result back under the same
        // request.
        assertEquals(4, request.requestCode);
        return request;
    }

    private static ActivityController<TopicActivity> topic(long topicId) {
        // The caller closes the returned controller with try-with-resources.
        return Robolectric.buildActivity(TopicActivity.class,
            new Intent(VelvitorApp.instance, TopicActivity.class).putExtra("topicId", topicId)).setup();
    }

    /** Edits the topic: the result goes back to the topic screen, as the framework would deliver it. */
    private static EditTopicActivity runEdit(TopicActivity topic, ShadowActivity.IntentForResult request,
                                             EditAction action) throws Exception {
        try (ActivityController<EditTopicActivity> c = Robolectric.buildActivity(EditTopicActivity.class, request.intent)) {
            EditTopicActivity activity = open(c);
            action.run(activity);
            TestSupport.idleUntil(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // receiveResult passes the edit screen's result intent to the topic screen's
            // onActivityResult, matched to the recorded request.
            shadowOf(topic).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
            return activity;
        }
    }

    /**
     * Unlike Runnable, this interface lets the lambdas passed to runEdit throw checked exceptions,
     * such as those thrown by idleUntil.
     */
    private interface EditAction {
        void run(EditTopicActivity activity) throws Exception;
    }

    @Test
    public void theTopicMenusEditRenamesRemovesAMemberAndCancelsAnInvitation() throws Exception {
        TestSupport.pickSpace("demo");
        // The topic is seeded with one GUEST invitation, so the edit screen loads three rows: the
        // invitation and two members.
        server.topics.get(102L).put("invites", new JSONArray().put(new JSONObject()
            .put("id", 9001).put("mailAddress", "guest@example.com").put("role", "GUEST")));
        try (ActivityController<TopicActivity> t = topic(102)) {
            TopicActivity topic = t.get();
            runEdit(topic, editFromTopicMenu(topic), activity -> {
                TestSupport.idleUntil(() -> activity.memberAdapter.getItemCount() == 3);
                // The list shows the loaded rows as it lays itself out.
                RecyclerView list = activity.findViewById(R.id.member_list);
                // Up to 20 steps of 100 simulated milliseconds, about two seconds, for the list to
                // lay out all three rows.
                for (int i = 0; i < 20 && list.getChildCount() != 3; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                assertEquals(3, list.getChildCount());
                // The invitation first, then the members by name: alice, carol.
                assertEquals("guest@example.com", ((TextView) row(activity, 0).itemView.findViewById(R.id.account_full_name_text)).getText().toString());
                // Removing the invitation at row 0 shifts the other rows up, so the next lookup at
                // position 1 finds the second member.
                row(activity, 0).itemView.findViewById(R.id.delete_button).performClick();
                View delete = row(activity, 1).itemView.findViewById(R.id.delete_button);
                // The button view is kept, so the repeated tap falls on the same row that was
                // already removed.
                delete.performClick();
                // A second tap on the leaving row removes nothing more.
                delete.performClick();
                // Three rows less two removals leaves only the signed-in account.
                assertEquals(1, activity.memberAdapter.getItemCount());

                activity.nameEdit.setText("Design team");
                submit(activity);
            });
            // The topic screen shows the new name once it has received the result.
            assertEquals("Design team", topic.toolbar.getTitle().toString());
        }
        JSONObject topic = server.topics.get(102L);
        assertEquals("Design team", topic.getString("name"));
        assertEquals("[1]", topic.getJSONArray("members").toString());
        // The cancelled invitation is gone from the server's topic, not just from the screen.
        assertEquals(0, topic.getJSONArray("invites").length());
    }

    @Test
    public void archivedFromTheTopicMenuItShowsUnderArchivedThenDeleteClosesTheTopic() throws Exception {
        MainRoutes.setPaid(server, "demo", Instant.now().plus(365, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        TestSupport.pickSpace("demo");
        try (ActivityController<TopicActivity> t = topic(102)) {
            TopicActivity topic = t.get();
            runEdit(topic, editFromTopicMenu(topic), activity -> {
                TestSupport.idleUntil(() -> activity.topicActionViews != null);
                // The archive button is pressed only after topicActionViews has been set, and its
                // confirmation dialog is accepted.
                activity.findViewById(R.id.archive_topic_button).performClick();
                confirm();
            });
            // An archived topic takes no new posts.
            assertEquals(View.GONE, topic.newPostLayout.getVisibility());
            // The new-post area is hidden as soon as the result is delivered, and the server's
            // copy of the topic is marked archived.
            assertTrue(server.topics.get(102L).getBoolean("isArchived"));

            try (ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup()) {
                MainActivity main = m.get();
                TestSupport.idleUntil(() -> main.mainPresenter.task == null);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // Mode position 2 is the one that lists archived topics here; each selection is
                // followed by simulated looper time so the reload can start and finish.
                main.modeSpinner.setSelection(2);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                TestSupport.idleUntil(() -> main.mainPresenter.task == null);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // The check is on a substring, so any row whose text contains "Design" passes.
                assertTrue(texts(main.allTopicsList).toString(), texts(main.allTopicsList).contains("Design"));
            }

            runEdit(topic, editFromTopicMenu(topic), activity -> {
                TestSupport.idleUntil(() -> activity.topicActionViews != null);
                // A second visit to the edit screen shows the archive button as unarchive.
                assertEquals(activity.getString(R.string.button_unarchive_topic),
                    ((TextView) activity.findViewById(R.id.archive_topic_button)).getText().toString());
                activity.findViewById(R.id.delete_topic_button).performClick();
                confirm();
            });
            // The delete's result closes the topic screen.
            assertTrue(topic.isFinishing());
        }
        assertNull(server.topics.get(102L));
        // queryString returns the count as text, so a deleted local row shows as "0".
        assertEquals("0", CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(),
            "select count(*) from topics where _id = 102", null));
    }
}
