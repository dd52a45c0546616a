/*
 * Drives the topic screen's members menu item into the members screen and back, against a stub
 * server. It waits for the topic to load and captures the started-for-result request. It then
 * builds the members screen from that request, checks the online count in the title and the order
 * of the list, and filters by search. Tapping a member hands that screen's result back to the
 * topic by hand, and the test checks that the result put a mention into the message box.
 */
package velvitor.android.topic.obtator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;
import stubserver.TopicRoutes;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.topic.TopicActivity;

@RunWith(RobolectricTestRunner.class)
public class MembersActivityTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer();
        // Sign-in must precede the space pick, because the pick reads the spaces fetched for the
        // signed-in user.
        TestSupport.signIn();
        // The spaces the app fetches, the demo space chosen as the drawer does.
        TestSupport.pickSpace("demo");
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    /**
     * Reads column index 1 of the cursor row behind the adapter item, which holds the name the
     * assertions compare.
     */
    private static String name(ListView list, int position) {
        return ((Cursor) list.getAdapter().getItem(position)).getString(1);
    }

    @Test
    public void theMembersScreenCountsWhoIsOnlineAndATapMentionsTheMember() throws Exception {
        // Adds user id 2 to the stub server's online set, which makes the second online member
        // counted in the title.
        TopicRoutes.online(server).add(2);
        Intent open = new Intent(VelvitorApp.instance, TopicActivity.class).putExtra("topicId", 101L);
        try (ActivityController<TopicActivity> t = Robolectric.buildActivity(TopicActivity.class, open).setup()) {
            TopicActivity topic = t.get();
            // Waits for five loaded rows and a finished loader, so that the menu action runs
            // against a fully loaded topic.
            TestSupport.idleUntil(() -> topic.adapter.getCount() == 5 && !topic.topicLoader.loading);
            topic.toolbar.getMenu().performIdentifierAction(R.id.menu_topic_members, 0);
            ShadowActivity.IntentForResult request = shadowOf(topic).getNextStartedActivityForResult();
            // The topic screen's result handling must recognise request code 5 for the mention to
            // be applied later.
            assertEquals(5, request.requestCode);

            try (ActivityController<MembersActivity> c = Robolectric.buildActivity(MembersActivity.class, request.intent).setup()) {
                MembersActivity members = c.get();
                Toolbar toolbar = members.findViewById(R.id.toolbar);
                // The title is set after an asynchronous load, so the test waits for the "Members"
                // prefix before comparing the count.
                TestSupport.idleUntil(() -> toolbar.getTitle() != null && toolbar.getTitle().toString().startsWith("Members"));
                // Me and Bob online of the three people (the bot is left out), the online first.
                assertEquals("Members (2/3)", toolbar.getTitle().toString());
                ListView list = members.findViewById(android.R.id.list);
                assertEquals(3, list.getAdapter().getCount());
                assertEquals("alice bob carol", name(list, 0) + " " + name(list, 1) + " " + name(list, 2));

                SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
                // With submit false, the list filters as the query changes, without a search
                // submission.
                search.setQuery("car", false);
                TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
                assertEquals("carol", name(list, 0));
                list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));

                assertEquals(Activity.RESULT_OK, shadowOf(members).getResultCode());
                // Robolectric does not route results between activities, so the members screen's
                // result intent is delivered to the topic screen here.
                shadowOf(topic).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(members).getResultIntent());
            }
            // Checked after the members controller closes; the mention carries a trailing space so
            // typing can continue.
            assertEquals("@carol ", ((EditText) topic.findViewById(R.id.new_message_text)).getText().toString());
        }
    }
}
