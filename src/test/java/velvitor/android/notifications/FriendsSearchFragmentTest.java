/*
 * Robolectric tests of the friend search that the notifications item opens, run against a stub
 * server after signing in and picking the "demo" space. The test adds 150 accounts to the stub and
 * puts the first 120 into topic 102's members. It then clicks the notifications item in a direct
 * message screen and replays the started intent into NotificationsActivity. From there it drives
 * the search field of the FriendsSearchFragment through paging, a search, an empty result and two
 * Back presses. Counts are read from the fragment's view model state, not from the views.
 */
package velvitor.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chat.model.Account;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.dm.DirectMessageActivity;

@RunWith(RobolectricTestRunner.class)
public class FriendsSearchFragmentTest {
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

    /**
     * Reads the state's value directly, so the state must already hold a value; a null value would
     * throw instead of counting zero.
     */
    private static int shown(FriendsSearchFragment f) {
        return f.getViewModel().getState().getValue().getFriends().size();
    }

    /**
     * Counts only entries flagged isFriend, so a result of 50 accounts with 20 flagged gives 20,
     * whatever their order.
     */
    private static int friends(FriendsSearchFragment f) {
        int n = 0;
        for (Account account : f.getViewModel().getState().getValue().getFriends()) {
            n += account.isFriend ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theNotificationsItemOpensTheFriendSearchWhichPagesFriendsAndSaysWhenNoneMatch() throws Exception {
        // 150 more members; the first 120 share a topic with me, so they are my friends too.
        JSONArray members = server.spaces.get("demo").getJSONArray("members");
        for (int i = 0; i < 150; i++) {
            // Ids run from 1000 to 1149 and names from user000 to user149. The zero padding keeps
            // every name at seven characters, which fixes how many names a prefix search matches.
            int id = 1000 + i;
            server.accountsById.put(id, new JSONObject().put("id", id).put("name", String.format("user%03d", i))
                .put("fullName", "User " + i).put("imageUrl", server.apiBaseUrl() + "/images/account/" + id).put("isBot", false));
            members.put(id);
            // Only indexes 0 to 119 join topic 102; the last 30 stay members of the space alone.
            if (i < 120) {
                server.topics.get(102L).getJSONArray("members").put(id);
            }
        }
        Intent opened;
        try (ActivityController<DirectMessageActivity> c = Robolectric.buildActivity(DirectMessageActivity.class).setup()) {
            c.get().findViewById(R.id.notification_item).performClick();
            // The intent is captured, not run, and is then passed to the NotificationsActivity
            // built below, so its extras reach that screen.
            opened = shadowOf(c.get()).getNextStartedActivity();
        }
        assertEquals(NotificationsActivity.class.getName(), opened.getComponent().getClassName());

        try (ActivityController<NotificationsActivity> c = Robolectric.buildActivity(NotificationsActivity.class, opened).setup()) {
            NotificationsActivity activity = c.get();
            FriendsSearchFragment f = (FriendsSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.friends_search_container);
            EditText input = f.getBinding().getSearchInput().getEditText();
            // The field in use: my friends, a first page of 100.
            input.requestFocus();
            // The wait needs loading to be false as well as 100 entries, so the check does not run
            // while a request is still in flight.
            TestSupport.idleUntil(() -> shown(f) == 100 && !f.getViewModel().getState().getValue().getLoading());
            assertEquals(100, shown(f));
            assertTrue(f.popupWindow.isShowing());
            // The list scrolled to its end loads the next page, from the 101st friend on.
            RecyclerView list = f.popupWindow.getContentView().findViewById(R.id.friends_list);
            // The adapter is updated apart from the state, so it is awaited too before the list is
            // laid out.
            TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 100);
            // A fixed 480 by 800 measure and layout gives the popup's list bounds, which
            // scrollToPosition and fling need to move it at all.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            list.scrollToPosition(99);
            // A second layout applies the pending scroll to position 99, the last row of the first
            // page, before the fling asks for more.
            list.layout(0, 0, 480, 800);
            list.fling(0, 8000);
            // The wait ends only once the next page has appended 23 entries to the first 100.
            TestSupport.idleUntil(() -> shown(f) == 123);
            assertEquals(123, shown(f));

            // A search finds members; those who share a topic with me are marked friends.
            input.setText("user1");
            // "user1" is a prefix of user100 to user149 only, which gives 50 results; of those,
            // user100 to user119 have indexes below 120 and are in topic 102, which gives the 20
            // friends.
            TestSupport.idleUntil(() -> shown(f) == 50 && !f.getViewModel().getState().getValue().getLoading());
            assertEquals(50, shown(f));
            assertEquals(20, friends(f));

            input.setText("nobody");
            TestSupport.idleUntil(() -> shown(f) == 0 && !f.getViewModel().getState().getValue().getLoading());
            TextView empty = f.popupWindow.getContentView().findViewById(R.id.empty_view);
            assertEquals(View.VISIBLE, empty.getVisibility());
            // The empty view shows the no-match string formatted with the query itself.
            assertEquals(activity.getString(R.string.message_no_user_match_for, "nobody"), empty.getText().toString());

            // Back hides the suggestions first, then leaves.
            activity.getOnBackPressedDispatcher().onBackPressed();
            // The first Back only dismisses the popup, so the activity must not be finishing yet.
            TestSupport.idleUntil(() -> !f.popupWindow.isShowing());
            assertFalse(f.popupWindow.isShowing());
            assertFalse(activity.isFinishing());
            // With the popup gone, the next Back finishes the activity.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }
}
