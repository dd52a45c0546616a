/*
 * Runs the push path end to end under Robolectric. Each test builds a push payload with
 * StatusRoutes against the running test server and hands it to MyFirebaseMessagingService on a
 * worker thread. It then checks the notifications held by the shadow NotificationManager. Tapping
 * a notification sends its PendingIntent and drains the started activities, so the back stack can
 * be checked root first and the top screen built from its own intent. The @Before step signs in,
 * grants the notification permission and picks the demo space in the main drawer. The server's
 * posts, likes and devices maps are read afterwards to confirm what the launched screens did.
 */
package velvitor.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.view.GravityCompat;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import app.db.AccountStore;
import stubserver.MainRoutes;
import stubserver.StatusRoutes;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.login.LoginActivity;
import velvitor.android.main.MainActivity;
import velvitor.android.post.PostActivity;
import velvitor.android.topic.TopicActivity;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * Set again before each test; the helpers and assertions read its posts, likes and devices
     * collections.
     */
    private StubServer server;
    /**
     * The app's real NotificationManager; its shadow lists every notification currently posted.
     */
    private NotificationManager notifications;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn();
        // Granted up front, before any push is delivered, so every test starts with notifications
        // permitted.
        shadowOf(VelvitorApp.instance).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = (NotificationManager) VelvitorApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // The user has used the app: the demo space is picked in the main screen's drawer.
        MainRoutes.setPaid(server, "demo", Instant.now().plus(365, ChronoUnit.DAYS).toString());
        // Try-with-resources closes the controller, which tears the main screen down once the
        // space is picked. The empty while loop below then pops started intents until none remain,
        // so each later tap() sees only the screens its own intent starts.
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = c.get();
            main.drawerLayout.openDrawer(GravityCompat.START, false);
            // The space rows load asynchronously, so the loop waits until the list has at least
            // one row.
            TestSupport.idleUntil(() -> main.drawerContent.spaceList.getChildCount() > 0);
            for (int i = 0; i < main.drawerContent.spaceList.getChildCount(); i++) {
                View row = main.drawerContent.spaceList.getChildAt(i);
                // contentEquals compares the row's CharSequence text directly; every row titled
                // "Demo Space" is clicked.
                if ("Demo Space".contentEquals(((TextView) row.findViewById(R.id.space_name_text)).getText())) {
                    row.performClick();
                }
            }
            // Lets the click's work finish before the controller is closed.
            TestSupport.settle();
        }
        // Drains the screens the pushes started.
        while (shadowOf(VelvitorApp.instance).getNextStartedActivity() != null) {
        }
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    /** Delivers a push as the system does: to the created service, on a worker thread. */
    private static void deliver(Map<String, String> data) throws Exception {
        // Each delivery builds and creates a new service instance, so anything that persists
        // between pushes lives outside this object.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Thread thread = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        thread.start();
        // Waits at most ten seconds; if the thread is still running, the test goes on and the
        // assertions that follow decide.
        thread.join(10000);
        // Runs after the join so that work posted back to the main thread runs before
        // notifications are inspected.
        TestSupport.settle();
    }

    /**
     * Fails unless exactly one notification is showing. The DM test relies on this to prove that
     * two pushes from one conversation end as a single notification.
     */
    private Notification only() {
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing, so a
        // missing title fails the comparison with a readable value.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Taps a notification's intent; answers the class names of the stack it starts, root first. */
    private static List<String> tap(PendingIntent intent, Intent fillIn, List<Intent> started) throws Exception {
        // Request code 0; fillIn is null for a plain tap, or carries remote-input results for a
        // reply action.
        intent.send(VelvitorApp.instance, 0, fillIn);
        List<String> names = new ArrayList<>();
        // Popped intents come out newest first, so each one is inserted at index 0. For example, a
        // Main→Topic stack pops Topic, then Main, and gives [Main, Topic].
        for (Intent i; (i = shadowOf(VelvitorApp.instance).getNextStartedActivity()) != null; ) {
            // Short class names are relative to the package, such as ".topic.TopicActivity".
            names.add(0, i.getComponent().getShortClassName());
            // Kept in the same order as the names, so started.get(1) is the intent of the second
            // screen in the stack.
            started.add(0, i);
        }
        return names;
    }

    private boolean serverHasPost(String message) {
        // optString gives "" for a post without a message, so such posts never match a non-empty
        // text.
        return server.posts.values().stream().anyMatch(p -> p.optString("message").equals(message));
    }

    @Test
    public void aPostIsNotifiedAndTappingItOpensItsTopicWhereItIsRead() throws Exception {
        deliver(StatusRoutes.receivePost(server, 3, 101, "Lunch is ready"));

        Notification n = only();
        // The channel must also be registered; on API 26 and later a notification on an
        // unregistered channel is not shown.
        assertNotNull(notifications.getNotificationChannel(n.getChannelId()));
        assertEquals("favorite", n.getChannelId());
        assertEquals("General", text(n, Notification.EXTRA_TITLE));
        assertEquals("Carol Example: Lunch is ready", text(n, Notification.EXTRA_TEXT));

        List<Intent> started = new ArrayList<>();
        // Robolectric records the started stack but builds no activities, so the topic screen is
        // built from its own intent on the next line.
        assertEquals(List.of(".main.MainActivity", ".topic.TopicActivity"), tap(n.contentIntent, null, started));
        try (ActivityController<TopicActivity> c = Robolectric.buildActivity(TopicActivity.class, started.get(1)).setup()) {
            // Waits for two effects of opening the topic: the notification is cleared, and the
            // topic lists six posts, which are the five seed posts plus the pushed one.
            TestSupport.idleUntil(() -> shadowOf(notifications).getAllNotifications().isEmpty() && c.get().adapter.getCount() == 6);
            assertEquals(6, c.get().adapter.getCount());
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        }
    }

    @Test
    public void aMentionComesFirstThenADirectMessageElseTheTopicsChannel() throws Exception {
        // A mention in a direct message alerts as a mention and reads as the DM.
        deliver(StatusRoutes.receivePost(server, 2, 105, "@alice are you there?"));
        // The same conversation as the DMs below; the mention channel is chosen even though the
        // post is also a direct message.
        assertEquals("mention", only().getChannelId());
        assertEquals("DM from Bob Example", text(only(), Notification.EXTRA_TITLE));
        // Clears each stage's notification so that only() counts just the next stage.
        notifications.cancelAll();

        deliver(StatusRoutes.receivePost(server, 2, 105, "Lunch?"));
        deliver(StatusRoutes.receivePost(server, 2, 105, "Now?"));
        // Two more pushes in the same conversation still leave one notification.
        Notification dm = only();
        assertEquals("dm", dm.getChannelId());
        assertEquals("DM from Bob Example", text(dm, Notification.EXTRA_TITLE));
        // The lines are newest first. Index 2 is the earlier mention, kept in the conversation
        // even though its notification was cancelled; lines[1] is "Lunch?".
        CharSequence[] lines = dm.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("Now?", lines[0].toString());
        assertEquals("@alice are you there?", lines[2].toString());
        notifications.cancelAll();

        // commit() writes synchronously, so the setting is in place before the next push is
        // handled.
        PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance).edit().putBoolean("notification_every_post", false).commit();
        deliver(StatusRoutes.receivePost(server, 3, 102, "New logo"));
        Notification topics = only();
        assertEquals("favorite", topics.getChannelId());
        assertEquals("Design", text(topics, Notification.EXTRA_TITLE));
        // Checked as a bit mask, because flags packs several flags into one int.
        assertTrue((topics.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    }

    @Test
    public void aRepeatedPushOrOneWhileSignedOutRaisesNothing() throws Exception {
        Map<String, String> push = StatusRoutes.receivePost(server, 2, 101, "@alice please look");
        // The same payload is delivered twice. The second delivery raises nothing, even though the
        // first notification was cancelled in between.
        deliver(push);
        only();
        notifications.cancelAll();
        deliver(push);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        Intent logout = new Intent(VelvitorApp.instance, LoginActivity.class).putExtra("logout", true);
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, logout).setup()) {
            // Sign-out is complete once the server has no registered devices and no account is
            // stored locally.
            TestSupport.idleUntil(() -> server.devices.isEmpty() && AccountStore.getMyAccountId() == -1);
        }
        deliver(StatusRoutes.receivePost(server, 2, 101, "@alice still there?"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aMentionOpensMainTopicAndPostAndItsLikeActionLikesThePost() throws Exception {
        Map<String, String> push = StatusRoutes.receivePost(server, 2, 101, "@alice please look");
        deliver(push);
        Notification n = only();
        List<Intent> started = new ArrayList<>();
        // A plain tap opens a three-deep stack, and the post screen is told that it came from a
        // mention.
        assertEquals(List.of(".main.MainActivity", ".topic.TopicActivity", ".post.PostActivity"), tap(n.contentIntent, null, started));
        assertTrue(started.get(2).getBooleanExtra("withMention", false));
        // The third action only brings up the main screen.
        assertEquals(List.of(".main.MainActivity"), tap(n.actions[2].actionIntent, null, new ArrayList<>()));

        started.clear();
        // The second action opens the same stack; building the post screen from its intent is what
        // sends the like.
        assertEquals(List.of(".main.MainActivity", ".topic.TopicActivity", ".post.PostActivity"), tap(n.actions[1].actionIntent, null, started));
        // Push data values are strings, so the post id is parsed from decimal text.
        long postId = Long.parseLong(push.get("postId"));
        try (ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class, started.get(2)).setup()) {
            TestSupport.idleUntil(() -> server.likes.values().stream().anyMatch(l -> l.optLong("postId") == postId));
        }
        // accountId 1 is the signed-in account, matching the checks in the other tests.
        assertTrue(server.likes.values().stream().anyMatch(l -> l.optLong("postId") == postId && l.optInt("accountId") == 1));
    }

    @Test
    public void aVoiceReplyToAMentionIsPostedToItsTopic() throws Exception {
        Map<String, String> push = StatusRoutes.receivePost(server, 2, 101, "@alice please look");
        deliver(push);
        // The reply action is read through WearableExtender, the form a wearable sees, at index 1.
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(only()).getActions().get(1);
        Intent fillIn = new Intent();
        Bundle said = new Bundle();
        said.putCharSequence("extra_voice_reply", "On my way");
        // addResultsToIntent puts the spoken text into fillIn under the remote input's key, and
        // send() merges it into the action's intent.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, said);

        List<Intent> started = new ArrayList<>();
        // A reply stops at the topic screen; no post screen is opened.
        assertEquals(List.of(".main.MainActivity", ".topic.TopicActivity"), tap(reply.actionIntent, fillIn, started));
        try (ActivityController<TopicActivity> c = Robolectric.buildActivity(TopicActivity.class, started.get(1)).setup()) {
            TestSupport.idleUntil(() -> serverHasPost("On my way"));
        }
        JSONObject sent = server.posts.values().stream().filter(p -> p.optString("message").equals("On my way")).findFirst().get();
        assertEquals(101, sent.getLong("topicId"));
        // The reply lands in the mention's topic, refers to the mentioned post, and comes from the
        // signed-in account.
        assertEquals(Long.parseLong(push.get("postId")), sent.getLong("replyTo"));
        assertEquals(1, sent.getInt("accountId"));
    }

    @Test
    public void anOpenTopicShowsAPushedPost() throws Exception {
        Intent open = new Intent(VelvitorApp.instance, TopicActivity.class).putExtra("topicId", 101L);
        try (ActivityController<TopicActivity> c = Robolectric.buildActivity(TopicActivity.class, open).setup()) {
            TopicActivity topic = c.get();
            // Waits until the first load has finished, so that the pushed post is not simply
            // picked up by that load.
            TestSupport.idleUntil(() -> topic.adapter.getCount() == 5 && !topic.topicLoader.loading);
            deliver(StatusRoutes.receivePost(server, 3, 101, "Fresh news"));
            // The open screen grows from five to six posts without being reopened.
            TestSupport.idleUntil(() -> topic.adapter.getCount() == 6);
            assertEquals(6, topic.adapter.getCount());
        }
    }

    @Test
    public void aMentionInAnotherSpaceMarksTheMainScreensDrawer() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = c.get();
            // Settles the start-up work first, so the dot's GONE state is the final one before the
            // push.
            TestSupport.settle();
            assertEquals(View.GONE, main.drawerDot.getVisibility());
            // Topic 201 is outside the demo space picked in setUp.
            deliver(StatusRoutes.receivePost(server, 2, 201, "@alice welcome aboard"));
            assertEquals(View.VISIBLE, main.drawerDot.getVisibility());
        }
    }

    @Test
    public void aNewTokenIsRegisteredWhileSignedInAndForgottenWhenSignedOut() throws Exception {
        // The main screen registered this device's token at start.
        TestSupport.idleUntil(() -> server.devices.contains(FirebaseMessaging.getInstance().getToken().getResult()));
        assertTrue(server.devices.contains(FirebaseMessaging.getInstance().getToken().getResult()));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Called directly, and checked with no idling, so registration has already reached the
        // server when onNewToken returns.
        service.onNewToken("rotated-token");
        assertTrue(server.devices.contains("rotated-token"));

        Intent logout = new Intent(VelvitorApp.instance, LoginActivity.class).putExtra("logout", true);
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, logout).setup()) {
            TestSupport.idleUntil(() -> !server.devices.contains(FirebaseMessaging.getInstance().getToken().getResult())
                && AccountStore.getMyAccountId() == -1);
        }
        // The same token offered after sign-out is not sent to the server.
        service.onNewToken("rotated-token");
        assertFalse(server.devices.contains("rotated-token"));
    }
}
