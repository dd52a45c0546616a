package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

public final class AppRequestManager extends RequestManager {
    public AppRequestManager(final Glide glide, final Lifecycle fragmentNode, final RequestManagerTreeNode parentConnector, final Context context) {
        super(glide, fragmentNode, parentConnector, context);
    }

    public final AppRequestBuilder<Bitmap> h() {
        return (AppRequestBuilder<Bitmap>)super.h();
    }

    public final <ResourceType> RequestBuilder<ResourceType> f(final Class<ResourceType> resourceType) {
        // Every typed request from this manager is built as an AppRequestBuilder, which is why the
        // casts in h and asDrawable hold.
        return new AppRequestBuilder<>(h, this, resourceType, i);
    }

    public final AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>)f(Drawable.class);
    }

    public final AppRequestBuilder<Drawable> loadDrawable(final String path) {
        return (AppRequestBuilder<Drawable>)asDrawable().load(path);
    }

    @Override
    public final void q(final i3.h_2 options) {
        // Options stored by the manager are always AppRequestOptions; any other options are copied
        // into a new instance first.
        if (options instanceof AppRequestOptions)
            super.q(options);
        else
            super.q(new AppRequestOptions().a(options));
    }
}
