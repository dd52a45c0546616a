/*
 * Robolectric tests that drive the share-receiving screen with the intent another app sends,
 * against a stub server that is started before and stopped after each test. Each test builds its
 * intent through share(), which writes real PNG files to the app cache and first checks that the
 * manifest routes the intent to this screen. The tests then wait with TestSupport.idleUntil for
 * the screen's loads before they click or assert. They cover a signed-in share that lands in a
 * topic's composer, narrowing topics by space and by search, the cap of five attachments, and the
 * detour through sign-in when signed out.
 */
package velvitor.android.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.db.NotificationStatusRepository;
import app.db.TopicStore;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.login.LoginActivity;
import velvitor.android.newpost.NewPostLayout;
import velvitor.android.topic.TopicActivity;

@RunWith(RobolectricTestRunner.class)
public class ReceiveSharingActivityTest {
    /**
     * Runs before each test, so every test starts with a fresh stub server to load spaces and
     * topics from.
     */
    @Before
    public void pointAppAtStubServer() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    /** Signed in, with the spaces the main screen fetched (NotificationStatusRepository, as it runs it), none picked yet. */
    private static void signInAndFetchSpaces() throws Exception {
        TestSupport.signIn();
        // Stores the spaces through the same repository call the main screen uses. No space is
        // picked yet, so the first test sees the screen choose "demo" on its own.
        new NotificationStatusRepository(VelvitorApp.instance.dbHelper).fetchNotificationStatus(true);
    }

    /** A small PNG file of the sending app. */
    private static Uri image(String name) throws Exception {
        File file = new File(VelvitorApp.instance.getCacheDir(), name);
        // A new TYPE_INT_RGB image is all black, which is still a valid PNG. Reusing a name
        // overwrites the earlier file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        // A file Uri, placed in EXTRA_STREAM below as a sending app would place it.
        return Uri.fromFile(file);
    }

    /** What another app sends: a text and two images. */
    private static Intent share() throws Exception {
        return share(2);
    }

    private static Intent share(int imageCount) throws Exception {
        ArrayList<Uri> images = new ArrayList<>();
        // The files are named 0.png, 1.png and so on, so share(6) writes six distinct files.
        for (int i = 0; i < imageCount; i++) {
            images.add(image(i + ".png"));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
            .putExtra(Intent.EXTRA_TEXT, "Look at these").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        // The implicit intent is resolved first to prove that the manifest's filter accepts
        // ACTION_SEND_MULTIPLE with image/png. Only then is the class set explicitly, so
        // Robolectric can build the screen from it.
        assertEquals(ReceiveSharingActivity.class.getName(),
            VelvitorApp.instance.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        return send.setClass(VelvitorApp.instance, ReceiveSharingActivity.class);
    }

    /**
     * Reads one cursor column from every row, in adapter order. In these tests column 2 holds the
     * space names and column 1 holds the topic names.
     */
    private static List<String> rows(android.widget.CursorAdapter adapter, int column) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getItem returns the adapter's cursor moved to row i, so getString reads that row.
            out.add(((Cursor) adapter.getItem(i)).getString(column));
        }
        return out;
    }

    @Test
    public void sharingTextAndTwoImagesOpensThePickedTopicWithThemInTheComposer() throws Exception {
        signInAndFetchSpaces();
        try (ActivityController<ReceiveSharingActivity> c = Robolectric.buildActivity(ReceiveSharingActivity.class, share()).setup()) {
            ReceiveSharingActivity a = c.get();
            // An enabled spinner and a hidden progress bar mean the spaces have loaded. Any
            // assertion made earlier could see empty adapters.
            TestSupport.idleUntil(() -> a.spaceSpinner.isEnabled() && a.progressBar.getVisibility() == View.GONE);

            assertEquals(View.VISIBLE, a.spaceSpinner.getVisibility());
            assertEquals(Arrays.asList("Demo Space", "Second Team"), rows(a.spaceAdapter, 2));
            assertEquals("demo", a.spaceKey);
            List<String> topics = rows(a.topicAdapter, 1);
            assertTrue(topics.toString(), topics.containsAll(Arrays.asList("General", "Design", "Random")));
            // "Welcome" belongs to the second space, as the next test shows, and "Old plans" must
            // not be listed either.
            assertTrue(topics.toString(), !topics.contains("Old plans") && !topics.contains("Welcome"));

            int general = topics.indexOf("General");
            // The row is found by its name rather than a fixed position, so topic order does not
            // matter. The row's own id is passed, as the list would pass it.
            a.listView.performItemClick(null, general, a.topicAdapter.getItemId(general));
            Intent open = shadowOf(a).getNextStartedActivity();
            assertEquals(TopicActivity.class.getName(), open.getComponent().getClassName());
            // 101 is General's id on the stub server.
            assertEquals(101L, open.getLongExtra("topicId", -1));

            // The started intent goes to a real TopicActivity, which checks that the text and
            // images reach the composer through the extras.
            try (ActivityController<TopicActivity> t = Robolectric.buildActivity(TopicActivity.class, open).setup()) {
                NewPostLayout composer = t.get().newPostLayout;
                assertEquals("Look at these", composer.messageText.getText().toString());
                // Both images upload at once, each under its chip.
                TestSupport.idleUntil(() -> composer.attachmentsLayout.getChildCount() == 2
                    && composer.getAttachmentState(false).attachments.stream().allMatch(p -> p.fileKey != null));
                assertEquals(2, composer.attachmentsLayout.getChildCount());
                // The send button is enabled once both attachments carry a file key.
                assertTrue(composer.sendButton.isEnabled());
            }
        }
    }

    @Test
    public void anotherSpaceAndTheSearchBoxNarrowTheTopics() throws Exception {
        signInAndFetchSpaces();
        try (ActivityController<ReceiveSharingActivity> c = Robolectric.buildActivity(ReceiveSharingActivity.class, share()).setup()) {
            ReceiveSharingActivity a = c.get();
            TestSupport.idleUntil(() -> a.spaceSpinner.isEnabled() && a.progressBar.getVisibility() == View.GONE);
            // The search the space load starts for the space it picks ends before typing.
            TestSupport.settle();

            // With false the query is not submitted. Topics narrow as the text changes, and "des"
            // leaves only Design.
            a.searchView.setQuery("des", false);
            TestSupport.idleUntil(() -> a.topicAdapter.getCount() == 1);
            assertEquals(Arrays.asList("Design"), rows(a.topicAdapter, 1));

            a.searchView.setQuery("", false);
            // Clearing the query first brings back demo's three topics. Without that, leftover
            // filtered data could meet the wait after the space switch.
            TestSupport.idleUntil(() -> a.topicAdapter.getCount() == 3);
            // Position 1 is "Second Team", whose key the screen stores as team2.
            a.spaceSpinner.setSelection(1);
            TestSupport.idleUntil(() -> rows(a.topicAdapter, 1).equals(Arrays.asList("Welcome")));
            assertEquals("team2", a.spaceKey);
            assertEquals(Arrays.asList("Welcome"), rows(a.topicAdapter, 1));
            // A late answer to the first space's search leaves the second space's topics shown.
            a.topicSearchCallback.onProgress(new ReceiveSharingActivity.TopicSearchTask("demo", "", a.topicSearchCallback),
                TopicStore.searchTopics("", "demo"));
            assertEquals(Arrays.asList("Welcome"), rows(a.topicAdapter, 1));
        }
    }

    @Test
    public void moreThanFiveFilesHandTheFirstFiveToTheComposerWhichSaysSo() throws Exception {
        signInAndFetchSpaces();
        try (ActivityController<ReceiveSharingActivity> c = Robolectric.buildActivity(ReceiveSharingActivity.class, share(6)).setup()) {
            ReceiveSharingActivity a = c.get();
            // Only a loaded topic list is needed here. The topic at position 0 is whichever topic
            // sorts first.
            TestSupport.idleUntil(() -> a.topicAdapter.getCount() > 0);
            a.listView.performItemClick(null, 0, a.topicAdapter.getItemId(0));
            Intent open = shadowOf(a).getNextStartedActivity();
            // Six files were shared, yet only five are handed on under "attachments", and the flag
            // tells the composer that some were dropped.
            assertEquals(5, ((List<?>) open.getSerializableExtra("attachments")).size());
            assertTrue(open.getBooleanExtra("exceededMaxNumOfAttachments", false));
        }
    }

    @Test
    public void sharingWhileSignedOutAsksForSignInFirst() throws Exception {
        try (ActivityController<ReceiveSharingActivity> c = Robolectric.buildActivity(ReceiveSharingActivity.class, share()).setup()) {
            ReceiveSharingActivity a = c.get();
            // Sign-in is started for a result, so the screen continues from the result the test
            // delivers by hand below.
            Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // The space spinner stays hidden until sign-in is done.
            assertEquals(View.GONE, a.spaceSpinner.getVisibility());

            // Signed in there, the spaces load.
            TestSupport.signIn();
            // The session must exist before RESULT_OK arrives. This test never stores the spaces
            // itself, so the ones shown come from the screen's own load after the result.
            shadowOf(a).receiveResult(login, android.app.Activity.RESULT_OK, new Intent());
            TestSupport.idleUntil(() -> a.spaceSpinner.getVisibility() == View.VISIBLE && a.topicAdapter.getCount() > 0);
            assertEquals(Arrays.asList("Demo Space", "Second Team"), rows(a.spaceAdapter, 2));
        }
    }
}
