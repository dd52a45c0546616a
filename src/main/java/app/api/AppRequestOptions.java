/*
 * Does for request options what AppRequestBuilder does for builders: each override calls the
 * RequestOptions method and casts the result to AppRequestOptions. A chain such as new
 * AppRequestOptions().centerCrop().override(w, h) therefore stays on this type. AppRequestManager
 * stores its defaults as this class and converts other options into it through apply. Each cast
 * succeeds only if the superclass returns this object or a copy of the same class.
 */
package app.api;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions {
    public AppRequestOptions() {
    }

    @SuppressWarnings("MethodDoesntCallSuperMethod")
    public final AppRequestOptions clone() {
        // The cast needs the copy to keep this runtime class; changes made to the copy leave the
        // original untouched.
        return (AppRequestOptions)super.clone();
    }

    public final AppRequestOptions lock() {
        // After lock, RequestOptions rejects further changes; autoClone instead lets a change go
        // ahead on a copy.
        return (AppRequestOptions)super.lock();
    }

    public final AppRequestOptions downsample(final DownsampleStrategy strategy) {
        return (AppRequestOptions)super.downsample(strategy);
    }

    public final AppRequestOptions transform(final Transformation<Bitmap> transformation) {
        return (AppRequestOptions)super.transform(transformation);
    }

    public final AppRequestOptions apply(final BaseRequestOptions<?> options) {
        // apply merges in the settings the other object has set, on top of those already here;
        // AppRequestManager relies on it to convert a plain RequestOptions.
        return (AppRequestOptions)super.apply(options);
    }

    public final AppRequestOptions signature(final Key signature) {
        return (AppRequestOptions)super.signature(signature);
    }

    public final <Y> AppRequestOptions set(final Option<Y> option, final Y value) {
        return (AppRequestOptions)super.set(option, value);
    }

    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions)super.centerCrop();
    }

    public final AppRequestOptions diskCacheStrategy(final DiskCacheStrategy strategy) {
        return (AppRequestOptions)super.diskCacheStrategy(strategy);
    }

    public final AppRequestOptions override(final int width, final int height) {
        // Width and height are fixed pixel sizes that replace the target's measured size.
        return (AppRequestOptions)super.override(width, height);
    }

    public final AppRequestOptions placeholder(final Drawable drawable) {
        return (AppRequestOptions)super.placeholder(drawable);
    }

    public final AppRequestOptions decode(final Class<?> clazz) {
        return (AppRequestOptions)super.decode(clazz);
    }

    public final AppRequestOptions autoClone() {
        return (AppRequestOptions)super.autoClone();
    }

    public final AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions)super.optionalFitCenter();
    }

    public final AppRequestOptions dontAnimate() {
        return (AppRequestOptions)super.dontAnimate();
    }

    public final AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions)super.optionalCenterCrop();
    }

    public final AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions)super.optionalCenterInside();
    }

    public final AppRequestOptions dontTransform() {
        return (AppRequestOptions)super.dontTransform();
    }
}
