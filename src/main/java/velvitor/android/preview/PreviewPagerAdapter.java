/*
 * Supplies the preview pager's pages, one per image attachment held by the activity. Each page is
 * a new PreviewTouchView that loads its attachment at the shared bounds size, using the thumbnail
 * map built in the activity. The view itself is the page's key object, added on creation and
 * removed on destroy.
 */
package velvitor.android.preview;

import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.api.VelvitorApi;
import app.db.AttachmentStore.Attachment;
import app.db.AttachmentStore.Thumbnail;

public final class PreviewPagerAdapter extends PagerAdapter {
    public final PreviewImageActivity activity;
    public final SparseArray thumbnails;
    public final Rect bounds;

    public PreviewPagerAdapter(final PreviewImageActivity activity,
                               final SparseArray thumbnails,
                               final Rect bounds) {
        this.activity = activity;
        this.thumbnails = thumbnails;
        this.bounds = bounds;
    }

    @Override
    public int getCount() {
        // Counts the activity's filtered image attachments, whose indices are the pager positions.
        return activity.attachments.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object other) {
        return view == other;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Every page shares the activity's single PagerTouchCallback, so taps on any page toggle
        // the same controls.
        final PreviewTouchView imageView = new PreviewTouchView(activity, activity.pagerTouchCallback);

        final Attachment attachment = (Attachment) activity.attachments.get(position);
        // Thumbnails are keyed by attachment number, not position; with no entry, the URL gets no
        // type query and the thumbnail request is built from a null thumbnail.
        final Thumbnail thumbnail = (Thumbnail) thumbnails.get(attachment.no);
        final String thumbnailType = (thumbnail != null) ? ("?type=" + thumbnail.type) : "";
        activity.requestManager.asDrawable()
                               .load(VelvitorApi.buildGlideUrl(attachment.url + thumbnailType))
                               .override(bounds.width(), bounds.height())
                               .listener(VelvitorApi.imageListener)
                               .thumbnail(VelvitorApi.loadThumbnail(activity.requestManager, attachment, thumbnail))
                               .into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
    }
}
