/*
 * Robolectric tests for the likes screen's three tabs, run against a stub server that is seeded in
 * setup with one more post in topic 102 by account 1 and a like on it by account 2. After seeding,
 * setup fetches the notification status, so the unread-like flag reflects the like, and stores
 * "demo" as the current space key directly. The helpers post and like put JSON records into the
 * server's maps, and tab waits until no kind is loading and the page for one kind holds a given
 * number of rows. The tests cover the received tab and the clearing of its dot, likes withdrawn
 * between visits, the paging of older likes and the other two tabs.
 */
package velvitor.android.likesactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvitor.android.TestSupport.shown;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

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
import app.util.CursorUtils;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.topic.AroundPostActivity;

@RunWith(RobolectricTestRunner.class)
public class LikesActivityActivityTest {
    private StubServer server;
    /**
     * Reads the space's hasUnreadLike flag from the local database before and after the screen
     * opens.
     */
    private NotificationStatusRepository status;
    /**
     * logo is the server id of the seeded post; bobsLike is the id of the like given to it.
     */
    private long logo;
    private long bobsLike;

    @Before
    public void signInWithLikes() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn();
        // Bob likes two of my posts ("Hi Bob, hi Carol" in the seed, and the logo one); I like his welcome.
        logo = post(102, 1, "Logo colours are final", "2024-06-01T09:00:00Z");
        bobsLike = like(logo, 2, "2024-06-01T10:00:00Z");
        status = new NotificationStatusRepository(VelvitorApp.instance.dbHelper);
        status.fetchNotificationStatus(true);
        AppUtils.putString("current_space_key", "demo");
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    long post(long topicId, int accountId, String message, String createdAt) throws Exception {
        // Posts and likes both draw their ids from server.nextId.
        long id = server.nextId();
        // updatedAt is given the createdAt value, so the post counts as never edited.
        server.posts.put(id, new JSONObject().put("id", id).put("topicId", topicId).put("accountId", accountId)
            .put("message", message).put("createdAt", createdAt).put("updatedAt", createdAt));
        return id;
    }

    long like(long postId, int accountId, String createdAt) throws Exception {
        long id = server.nextId();
        // Every like gets an empty comment.
        server.likes.put(id, new JSONObject().put("id", id).put("postId", postId).put("accountId", accountId)
            .put("comment", "").put("createdAt", createdAt));
        return id;
    }

    /** The list of a tab once its load has ended. */
    static ListView tab(LikesActivityActivity activity, int kind, int rows) throws Exception {
        // findPageHolder returns null until the pager has built the page for the given kind, so
        // the wait checks for null before reading the row count.
        TestSupport.idleUntil(() -> activity.loadingKinds.isEmpty() && activity.findPageHolder(kind) != null
            && activity.findPageHolder(kind).list.getCount() == rows);
        ListView list = activity.findPageHolder(kind).list;
        // Repeats the count check so that a wrong count fails with both numbers shown.
        assertEquals(rows, list.getCount());
        return list;
    }

    @Test
    public void receivedListsMyLikedPostsAndOpeningItClearsTheLikesDot() throws Exception {
        // The dot's flag is set before the screen opens, from the fetch in setup.
        assertTrue(status.findSpaceNotificationStatus("demo").hasUnreadLike);
        try (ActivityController<LikesActivityActivity> c = Robolectric.buildActivity(LikesActivityActivity.class).setup()) {
            LikesActivityActivity activity = c.get();
            // Kind 0 is the received tab: the seeded post and the added one, both liked by account
            // 2.
            ListView list = tab(activity, 0, 2);
            String received = shown(list);
            assertTrue(received, received.contains("Logo colours are final") && received.contains("Hi Bob, hi Carol"));
            // Bob is the liker of both.
            assertEquals(2, CursorUtils.longForQuery(VelvitorApp.instance.dbHelper.getReadableDatabase(),
                "select count(*) from post_likes where account_id = 2 and post_id in (1003, ?)", new String[]{String.valueOf(logo)}));

            // Seen up to Bob's newest like: the server keeps it and the dot goes.
            assertEquals(bobsLike, ((Number) server.data.get("readLikeId/demo")).longValue());
            TextView item = activity.findViewById(R.id.likes_activity_item);
            // Index 2 of the relative compound drawables is the end drawable, where the dot is
            // drawn.
            TestSupport.idleUntil(() -> item.getCompoundDrawablesRelative()[2] == null);
            assertNull(item.getCompoundDrawablesRelative()[2]);
            assertFalse(status.findSpaceNotificationStatus("demo").hasUnreadLike);

            // A tap opens the post among its neighbours.
            list.performItemClick(null, 0, list.getItemIdAtPosition(0));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(AroundPostActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(logo, opened.getLongExtra("postId", -1));
        }
    }

    @Test
    public void likesWithdrawnOnTheServerLeaveTheReceivedTabOnTheNextVisit() throws Exception {
        try (ActivityController<LikesActivityActivity> c = Robolectric.buildActivity(LikesActivityActivity.class).setup()) {
            tab(c.get(), 0, 2);
        }
        // The server's likes are emptied between the two visits, while the local rows from the
        // first visit remain.
        server.likes.clear();
        try (ActivityController<LikesActivityActivity> c = Robolectric.buildActivity(LikesActivityActivity.class).setup()) {
            // Zero rows on the second visit: the local likes follow the server's empty answer.
            tab(c.get(), 0, 0);
        }
    }

    @Test
    public void theThreeTabsAskForTheirKindAndScrollingPagesOlderLikes() throws Exception {
        for (int i = 1; i <= 25; i++) {
            // Twenty-five posts in topic 101, each liked by account 3; %02d pads the day to two
            // digits so every date string stays valid.
            like(post(101, 1, "my note " + i, String.format("2024-07-%02dT09:00:00Z", i)), 3, String.format("2024-07-%02dT10:00:00Z", i));
        }
        like(1004, 3, "2024-08-01T10:00:00Z");
        try (ActivityController<LikesActivityActivity> c = Robolectric.buildActivity(LikesActivityActivity.class).setup()) {
            LikesActivityActivity activity = c.get();
            // With those two seeded likes there are 27 received likes in all, and the first page
            // shows 20 of them.
            ListView received = tab(activity, 0, 20);
            // Selecting the last loaded row brings the end of the list into view, which is
            // expected to load the next page, making 27.
            received.setSelection(19);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String all = shown(tab(activity, 0, 27));
            // The trailing space keeps "my note 10" to "my note 19" from matching, so the check
            // needs the oldest note itself.
            assertTrue(all, all.contains("my note 1 ") && all.contains("Hi Bob, hi Carol"));

            // Given: the post of Bob's I liked. Discover: Carol's like on Bob's release notes.
            activity.pager.setCurrentItem(1, false);
            assertTrue(shown(tab(activity, 1, 1)).contains("Welcome to the General topic!"));
            activity.pager.setCurrentItem(2, false);
            assertTrue(shown(tab(activity, 2, 1)).contains("release notes"));
        }
    }
}
