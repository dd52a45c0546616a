/*
 * Shows a post's image attachments in a full-screen pager, entering with a zoom from a rectangle
 * passed by the caller. onCreate reads the post id and attachment number from the intent, keeps
 * only image attachments and finds the start page, finishing the activity if either is missing.
 * The first window focus gain then loads the start image into a separate ImageView, animates it
 * from the start bounds to the view's own bounds, and installs the pager adapter. Taps on pages
 * come back through PagerTouchCallback, which toggles the controls or hands the page's drawable to
 * the zoomable view, and back press closes that view before leaving.
 */
package velvitor.android.preview;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.DownloadManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.api.AppRequestManager;
import app.api.VelvitorApi;
import app.db.AttachmentStore;
import app.db.AttachmentStore.Attachment;
import app.db.AttachmentStore.Thumbnail;
import listeners.PreviewEnterAnimationListener;
import listeners.ScalableImageZoomListener;
import app.main.AppUtils;
import app.main.Session;
import permission.PermissionUtils;

import java.util.ArrayList;

import velvitor.android.R;
import velvitor.android.VelvitorApp;

public class PreviewImageActivity extends AppCompatActivity {
    public static final int INITIAL_PAGE = 0;

    public AppRequestManager requestManager;

    public long postId;
    /**
     * Holds only the post's image attachments, in store order; pager positions, currentPage and
     * the download button all index into this list.
     */
    public final ArrayList attachments = new ArrayList<Attachment>();

    /**
     * Index in attachments of the page to open first; -1 means the requested attachment was not
     * found among the images.
     */
    public int currentPage = -1;
    public boolean loaded;

    public FrameLayout frameLayout;
    public ImageView imageView;
    public ViewPager pager;
    public View controlLayout;
    public ScalableImageView scalableImageView;
    public Button downloadButton;

    public final ImageLoadListener imageLoadListener = new ImageLoadListener();
    public final PagerTouchCallback pagerTouchCallback = new PagerTouchCallback(this);

    /**
     * Listens to the enter image's load; returning false from both callbacks leaves Glide to set
     * the resource on the target or to handle the failure itself.
     */
    private class ImageLoadListener implements RequestListener<Drawable> {
        @Override
        public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource) {
            // Swap in the pager only once the enter animation has finished and the image is set.
            final PreviewImageActivity activity = PreviewImageActivity.this;
            if (activity.loaded && activity.imageView.getDrawable() != null) {
                activity.pager.setVisibility(View.VISIBLE);
                activity.imageView.setVisibility(View.INVISIBLE);
            }
            return false;
        }

        @Override
        public boolean onLoadFailed(final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
            AppUtils.logError("Glide failed - model: " + model, e);
            return false;
        }
    }

    public static class PagerTouchCallback implements PreviewTouchView.PreviewCallback {
        private final PreviewImageActivity activity;

        public PagerTouchCallback(final PreviewImageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSingleTap() {
            if (activity.controlLayout.getVisibility() == View.VISIBLE) {
                activity.controlLayout.setVisibility(View.INVISIBLE);
            } else {
                activity.controlLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDoubleTap(Drawable drawable) {
            // Hands the tapped page's drawable to the zoomable view and centres it using integer
            // division; for example, a 1080 px wide view and an 800 px wide drawable give
            // translateX 140. Values from 1 to 2 are then fed to ScalableImageZoomListener over
            // 500 ms, while the pager and controls are hidden until back press restores the pager.
            final ScalableImageView scalableImageView = activity.scalableImageView;
            scalableImageView.drawable = drawable;
            scalableImageView.translateX =
                (scalableImageView.getWidth() - scalableImageView.drawable.getIntrinsicWidth())
                    / 2;
            scalableImageView.translateY =
                (scalableImageView.getHeight() - scalableImageView.drawable.getIntrinsicHeight())
                    / 2;
            scalableImageView.setVisibility(View.VISIBLE);

            final ValueAnimator animator = ValueAnimator.ofFloat(1f, 2f);
            animator.setDuration(500);
            animator.addUpdateListener(new ScalableImageZoomListener(scalableImageView));
            animator.start();

            activity.pager.setVisibility(View.INVISIBLE);
            activity.controlLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras default to -1, so a missing post id or attachment number finishes the
        // activity before any view is created.
        postId = getIntent().getLongExtra("postId", -1);
        final int initialAttachmentNo = getIntent().getIntExtra("attachmentNo", -1);
        if (postId < 0 || initialAttachmentNo < 0) {
            finish();
            return;
        }
        for (final Attachment attachment : (ArrayList<Attachment>) AttachmentStore.getPostAttachments(postId)) {
            // Boolean.FALSE.equals skips only attachments explicitly marked as non-images; a null
            // isImage is kept. currentPage is the index in the filtered list, so for numbers 0
            // (image), 1 (not image) and 2 (image) with attachmentNo 2, it is 1. With duplicate
            // numbers the last match wins.
            if (Boolean.FALSE.equals(attachment.isImage)) {
                continue;
            }
            if (attachment.no == initialAttachmentNo) {
                currentPage = attachments.size();
            }
            attachments.add(attachment);
        }
        if (currentPage < 0) {
            finish();
            return;
        }

        requestManager = (AppRequestManager) Glide.with(this);

        setContentView(R.layout.activity_preview);

        frameLayout = findViewById(R.id.frame_layout);
        imageView = findViewById(R.id.image_view);
        controlLayout = findViewById(R.id.control_layout);
        scalableImageView = findViewById(R.id.scalable_image);
        // The runnable reads the pager field when it runs, not when it is created, so it sees the
        // pager found below.
        scalableImageView.setHideCallback(new Runnable() {
            @Override
            public void run() {
                pager.setVisibility(View.VISIBLE);
            }
        });

        pager = findViewById(R.id.pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // ignore
            }

            @Override
            public void onPageSelected(int position) {
                updateDownloadButton();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Controls vanish at once when a drag starts and fade back in over 300 ms once the
                // pager settles; the exact 0 and 1 alpha checks keep each step from repeating on
                // every scroll frame.
                if (positionOffsetPixels == 0 && controlLayout.getAlpha() == 0) {
                    controlLayout.animate().setDuration(300).alpha(1).start();
                }
                if (positionOffsetPixels > 0 && controlLayout.getAlpha() == 1) {
                    controlLayout.setAlpha(0);
                }
            }
        });

        downloadButton = findViewById(R.id.download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The download goes to DownloadManager with the session's access token as a bearer
                // header and is saved under the attachment's file name in the public Downloads
                // folder, with a notification on completion; without storage permission the click
                // does nothing.
                if (!PermissionUtils.hasStoragePermission(PreviewImageActivity.this)) {
                    return;
                }

                final int position = pager.getCurrentItem();
                final Attachment attachment = (Attachment) attachments.get(position);
                final String url = attachment.url;
                final String fileName = attachment.fileName;
                final Session session = VelvitorApp.instance.session;
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(fileName);
                request.setDescription("Velvitor");
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.addRequestHeader("Authorization", "Bearer " + session.getAccessToken());
                request.setVisibleInDownloadsUi(false);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            }
        });
        updateDownloadButton();

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus loss needs no work, and the animation and pager are set up only on the first gain.
        if (!hasFocus || pager.getAdapter() != null) {
            return;
        }

        // startBounds is the rectangle passed by the caller; both it and the image view's visible
        // rect are shifted by the view's global offset so that they share one origin for the X and
        // Y animations.
        final Rect startBounds = (Rect) getIntent().getParcelableExtra("startBounds");
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        imageView.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Thumbnails are fetched once at the final size and are reused by the pager adapter for
        // every page.
        final SparseArray<Thumbnail> thumbnails =
            AttachmentStore.getAttachmentThumbnails(postId, finalBounds.width(), finalBounds.height());

        final float startScale;
        // A pivot at the top-left corner makes X and Y match the bounds' left and top at any
        // scale; scale 0 hides the image until the animation starts.
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        imageView.setScaleX(0);
        imageView.setScaleY(0);

        final Attachment attachment = (Attachment) attachments.get(currentPage);
        final Thumbnail thumbnail = thumbnails.get(attachment.no);
        // With a stored thumbnail, the full image URL gets its type as a query; otherwise the
        // plain URL is loaded, downsized to the final bounds.
        final String thumbnailType = (thumbnail != null) ? ("?type=" + thumbnail.type) : "";
        requestManager.asDrawable()
                      .load(VelvitorApi.buildGlideUrl(attachment.url + thumbnailType))
                      .override(finalBounds.width(), finalBounds.height())
                      .listener(imageLoadListener)
                      .thumbnail(VelvitorApi.loadThumbnail(requestManager, attachment, thumbnail))
                      .into(imageView);

        /*
         * Extend the start bounds to the aspect ratio of the final bounds and
         * compute the scale at which the image starts.
         */
        if ((float) finalBounds.width() / finalBounds.height()
            > (float) startBounds.width() / startBounds.height()) {
            // Extend start bounds horizontally
            startScale = (float) startBounds.height() / finalBounds.height();
            // startScale matches the heights, so the widened start rect spans startWidth, with the
            // extra width split evenly between both sides.
            final float startWidth = startScale * finalBounds.width();
            final float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            startScale = (float) startBounds.width() / finalBounds.width();
            // For example, with final 1080x1920 and start 300x300, 0.5625 is not above 1, so
            // startScale is 300/1080 ≈ 0.278 and startHeight ≈ 533. Top and bottom then each move
            // by about 117 px, giving start bounds with the final aspect ratio; the int fields
            // drop the fractions.
            final float startHeight = startScale * finalBounds.height();
            final float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // Animate position, scale and background color in parallel,
        // from the start bounds to the final bounds.
        final AnimatorSet set = new AnimatorSet();
        final ObjectAnimator translateX = ObjectAnimator.ofFloat(imageView, View.X, startBounds.left, finalBounds.left);
        final ObjectAnimator translateY = ObjectAnimator.ofFloat(imageView, View.Y, startBounds.top, finalBounds.top);
        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageView, View.SCALE_X, startScale, 1f);
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageView, View.SCALE_Y, startScale, 1f);
        final int animationBackgroundColor = AppUtils.getColor(R.color.preview_background);
        final ObjectAnimator backgroundColor =
            ObjectAnimator.ofObject(
                frameLayout, "backgroundColor", new ArgbEvaluator(), Color.TRANSPARENT, animationBackgroundColor);
        set.play(translateX).with(translateY)
           .with(scaleX).with(scaleY)
           .with(backgroundColor);

        set.setDuration(300);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new PreviewEnterAnimationListener(this));
        set.start();

        // The adapter is set after the animation starts; its being non-null is what makes later
        // focus gains return early.
        pager.setAdapter(new PreviewPagerAdapter(this, thumbnails, finalBounds));
        pager.setCurrentItem(currentPage);
    }

    @Override
    public final void onBackPressed() {
        // Back first closes the zoomable view and brings the pager back; only when that view is
        // hidden does back leave the activity.
        if (scalableImageView.getVisibility() == View.VISIBLE) {
            scalableImageView.setVisibility(View.INVISIBLE);
            pager.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    public final void updateDownloadButton() {
        // Labels the button with the current page's file name and size; it runs on creation and on
        // each page selection.
        final int position = pager.getCurrentItem();
        final Attachment attachment = (Attachment) attachments.get(position);
        // Reduce the size to the largest unit in which it is still at least 1
        long size = attachment.size;
        int unit = 0;
        // For example, 5,000,000 bytes become 4882 and then 4 with unit 2; integer division drops
        // fractions, and anything under 1024 stays at unit 0.
        while (size >= 1024) {
            size /= 1024;
            unit++;
        }
        downloadButton.setText(
            getString(
                R.string.label_download_button,
                attachment.fileName,
                size + AppUtils.SIZE_UNITS[unit]));
    }
}
