/*
 * Tests AroundPostActivity as a search hit opens it. The activity must show the hit among ten
 * posts on each side, like and unlike it, page in both directions, keep paging after a failed
 * load, and open the whole topic from its menu. setUp adds twenty-five posts to topic 101, with
 * creation times one day apart so that list order follows the note number. The helpers turn list
 * contents and expected ids into space-separated strings that are compared whole.
 */
package velvitor.android.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.search.SearchActivity;

@RunWith(RobolectricTestRunner.class)
public class AroundPostActivityTest {
    private StubServer server;
    /**
     * Index i holds the server id of note i, for i from 1 to 25.
     */
    private final long[] notes = new long[26];

    @Before
    public void signInWithALongTopic() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn();
        TestSupport.pickSpace("demo");
        // General holds its 5 seed posts, then notes 1 to 25.
        for (int i = 1; i <= 25; i++) {
            notes[i] = server.nextId();
            // The day of the month is i, so later notes are newer.
            String at = String.format("2024-07-%02dT09:00:00Z", i);
            server.posts.put(notes[i], new JSONObject().put("id", notes[i]).put("topicId", 101).put("accountId", 2)
                .put("message", "note " + i).put("createdAt", at).put("updatedAt", at));
        }
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    /** The post ids the list shows, in order. */
    private static String ids(ListView list) {
        // Uses the adapter's item ids in list order, so the result can be compared with range()
        // and notes() output.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            out.append(list.getItemIdAtPosition(i)).append(' ');
        }
        return out.toString().trim();
    }

    private String range(long... ids) {
        StringBuilder out = new StringBuilder();
        for (long id : ids) {
            out.append(id).append(' ');
        }
        return out.toString().trim();
    }

    private String notes(int from, int to) {
        // Inclusive at both ends: notes(3, 23) yields 21 ids.
        long[] ids = new long[to - from + 1];
        for (int i = from; i <= to; i++) {
            ids[i - from] = notes[i];
        }
        return range(ids);
    }

    private static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        // Advances the main looper by one second, so the scroll can start a page load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tapLike(ListView list, int position) {
        // Clicks the like button on a row freshly built by the adapter, not on the row currently
        // on screen.
        list.getAdapter().getView(position, null, list).findViewById(R.id.like_button).performClick();
    }

    private boolean likedByMe(long postId) {
        // Reads the likes under the server's monitor, the same lock the topic edits below take.
        synchronized (server) {
            return server.likes.values().stream().anyMatch(l -> l.optLong("postId") == postId && l.optInt("accountId") == 1);
        }
    }

    @Test
    public void aSearchHitOpensAmongItsNeighboursAndScrollingPagesBothWays() throws Exception {
        Intent opened;
        try (ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class,
                new Intent(VelvitorApp.instance, SearchActivity.class).putExtra("query", "note 13")).setup()) {
            SearchActivity search = c.get();
            search.searchView.setQuery("note 13", true);
            TestSupport.idleUntil(() -> !search.loading && search.resultListView.getCount() == 1);
            // The click passes the hit's post id as the item id.
            search.resultListView.performItemClick(null, 0, notes[13]);
            opened = shadowOf(search).getNextStartedActivity();
        }
        try (ActivityController<AroundPostActivity> c = Robolectric.buildActivity(AroundPostActivity.class, opened).setup()) {
            AroundPostActivity activity = c.get();
            assertEquals("General", activity.getTitle().toString());
            // Ten posts on each side, older ones and newer ones left to page in.
            TestSupport.idleUntil(() -> !activity.loading && activity.messageList.getCount() == 21);
            // The hit, note 13, plus ten on each side gives notes 3 to 23, and the hit sits at
            // position 10.
            assertEquals(notes(3, 23), ids(activity.messageList));
            assertTrue(activity.hasNext && activity.hasPrev);

            // The like button of the hit likes it; a second tap takes the like back.
            tapLike(activity.messageList, 10);
            TestSupport.idleUntil(() -> likedByMe(notes[13]));
            assertTrue(likedByMe(notes[13]));
            tapLike(activity.messageList, 10);
            TestSupport.idleUntil(() -> !likedByMe(notes[13]));
            assertFalse(likedByMe(notes[13]));

            scrollTo(activity.messageList, 20);
            // The last two notes arrive, making 23 rows.
            TestSupport.idleUntil(() -> !activity.loading && activity.messageList.getCount() == 23);
            assertEquals(notes(3, 25), ids(activity.messageList));
            assertFalse(activity.hasPrev);

            // A page that fails to load (the topic gone for a moment) leaves paging working.
            JSONObject general;
            synchronized (server) {
                // Removing the topic makes the next page request fail.
                general = server.topics.remove(101L);
            }
            scrollTo(activity.messageList, 0);
            TestSupport.idleUntil(() -> !activity.loading);
            // After the failed load, the top spinner is hidden and no rows were added.
            assertEquals(View.INVISIBLE, activity.topProgress.getVisibility());
            assertEquals(23, activity.messageList.getCount());
            synchronized (server) {
                server.topics.put(101L, general);
            }
            // Scrolling away and back starts a fresh load at the top.
            scrollTo(activity.messageList, 10);
            scrollTo(activity.messageList, 0);
            TestSupport.idleUntil(() -> !activity.loading && activity.messageList.getCount() == 30);
            // All 30 posts are now shown: the five seed posts, ids 1001 to 1005, followed by the
            // 25 notes.
            assertEquals(range(1001, 1002, 1003, 1004, 1005) + " " + notes(1, 25), ids(activity.messageList));
            assertFalse(activity.hasNext);

            // The menu opens the topic.
            shadowOf(activity).clickMenuItem(R.id.topic);
            Intent topic = shadowOf(activity).getNextStartedActivity();
            assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
            assertEquals(101, topic.getLongExtra("topicId", -1));
        }
    }
}
