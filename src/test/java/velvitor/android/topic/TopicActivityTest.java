package velvitor.android.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.db.NotificationStatusRepository;
import app.main.AppUtils;
import stubserver.StubServer;
import stubserver.TopicRoutes;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;

@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn();
        // The spaces as the app fetches them, and the one the user picks in the drawer.
        new NotificationStatusRepository(VelvitorApp.instance.dbHelper).fetchNotificationStatus(true);
        AppUtils.putString("current_space_key", "demo");
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private static ActivityController<TopicActivity> open(long topicId) {
        Intent intent = new Intent(VelvitorApp.instance, TopicActivity.class).putExtra("topicId", topicId);
        return Robolectric.buildActivity(TopicActivity.class, intent).setup();
    }

    /** The text of every row the timeline shows, one line a row. */
    static String shown(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), out);
            out.append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private JSONObject serverPost(String message) throws Exception {
        for (JSONObject post : server.posts.values()) {
            if (post.getString("message").equals(message)) {
                return post;
            }
        }
        return null;
    }

    @Test
    public void openingATopicShowsItsPostsAndSendingAddsOneThere() throws Exception {
        try (ActivityController<TopicActivity> c = open(101)) {
            TopicActivity activity = c.get();
            TestSupport.idleUntil(() -> activity.adapter.getCount() == 5 && !activity.topicLoader.loading);
            assertEquals("General", activity.toolbar.getTitle().toString());
            String shown = shown(activity.listView);
            assertTrue(shown, shown.contains("Welcome to the General topic!") && shown.contains("Build 42 passed"));
            // Read up to the newest post, and the mention of me is read.
            assertEquals(Long.valueOf(1005), server.bookmarks.get(101L));
            assertNotNull(TopicRoutes.readMentions(server).get(1004L));

            EditText text = activity.findViewById(R.id.new_message_text);
            text.setText("Release is out");
            activity.findViewById(R.id.post_button).performClick();
            TestSupport.idleUntil(() -> activity.adapter.getCount() == 6 && shown(activity.listView).contains("Release is out"));

            JSONObject sent = serverPost("Release is out");
            assertNotNull(sent);
            assertEquals(1, sent.getInt("accountId"));
            assertTrue(shown(activity.listView).contains("Release is out"));
            assertEquals("", text.getText().toString());
        }
    }
}
