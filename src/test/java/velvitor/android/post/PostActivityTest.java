/*
 * Robolectric tests of the post screen against the stub server, each run signed in to the "demo"
 * space. Helpers open PostActivity for a topic and post id, wait until its scroll view becomes
 * visible, flatten a view tree's texts, find the first view of a type, and look up the like of
 * account 1 in the stub's likes. The tests cover opening a post from its topic timeline, likes and
 * likers, a kept reply draft, a like passed in the intent, a push about a new post, editing and
 * deleting, sharing and a refused edit, profile dialogs, tweet cards from stored links, and error
 * reports with no activity or dialog. Most steps click a control and then poll
 * TestSupport.idleUntil until the server data, the views or the local database change.
 */
package velvitor.android.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;
import app.db.AccountDao;
import app.db.PostRepository;
import app.main.AppUtils;
import app.post.render.MentionSpan;
import app.twitter.TwitterEmbeds;
import app.widget.TwitterCardView;
import com.google.firebase.messaging.RemoteMessage;
import stubserver.StatusRoutes;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.common.VelvitorApiException;
import velvitor.android.service.MyFirebaseMessagingService;
import velvitor.android.topic.TopicActivity;
import velvitor.android.view.AccountDialogLayout;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {
    /**
     * Kept so tests can read and change the stub's posts, likes and data maps directly.
     */
    private StubServer server;

    @Before
    public void signInToTheDemoSpace() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn();
        TestSupport.pickSpace("demo");
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    /**
     * visible() also attaches the activity's window, which the later clicks and touches on its
     * views expect.
     */
    static ActivityController<PostActivity> open(long topicId, long postId) {
        Intent intent = new Intent(VelvitorApp.instance, PostActivity.class).putExtra("topicId", topicId).putExtra("postId", postId);
        return Robolectric.buildActivity(PostActivity.class, intent).setup().visible();
    }

    /** The texts a view shows, in order, separated by '|'. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        TestSupport.texts(view, out, '|');
        return out.toString();
    }

    /** The post screen of a post, once it shows the post. */
    private static ActivityController<PostActivity> shown(long topicId, long postId) throws InterruptedException {
        ActivityController<PostActivity> c = open(topicId, postId);
        // The screen makes its scroll view visible once the post has loaded, so callers can read
        // the loaded views right away.
        TestSupport.idleUntil(() -> c.get().scrollView.getVisibility() == View.VISIBLE);
        return c;
    }

    /** The first view of the type under view, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition guards the cast, so a leaf view ends the loop
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Scans every like in the stub and returns the first one by account 1 on the post. The tests
     * treat account 1 as the signed-in account, so null means the post has no like of mine.
     */
    private JSONObject myLike(long postId) throws Exception {
        for (JSONObject like : server.likes.values()) {
            if (like.getLong("postId") == postId && like.getInt("accountId") == 1) {
                return like;
            }
        }
        return null;
    }

    @Test
    public void aPostTappedInItsTopicShowsItsThreadLikesAndLinksAndALikeAddsMeToItsLikers() throws Exception {
        Intent post;
        try (ActivityController<TopicActivity> t = Robolectric.buildActivity(TopicActivity.class,
                new Intent(VelvitorApp.instance, TopicActivity.class).putExtra("topicId", 101L)).setup()) {
            ListView timeline = t.get().listView;
            // An array holds the row so the lambda can write to it. It stays -1 until a row with
            // id 1004 appears, and then holds the last index with that id.
            int[] row = {-1};
            TestSupport.idleUntil(() -> {
                for (int i = 0; i < timeline.getAdapter().getCount(); i++) {
                    row[0] = timeline.getAdapter().getItemId(i) == 1004 ? i : row[0];
                }
                return row[0] >= 0;
            });
            // performItemClick needs the row's view, so it is built from the adapter for that
            // position, with 1004 as the item id.
            timeline.performItemClick(timeline.getAdapter().getView(row[0], null, timeline), row[0], 1004);
            // The topic screen starts the post screen for a result, so the intent is read from the
            // started-for-result record and replayed below.
            post = shadowOf(t.get()).getNextStartedActivityForResult().intent;
        }
        try (ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class, post).setup().visible()) {
            PostActivity activity = c.get();
            // Both conditions are awaited: the post is shown, and the older part of the thread
            // holds its two entries.
            TestSupport.idleUntil(() -> activity.scrollView.getVisibility() == View.VISIBLE && activity.olderLayout.getChildCount() == 2);
            assertEquals("Bob Example", activity.accountFullNameText.getText().toString());
            assertTrue(texts(activity.messagesLayout), texts(activity.messagesLayout).contains("can you check the release notes?"));
            String thread = texts(activity.olderLayout);
            // The first message of the thread has to come before the second in the older layout's
            // texts, which fixes their display order.
            assertTrue(thread, thread.indexOf("Welcome to the General topic!") < thread.indexOf("Hi Bob, hi Carol"));
            // The link preview's texts come first, followed by the tweet card's fields, all in one
            // string.
            assertEquals("Release notes|What changed in 2.0|example.com|Example Team|@example_team|Release 2.0 is out|May 2, 2024|",
                texts(activity.linksLayout));
            // Before my like, the post has one like and one liker view.
            assertEquals("1", activity.likeState.countView.getText().toString());
            assertEquals(1, activity.likesLayout.getChildCount());
            // Opening the post read its mention of me, on the server too.
            TestSupport.idleUntil(() -> ((Map<?, ?>) server.data.getOrDefault("readMentions", Map.of())).containsKey(1004L));
            assertTrue(((Map<?, ?>) server.data.get("readMentions")).containsKey(1004L));

            activity.likeButton.performClick();
            // The like button is disabled while its request runs, so being enabled again means the
            // request has finished.
            TestSupport.idleUntil(() -> activity.likeButton.isEnabled());
            assertNotNull(myLike(1004));
            assertEquals("2", activity.likeState.countView.getText().toString());
            assertEquals(2, activity.likesLayout.getChildCount());

            // Tapping the likers row starts LikesActivity for a result, whose intent is replayed
            // below.
            activity.likesLayout.performClick();
            Intent likers = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(LikesActivity.class.getName(), likers.getComponent().getClassName());
            try (ActivityController<LikesActivity> l = Robolectric.buildActivity(LikesActivity.class, likers).setup().visible()) {
                ListView list = l.get().findViewById(android.R.id.list);
                // The result code turning to RESULT_OK is used as the sign that the likers have
                // loaded.
                TestSupport.idleUntil(() -> shadowOf(l.get()).getResultCode() == Activity.RESULT_OK);
                // populateItems makes the shadow list build its child views; without it the child
                // count checked next would not reflect the adapter.
                shadowOf(list).populateItems();
                assertEquals(2, list.getChildCount());
                assertTrue(texts(list), texts(list).contains("Alice Example") && texts(list).contains("Carol Example"));
            }

            // A second click on the same button removes my like, bringing the count back to 1.
            activity.likeButton.performClick();
            TestSupport.idleUntil(() -> activity.likeButton.isEnabled());
            assertNull(myLike(1004));
            assertEquals("1", activity.likeState.countView.getText().toString());
        }
    }

    @Test
    public void aReplyDraftStaysWithThePostWhenTheScreenCloses() throws Exception {
        // Closing the controller ends the first screen. The second screen then finds the text
        // again, so the draft is kept apart from the activity instance.
        try (ActivityController<PostActivity> c = shown(101, 1004)) {
            c.get().newPostLayout.messageText.setText("Looking at it now");
        }
        try (ActivityController<PostActivity> c = shown(101, 1004)) {
            assertEquals("Looking at it now", c.get().newPostLayout.messageText.getText().toString());
        }
    }

    @Test
    public void theLikeOfANotificationIsSentBeforeTheLoadAndAnEarlierLikeIsNoError() throws Exception {
        try (ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class,
                new Intent(VelvitorApp.instance, PostActivity.class).putExtra("topicId", 101L).putExtra("postId", 1002L).putExtra("like", true)).setup()) {
            TestSupport.idleUntil(() -> c.get().scrollView.getVisibility() == View.VISIBLE);
            assertNotNull(myLike(1002));
            assertEquals("1", c.get().likeState.countView.getText().toString());
        }
        // Post 1001 I liked before: the server refuses a second like and the post still shows.
        try (ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class,
                new Intent(VelvitorApp.instance, PostActivity.class).putExtra("topicId", 101L).putExtra("postId", 1001L).putExtra("like", true)).setup()) {
            TestSupport.idleUntil(() -> c.get().scrollView.getVisibility() == View.VISIBLE);
            // The count stays at 1 because the server refused the second like, yet the post still
            // reaches the visible state.
            assertEquals("1", c.get().likeState.countView.getText().toString());
        }
    }

    @Test
    public void aNewPostOfTheTopicShowsTheNewMessagesBarAndTheUpButtonLeadsToTheTopic() throws Exception {
        try (ActivityController<PostActivity> c = shown(101, 1004)) {
            PostActivity activity = c.get();
            Map<String, String> push = StatusRoutes.receivePost(server, 3, 101, "Lunch is ready");
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            // The service runs on its own thread and is joined with a 10 second cap, so a stuck
            // delivery cannot hang the test. The screen's reaction is then awaited on the main
            // looper.
            Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(push)));
            delivery.start();
            delivery.join(10000);
            TestSupport.idleUntil(() -> !activity.newMessageIds.isEmpty());
            // The bar's text is the new-message string formatted with a count of 1.
            assertEquals(activity.getString(R.string.new_message_notification, 1),
                ((TextView) activity.findViewById(R.id.notification_button)).getText().toString());

            // The first ImageButton found in the toolbar is taken to be the Up button.
            find(activity.toolbar, ImageButton.class).performClick();
            Intent topic = shadowOf(activity).getNextStartedActivity();
            assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
            // Up starts TopicActivity for topic 101 through the topicId extra; -1 would mean the
            // extra was missing.
            assertEquals(101, topic.getLongExtra("topicId", -1));
        }
    }

    @Test
    public void iEditMyPostAndSeeTheNewTextAfterReopeningThenDeleteItAndItLeavesTheTopic() throws Exception {
        try (ActivityController<PostActivity> c = shown(101, 1003)) {
            PostActivity activity = c.get();
            activity.moreActionButton.performClick();
            // Position 2 of this post's action menu opens the edit dialog, and position 3 further
            // down asks to delete.
            activity.moreActionButton.actionMenu.performItemClick(2);
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            // The edit dialog's first EditText is the message field, found in its decor view.
            find(edit.getWindow().getDecorView(), EditText.class).setText("Hi Bob, hi Carol, and welcome");
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // optString gives an empty string when the message is missing, so polling cannot throw
            // before the edit arrives.
            TestSupport.idleUntil(() -> server.posts.get(1003L).optString("message").endsWith("welcome"));
            assertEquals("Hi Bob, hi Carol, and welcome", server.posts.get(1003L).getString("message"));
        }
        try (ActivityController<PostActivity> c = shown(101, 1003)) {
            PostActivity activity = c.get();
            // After reopening, only the new text is shown, which means the stored copy was updated
            // as well.
            assertEquals("Hi Bob, hi Carol, and welcome|", texts(activity.messagesLayout));
            assertEquals("# Greetings", activity.talkLabel.getText().toString());
            activity.talkLabel.performClick();
            // The talk label starts a screen whose talkId extra is 3001.
            assertEquals(3001, shadowOf(activity).getNextStartedActivity().getLongExtra("talkId", -1));

            activity.moreActionButton.performClick();
            activity.moreActionButton.actionMenu.performItemClick(3);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The delete is confirmed by the dialog's positive button, and the screen then
            // finishes with RESULT_OK for its caller.
            TestSupport.idleUntil(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
        // After the delete the post has to be gone from the stub, from the repository and from the
        // stored timeline of topic 101.
        assertFalse(server.posts.containsKey(1003L));
        assertNull(PostRepository.getPost(1003));
        // Column 0 of the timeline cursor is compared as the post id, and the try block closes the
        // cursor.
        try (Cursor timeline = PostRepository.queryTimeline(101)) {
            while (timeline.moveToNext()) {
                assertNotEquals(1003, timeline.getLong(0));
            }
        }
    }

    @Test
    public void anotherMembersPostOffersOnlySharingAndTheServerRefusesItsEdit() throws Exception {
        try (ActivityController<PostActivity> c = shown(101, 1004)) {
            PostActivity activity = c.get();
            // For another member's post, the action button is described as sharing.
            assertEquals(activity.getString(R.string.menu_share), activity.moreActionButton.getContentDescription());
            activity.moreActionButton.performClick();
            // The menu holds two entries here, against the longer menu seen on my own post.
            assertEquals(2, activity.moreActionButton.actionMenu.getListView().getAdapter().getCount());
            activity.moreActionButton.actionMenu.performItemClick(1);
            // Sharing goes through a chooser, so the sharing intent itself sits in EXTRA_INTENT.
            Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(VelvitorApi.postUrl(101, 1004), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

            Exception[] failure = {null};
            // The callback only records the error, so the test can wait on it and check its code.
            WeakAsyncTask.Callback<Void, Void> callback = new WeakAsyncTask.Callback<Void, Void>(activity, false) {
                @Override
                public void onError(WeakAsyncTask task, Exception e) {
                    failure[0] = e;
                }
            };
            // The update task is run directly on the thread pool, outside the menu, to check that
            // the server refuses the edit.
            new MoreActionButton.UpdatePostTask(101, 1004, "Not mine to change", callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            TestSupport.idleUntil(() -> failure[0] != null);
            // The refusal arrives as a VelvitorApiException with code 403, and the stored message
            // keeps its old start.
            assertEquals(403, ((VelvitorApiException) failure[0]).code);
            assertTrue(server.posts.get(1004L).getString("message").startsWith("@alice can you check"));
        }
    }

    @Test
    public void theAvatarOpensTheFetchedProfileWhoseButtonsMentionAndStartADirectMessage() throws Exception {
        try (ActivityController<PostActivity> c = shown(101, 1004)) {
            PostActivity activity = c.get();
            // The avatar tap opens the profile dialog. The e-mail field is filled only when the
            // fetched profile arrives, so the test waits for it.
            activity.accountLayout.imageView.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView email = dialog.findViewById(R.id.email_text);
            // The e-mail address comes only with the profile from the server.
            TestSupport.idleUntil(() -> "bob@example.com".contentEquals(email.getText()));
            assertEquals("@bob", ((TextView) dialog.findViewById(R.id.name_text)).getText().toString());
            assertEquals("Bob Example", ((TextView) dialog.findViewById(R.id.full_name_text)).getText().toString());
            dialog.findViewById(R.id.mention_button).performClick();
            // The mention button closes the dialog and adds the handle to the reply draft.
            assertFalse(dialog.isShowing());
            assertTrue(activity.newPostLayout.messageText.getText().toString().contains("@bob"));

            activity.accountLayout.imageView.performClick();
            AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
            // The DM button becomes visible only after the profile has been fetched, so the test
            // waits for it before clicking.
            TestSupport.idleUntil(() -> again.findViewById(R.id.dm_button).getVisibility() == View.VISIBLE);
            again.findViewById(R.id.dm_button).performClick();
            Intent dm = shadowOf(activity).getNextStartedActivity();
            assertEquals(TopicActivity.class.getName(), dm.getComponent().getClassName());
            // A direct message opens TopicActivity with the account's name in the accountName
            // extra.
            assertEquals("bob", dm.getStringExtra("accountName"));

            // A tap on the mention of me in the message opens my own profile, without a DM button.
            TextView message = (TextView) activity.messagesLayout.getChildAt(0);
            Spanned text = (Spanned) message.getText();
            // One past the span's start puts the touch on a character inside the mention, not on
            // its first edge.
            int at = text.getSpanStart(text.getSpans(0, text.length(), MentionSpan.class)[0]) + 1;
            // Layout coordinates are shifted by the text view's padding, and y is one pixel below
            // the first line's top, so the mention must be on the first line.
            float x = message.getLayout().getPrimaryHorizontal(at) + message.getTotalPaddingLeft();
            float y = message.getLayout().getLineTop(0) + message.getTotalPaddingTop() + 1;
            // A down and an up at the same point form the tap that the mention's span reacts to.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                message.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
            }
            AlertDialog mine = (AlertDialog) ShadowDialog.getLatestDialog();
            TestSupport.idleUntil(() -> "alice@example.com".contentEquals(((TextView) mine.findViewById(R.id.email_text)).getText()));
            assertEquals("@alice", ((TextView) mine.findViewById(R.id.name_text)).getText().toString());
            // For my own profile, the DM button is GONE.
            assertEquals(View.GONE, mine.findViewById(R.id.dm_button).getVisibility());
        }
    }

    @Test
    public void aProfileTheSpaceDoesNotKnowClosesTheDialogAfterShowingTheStoredAccount() throws Exception {
        try (ActivityController<PostActivity> c = shown(101, 1004)) {
            // Carol (stored as a liker) is no member of the second team; her one status is in the demo space.
            VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL(
                "insert into account_user_status(account_id, space_key, emoji, message) values (3, 'demo', ':coffee:', 'Away')");
            // The name source reads accounts through a DAO bound to "team2", a space where this
            // name is not a member.
            AccountDialogLayout.show(c.get(), new AccountDialogLayout.AccountNameSource(new AccountDao(VelvitorApp.instance.dbHelper, "team2"), "carol"), null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog is shown first and then closed once the lookup fails; the name field
            // still holds the stored account's name.
            TestSupport.idleUntil(() -> !dialog.isShowing());
            assertFalse(dialog.isShowing());
            assertEquals("@carol", ((TextView) dialog.findViewById(R.id.name_text)).getText().toString());
        }
    }

    @Test
    public void aTweetStoredWithAnEmptyEmbedIsStillCardedFromItsHtml() throws Exception {
        // Fetching the thread stores the post's links, including the tweet's HTML.
        PostRepository.fetchPostThread(101, 1004);
        // Every link row with tweet HTML gets an empty embed string, so the card must come from
        // the HTML alone.
        VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("update links set embed = ? where twitter_html is not null", new Object[]{""});
        LinearLayout cards = new LinearLayout(VelvitorApp.instance);
        // Rendering into a bare LinearLayout yields exactly one card with the tweet's fields.
        TwitterEmbeds.renderEmbeds(1004, cards);
        assertEquals(1, cards.getChildCount());
        assertEquals("Example Team|@example_team|Release 2.0 is out|May 2, 2024|", texts(cards));
    }

    @Test
    public void aPostScreenWithoutIdsClosesOnBack() {
        // With no topicId or postId extras, Back still finishes the screen.
        try (ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class).setup()) {
            c.get().onBackPressed();
            assertTrue(c.get().isFinishing());
        }
    }

    @Test
    public void aStoredLinkWithoutItsPreviewIsLeftOutOfTheCards() throws Exception {
        PostRepository.fetchPostThread(101, 1004);
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        // The added link has no preview data and is attached to post 1004 as number 9.
        db.execSQL("insert into links(url) values ('https://z.example/')");
        db.execSQL("insert into post_links(post_id, no, url) values (1004, 9, 'https://z.example/')");
        try (ActivityController<PostActivity> c = shown(101, 1004)) {
            // The post's tweet is still carded.
            assertNotNull(find(c.get().scrollView, TwitterCardView.class));
        }
    }

    @Test
    public void refusalsReportedWithoutAnActivityOrADialogShowNothingAndDoNotCrash() throws Exception {
        // The three refusals are all 403 responses of different kinds.
        Exception[] refusals = {new VelvitorApiException.IPAccessDeniedException(403, "ip_access_denied", "", "192.0.2.1"),
            new VelvitorApiException.DeactivatedAccountException(403, "account_deactivated", "", "demo", "ADMIN"),
            new VelvitorApiException.SpaceDisabledException(403, "space_disabled", "", "demo", "Demo")};
        try (ActivityController<PostActivity> c = shown(101, 1004)) {
            // The main screen's list and spaces tasks report with no activity, the topic actions without a dialog.
            AppUtils.showError(new VelvitorApiException.ServiceEndedException(410, null, ""), null, true);
            for (Exception refusal : refusals) {
                AppUtils.showError(refusal, null, false);
                // Each refusal is reported once with no activity, and once with an activity and
                // true as the last argument; none of these calls shows a dialog.
                AppUtils.showError(refusal, c.get(), true);
            }
            assertNull(ShadowDialog.getLatestDialog());
            // The same refusal with an activity and false shows a dialog.
            AppUtils.showError(refusals[0], c.get(), false);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // An admin's deactivated-account notice opens the members page of the accounts site.
            AppUtils.showError(refusals[1], c.get(), false);
            // Earlier starts are cleared so the next one read comes from the dialog's button.
            shadowOf(c.get()).clearNextStartedActivities();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the button posted.
            shadowOf(Looper.getMainLooper()).idle();
            // For the admin's notice, the button opens the space's members page under the account
            // base URL.
            assertEquals(AppUtils.getAccountBaseUrl() + "/spaces/demo/members", shadowOf(c.get()).getNextStartedActivity().getDataString());
        }
    }
}
