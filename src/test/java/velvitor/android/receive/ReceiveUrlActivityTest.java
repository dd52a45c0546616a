/*
 * Robolectric tests for the screen that receives web links. Each link is opened as the system
 * would open it, and the test checks which screen starts and with which extras. WEB is cut from
 * the screen's own URL pattern, so the tests follow that pattern's host. The tests also cover a
 * link the screen does not handle, which shows an error dialog whose OK passes the link to a
 * browser, and an intent without a URL, which finishes at once.
 */
package velvitor.android.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;
import velvitor.android.post.PostActivity;
import velvitor.android.topic.TalkActivity;
import velvitor.android.topic.TopicActivity;

@RunWith(RobolectricTestRunner.class)
public class ReceiveUrlActivityTest {
    /** The app's web address, as ReceiveUrlActivity's own pattern has it. */
    private static final String WEB = ReceiveUrlActivity.SPACE_MESSAGE_URL_PATTERN.pattern()
        .substring(0, ReceiveUrlActivity.SPACE_MESSAGE_URL_PATTERN.pattern().indexOf("/spaces/"));

    /** Opens the link as the system does (through the manifest's filter) and returns what the screen started. */
    private static Intent open(String url) {
        // Links opened from a browser carry the BROWSABLE category, so the manifest's filter must
        // accept it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = VelvitorApp.instance.getPackageManager().resolveActivity(view, 0);
        // Proves that the manifest routes this URL to the link screen before the screen is built.
        assertEquals(ReceiveUrlActivity.class.getName(), handler.activityInfo.name);
        // Closing the controller tears the screen down. The started intent is read before that,
        // inside the block.
        try (ActivityController<ReceiveUrlActivity> c = Robolectric.buildActivity(ReceiveUrlActivity.class, view).setup()) {
            return shadowOf(c.get()).getNextStartedActivity();
        }
    }

    @Test
    public void eachLinkKindOpensItsScreenWithItsIds() {
        Intent post = open(WEB + "/topics/101/posts/1003");
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(101L, post.getLongExtra("topicId", -1));
        assertEquals(1003L, post.getLongExtra("postId", -1));
        // Post links are tagged with the Topic entry tab for the analytics event.
        assertEquals(AppEvent.EntryPointTab.Topic, post.getSerializableExtra("entrypoint_tab"));

        Intent talk = open(WEB + "/topics/101/talks/7");
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals(101L, talk.getLongExtra("topicId", -1));
        assertEquals(7L, talk.getLongExtra("talkId", -1));

        Intent topic = open(WEB + "/topics/102");
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(102L, topic.getLongExtra("topicId", -1));

        // For a DM link, the space key and the account name come from the path, and the "@" is
        // dropped. No topic id is set, so the default -1 comes back.
        Intent dm = open(WEB + "/spaces/demo/messages/@bob");
        assertEquals(TopicActivity.class.getName(), dm.getComponent().getClassName());
        assertEquals("demo", dm.getStringExtra("spaceKey"));
        assertEquals("bob", dm.getStringExtra("accountName"));
        assertEquals(-1L, dm.getLongExtra("topicId", -1));

        // Other pages of a web site stay with the browser.
        assertNull(VelvitorApp.instance.getPackageManager().resolveActivity(
            new Intent(Intent.ACTION_VIEW, Uri.parse(WEB + "/about")).addCategory(Intent.CATEGORY_BROWSABLE), 0));
    }

    @Test
    public void anUnsupportedUrlShowsTheDialogWhoseOkHandsItToTheBrowser() {
        // A topics path without an id. The intent targets the class directly, so the test does not
        // depend on whether the filter would take this path.
        String url = WEB + "/topics/";
        try (ActivityController<ReceiveUrlActivity> c = Robolectric.buildActivity(ReceiveUrlActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup()) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(VelvitorApp.instance.getString(R.string.error_unsupported_url),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the button click posts to the main looper before the started activity
            // is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent browser = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The browser gets the same URL unchanged, with ACTION_VIEW.
            assertEquals(url, browser.getDataString());
            // The screen finishes after handing the link on.
            assertTrue(c.get().isFinishing());
        }
    }

    @Test
    public void anIntentWithoutUrlClosesAtOnce() {
        try (ActivityController<ReceiveUrlActivity> c = Robolectric.buildActivity(ReceiveUrlActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup()) {
            // An intent without data finishes the screen without starting anything.
            assertTrue(c.get().isFinishing());
            assertNull(shadowOf(c.get()).getNextStartedActivity());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Passes when no dialog exists at all and also when the latest one is not showing.
            assertTrue(dialog == null || !dialog.isShowing());
        }
    }
}
