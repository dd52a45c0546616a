package velvitor.android.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StatusRoutes;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.topic.TopicActivity;

@RunWith(RobolectricTestRunner.class)
public class DirectMessageActivityTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn();
        TestSupport.pickSpace("demo");
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    private static DirectMessageActivity open(ActivityController<DirectMessageActivity> c) throws InterruptedException {
        DirectMessageActivity dm = c.setup().get();
        TestSupport.idleUntil(() -> !dm.loading && dm.adapter.getCount() > 0);
        return dm;
    }

    private static void search(DirectMessageActivity dm, String query) throws InterruptedException {
        dm.searchView.setQuery(query, true);
        TestSupport.idleUntil(() -> !dm.loading);
    }

    private static String text(DirectMessageActivity dm, int position, int id) {
        return ((TextView) dm.adapter.getView(position, null, dm.listView).findViewById(id)).getText().toString();
    }

    private static Intent tap(DirectMessageActivity dm, int position) {
        dm.listView.performItemClick(dm.adapter.getView(position, null, dm.listView), position, dm.adapter.getItemId(position));
        return shadowOf(dm).getNextStartedActivity();
    }

    @Test
    public void theDmListShowsMyDmsWithTheirUnreadCountsAndATapOpensTheDm() throws Exception {
        StatusRoutes.receivePost(server, 2, 105, "Still there?");
        try (ActivityController<DirectMessageActivity> c = Robolectric.buildActivity(DirectMessageActivity.class)) {
            DirectMessageActivity dm = open(c);
            TestSupport.idleUntil(() -> "2".equals(text(dm, 0, R.id.unread_count_text)));

            assertEquals(1, dm.adapter.getCount());
            assertEquals("Bob Example", text(dm, 0, R.id.account_full_name_text));
            assertEquals("2", text(dm, 0, R.id.unread_count_text));
            // The main menu's DM item carries the unread dot.
            assertNotNull(((TextView) dm.findViewById(R.id.dm_item)).getCompoundDrawablesRelative()[2]);

            Intent started = tap(dm, 0);
            assertEquals(TopicActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(105L, started.getLongExtra("topicId", -1));
        }
    }

    @Test
    public void searchingANameFindsAMemberWhoseFirstMessageStartsTheDm() throws Exception {
        try (ActivityController<DirectMessageActivity> c = Robolectric.buildActivity(DirectMessageActivity.class)) {
            DirectMessageActivity dm = open(c);
            search(dm, "car");
            assertEquals(1, dm.adapter.getCount());
            assertEquals("Carol Example", text(dm, 0, R.id.account_full_name_text));

            Intent started = tap(dm, 0);
            assertEquals("carol", started.getStringExtra("accountName"));
            try (ActivityController<TopicActivity> t = Robolectric.buildActivity(TopicActivity.class, started).setup()) {
                TopicActivity topic = t.get();
                TestSupport.idleUntil(() -> !topic.topicLoader.loading);
                ((EditText) topic.findViewById(R.id.new_message_text)).setText("Hi Carol");
                topic.findViewById(R.id.post_button).performClick();
                TestSupport.idleUntil(() -> dmWith(3) != null);
            }
            assertNotNull(dmWith(3));

            dm.searchView.setQuery("", false);
            c.pause().resume();
            TestSupport.idleUntil(() -> !dm.loading && dm.adapter.getCount() == 2);
            // The newest conversation first.
            assertEquals("Carol Example", text(dm, 0, R.id.account_full_name_text));
            assertEquals("Bob Example", text(dm, 1, R.id.account_full_name_text));
        }
    }

    private JSONObject dmWith(int accountId) {
        for (JSONObject topic : server.topics.values()) {
            JSONArray pair = topic.optJSONArray("dm");
            if (pair != null && (pair.optInt(0) == accountId || pair.optInt(1) == accountId)) {
                return topic;
            }
        }
        return null;
    }

    @Test
    public void searchPagesByAHundredAndANameNobodyHasShowsTheEmptyText() throws Exception {
        JSONArray members = server.spaces.get("demo").getJSONArray("members");
        for (int i = 0; i < 150; i++) {
            int id = 1000 + i;
            server.accountsById.put(id, new JSONObject().put("id", id).put("name", String.format("user%03d", i))
                .put("fullName", "User " + i).put("imageUrl", server.apiBaseUrl() + "/images/account/" + id).put("isBot", false));
            members.put(id);
        }
        try (ActivityController<DirectMessageActivity> c = Robolectric.buildActivity(DirectMessageActivity.class)) {
            DirectMessageActivity dm = open(c);
            // A second search typed while the first loads starts from its own first page.
            dm.searchView.setQuery("user", true);
            dm.searchView.setQuery("user1", false);
            TestSupport.idleUntil(() -> !dm.loading);
            search(dm, "user1");
            assertEquals(50, dm.adapter.getCount());

            search(dm, "user");
            // The end of the list (its footer row) asks for the next page, until a short one.
            View footer = dm.listView.getAdapter().getView(dm.adapter.getCount(), null, dm.listView);
            dm.listView.performItemClick(footer, dm.adapter.getCount(), 0);
            TestSupport.idleUntil(() -> !dm.loading && dm.adapter.getCount() == 150);
            assertEquals(150, dm.adapter.getCount());
            assertTrue(dm.reachedEnd);

            search(dm, "nobody");
            assertEquals(0, dm.adapter.getCount());
            assertEquals(View.VISIBLE, dm.emptyView.getVisibility());
            assertEquals(dm.getString(R.string.message_no_friends), dm.emptyView.getText().toString());
            assertTrue(dm.listView.getEmptyView() == dm.emptyView);
        }
    }
}
