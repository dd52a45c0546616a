/*
 * Robolectric tests of the attachments of post 1006 in topic 102, run with native graphics and a
 * fixed screen size and density. openLogoPost opens the post and polls until two attachment
 * ImageViews hold real drawables, filling the caller's list with them. The tests open the preview
 * from the first image, page to the second and download it. They check that the attachment store
 * marks the SVG as an image. They download the text file and open it from the main screen when a
 * completion broadcast arrives. A last test reads a picked photo whose first read fails. Download
 * requests are checked on the shadow DownloadManager, including their Authorization header.
 */
package velvitor.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.api.ImageAttachment;
import app.db.AttachmentStore;
import app.post.render.PostRenderer;
import download.MessageFileUtils;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.main.MainActivity;
import velvitor.android.post.PostActivity;

/** Images in a post (a PNG, an SVG the server calls text/plain, a text file), the preview and downloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class PreviewImageActivityTest {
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

    /** Opens carol's post with the logo drafts and waits for its two images. */
    private static ActivityController<PostActivity> openLogoPost(List<ImageView> images) throws InterruptedException {
        // Post 1006 in topic 102 holds a PNG, an SVG and a text file as attachments.
        Intent intent = new Intent(VelvitorApp.instance, PostActivity.class).putExtra("topicId", 102L).putExtra("postId", 1006L);
        ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class, intent).setup().visible();
        ViewGroup attachments = c.get().findViewById(R.id.main_attachments_layout);
        TestSupport.idleUntil(() -> {
            // The list is cleared on each poll, so it holds only the images loaded so far, in
            // layout order.
            images.clear();
            for (int i = 0; i < attachments.getChildCount(); i++) {
                View child = attachments.getChildAt(i);
                // Loaded: neither empty nor the placeholder box shown while it loads.
                if (child instanceof ImageView && ((ImageView) child).getDrawable() != null && ((ImageView) child).getDrawable() != PostRenderer.placeholder) {
                    images.add((ImageView) child);
                }
            }
            // Polling stops only once exactly two images have loaded; the text file's row is no
            // ImageView.
            return images.size() == 2;
        });
        return c;
    }

    private static DownloadManager downloads() {
        // The shadow of this service records each request, which the tests read back by id.
        return (DownloadManager) VelvitorApp.instance.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** A finger down and up on the view's middle, `after` ms from now. */
    private static void tap(View view, long after) {
        // Down and up share the same start time, and the up comes 50 ms after it, both at the
        // view's center.
        long at = SystemClock.uptimeMillis() + after;
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    private String bearer() {
        // The session's current access token, in the form the download requests must carry.
        return "Bearer " + VelvitorApp.instance.session.getAccessToken();
    }

    @Test
    public void aTappedImageOpensThePreviewWhichPagesToTheOtherImageAndDownloadsIt() throws Exception {
        List<ImageView> images = new ArrayList<>();
        try (ActivityController<PostActivity> c = openLogoPost(images)) {
            // The PNG is decoded to a BitmapDrawable and the SVG to a PictureDrawable.
            assertTrue(images.get(0).getDrawable() instanceof BitmapDrawable);
            assertTrue(images.get(1).getDrawable() instanceof PictureDrawable);

            images.get(0).performClick();
            Intent preview = shadowOf(c.get()).getNextStartedActivity();
            // The first image is sent to the preview as attachment number 1.
            assertEquals(1, preview.getIntExtra("attachmentNo", -1));
            try (ActivityController<PreviewImageActivity> p = Robolectric.buildActivity(PreviewImageActivity.class, preview).setup().visible()) {
                PreviewImageActivity activity = p.get();
                // The window gains focus as it would once the preview appears on a device.
                p.windowFocusChanged(true);
                TestSupport.idleUntil(() -> activity.imageView.getDrawable() != null);
                // Idling 500 ms lets the delayed main-looper work posted on showing run before the
                // pager is checked.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                assertEquals(View.VISIBLE, activity.pager.getVisibility());
                assertEquals(2, activity.pager.getAdapter().getCount());
                // The label starts with the current page's file name, followed by more text in
                // parentheses.
                assertTrue(activity.downloadButton.getText().toString().startsWith("Download logo.png ("));

                activity.pager.setCurrentItem(1);
                // Switching the page updates the label to the other file's name.
                assertTrue(activity.downloadButton.getText().toString().startsWith("Download logo.svg ("));
                // Back in the window (after the permission dialog, say), the preview stays on its page.
                p.windowFocusChanged(false);
                p.windowFocusChanged(true);
                // Losing and regaining focus leaves the pager on page 1.
                assertEquals(1, activity.pager.getCurrentItem());
                // A tap hides the controls; a double tap opens the zoomable image, which Back closes.
                View page = activity.pager.getChildAt(0);
                tap(page, 0);
                // Waiting 400 ms lets the single tap be confirmed as no double tap, and the
                // controls then hide.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                assertEquals(View.INVISIBLE, activity.controlLayout.getVisibility());
                tap(page, 0);
                // Two taps 100 ms apart form a double tap, which shows the zoomable view and hides
                // the pager.
                tap(page, 100);
                assertEquals(View.VISIBLE, activity.scalableImageView.getVisibility());
                assertEquals(View.INVISIBLE, activity.pager.getVisibility());
                activity.onBackPressed();
                assertEquals(View.VISIBLE, activity.pager.getVisibility());
                // The download is for the page now shown, the SVG.
                activity.downloadButton.performClick();

                // The first download of a run has id 0.
                assertEquals(1, shadowOf(downloads()).getRequestCount());
                DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
                // The request goes to the API's attachment path for the SVG.
                assertEquals(server.apiBaseUrl() + "/api/v1/topics/102/posts/1006/attachments/logo-svg", shadowOf(request).getUri().toString());
                assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Authorization", bearer())));
            }
        }
    }

    @Test
    public void anSvgTheServerCallsPlainTextIsDecodedAsAPictureAndThenKnownAsAnImage() throws Exception {
        List<ImageView> images = new ArrayList<>();
        try (ActivityController<PostActivity> c = openLogoPost(images)) {
            assertTrue(images.get(1).getDrawable() instanceof PictureDrawable);
            // The SVG's isImage flag is set only after it has been decoded, so the test waits for
            // it before reading the list.
            TestSupport.idleUntil(() -> Boolean.TRUE.equals(((AttachmentStore.Attachment) AttachmentStore.getPostAttachments(1006).get(1)).isImage));
            List<?> attachments = AttachmentStore.getPostAttachments(1006);
            assertEquals(Boolean.TRUE, ((AttachmentStore.Attachment) attachments.get(0)).isImage);
            assertEquals(Boolean.TRUE, ((AttachmentStore.Attachment) attachments.get(1)).isImage);
            // The text file is stored as no image.
            assertEquals(Boolean.FALSE, ((AttachmentStore.Attachment) attachments.get(2)).isImage);
        }
    }

    @Test
    public void aFilePreviewDownloadsWithMyTokenAndTheMainScreenOpensTheFinishedFile() throws Exception {
        // As on a device, Downloads is a folder of the external storage (which the FileProvider's paths name).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The main screen stays open, since it is the one that opens the finished file.
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
             ActivityController<PostActivity> c = openLogoPost(new ArrayList<>())) {
            ViewGroup attachments = c.get().findViewById(R.id.main_attachments_layout);
            TextView notes = null;
            for (int i = 0; i < attachments.getChildCount(); i++) {
                View row = attachments.getChildAt(i);
                // The text file's row is the TextView showing its name.
                if (row instanceof TextView && "notes.txt".contentEquals(((TextView) row).getText())) {
                    notes = (TextView) row;
                }
            }
            assertNotNull(notes);
            notes.performClick();
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            // The negative button of the choice dialog starts the download.
            choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // MessageFileUtils keeps the running download's id in a static field.
            long id = MessageFileUtils.currentDownloadId;
            DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
            assertEquals(server.apiBaseUrl() + "/api/v1/topics/102/posts/1006/attachments/logo-notes", shadowOf(request).getUri().toString());
            assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Authorization", bearer())));
            // A progress dialog is shown while the download runs.
            assertTrue(MessageFileUtils.progressDialog.dialog.isShowing());

            // The completion broadcast carries the same id, so the main screen can match it to the
            // running download.
            VelvitorApp.instance.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
            // The main screen starts an ACTION_VIEW intent with a content URI whose path ends in
            // the file's name.
            Intent open = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("content", open.getData().getScheme());
            assertTrue(open.getData().toString(), open.getData().getPath().endsWith("/notes.txt"));
            // After completion the stored id is reset to -1.
            assertEquals(-1L, MessageFileUtils.currentDownloadId);
        }
    }

    @Test
    public void aPickedImageWhoseOrientationCannotBeReadIsNotTurned() throws Exception {
        // A 40 by 30 JPEG, so the width read back is known.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        int[] opened = {0};
        // The provider refuses the first read (the orientation), then serves the photo.
        shadowOf(VelvitorApp.instance.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            // The counter makes only the first open throw; every later open serves the JPEG.
            if (opened[0]++ == 0) {
                throw new SecurityException("not yet");
            }
            return new ByteArrayInputStream(jpeg.toByteArray());
        });
        ImageAttachment attachment = new ImageAttachment(uri);
        // The bounds still give the width of 40, and the rotation stays 0 because the orientation
        // could not be read.
        assertEquals(40, attachment.boundsOptions.outWidth);
        assertEquals(0, attachment.rotation);
    }
}
