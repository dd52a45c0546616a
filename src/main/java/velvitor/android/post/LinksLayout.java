package velvitor.android.post;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.api.VelvitorApi;
import app.ui.LinkClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.regex.Pattern;

import velvitor.android.R;

/**
 * The link previews under a post: cards, tweets and images, added by PostActivity.bindPost for the
 * post whose id is pendingId.
 */
public class LinksLayout extends LinearLayout {
    /** Group 1 is the scheme, group 2 the host, e.g. "example.com" in "https://example.com/a". */
    public static final Pattern DOMAIN_PATTERN = Pattern.compile("^(https?://)([^/?#:]+)", Pattern.CASE_INSENSITIVE);

    public final LayoutInflater inflater;
    public final RequestManager imageLoader;
    public long pendingId;

    public LinksLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        imageLoader = Glide.with(context);
    }

    /** Shows the linked image in the list's image height; a tap opens the link. */
    public void addImage(String url) {
        setVisibility(VISIBLE);
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setOnClickListener(new LinkClickListener(this, url));
        addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.image_height_in_list)));
        imageLoader.load(url).listener(VelvitorApi.imageListener).into(image);
    }
}
