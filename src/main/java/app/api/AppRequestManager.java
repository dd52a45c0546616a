/*
 * Hands out typed image requests as AppRequestBuilder and keeps its default request options as
 * AppRequestOptions. as() creates the builders, and asDrawable and loadDrawable chain on it.
 * setRequestOptions converts any other options type before storing it.
 */
package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestManager extends RequestManager {
    public AppRequestManager(final Glide glide, final Lifecycle fragmentNode, final RequestManagerTreeNode parentConnector, final Context context) {
        super(glide, fragmentNode, parentConnector, context);
    }

    public final AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>)super.asBitmap();
    }

    public final <ResourceType> RequestBuilder<ResourceType> as(final Class<ResourceType> resourceType) {
        // Every typed request from this manager is built as an AppRequestBuilder, which is why the
        // casts in asBitmap and asDrawable hold.
        return new AppRequestBuilder<>(glide, this, resourceType, context);
    }

    public final AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>)as(Drawable.class);
    }

    public final AppRequestBuilder<Drawable> loadDrawable(final String path) {
        // Shorthand that yields a drawable request for a String source in one call, still open to
        // further options.
        return asDrawable().load(path);
    }

    @Override
    public final void setRequestOptions(final RequestOptions options) {
        // A plain RequestOptions is copied into a new AppRequestOptions through apply, so the
        // stored defaults are always this subclass. For example, options carrying centerCrop
        // become an AppRequestOptions with centerCrop.
        if (options instanceof AppRequestOptions)
            super.setRequestOptions(options);
        else
            super.setRequestOptions(new AppRequestOptions().apply(options));
    }
}
