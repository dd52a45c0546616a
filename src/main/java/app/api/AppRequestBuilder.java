/*
 * Makes every call in a Glide request chain return AppRequestBuilder rather than the base
 * RequestBuilder, so the whole chain stays on this class. Each override only calls the superclass
 * method and casts the result. The cast succeeds only if that result is this builder or a copy of
 * the same runtime class. Any further option added later needs the same delegate-and-cast
 * override, or calling it drops the chain back to RequestBuilder.
 */
package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public final class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * AppRequestManager.as builds these with the manager's Glide instance and context;
     * transcodeClass fixes the resource type the request finally delivers, such as Drawable or
     * Bitmap.
     */
    public AppRequestBuilder(final Glide glide, final RequestManager requestManager, final Class<TranscodeType> transcodeClass, final Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public final AppRequestBuilder<TranscodeType> load(final String string) {
        // Two load overloads exist so that both a String source and any other model object come
        // back typed as this class.
        return (AppRequestBuilder<TranscodeType>)super.load(string);
    }

    public final AppRequestBuilder<TranscodeType> centerCrop() {
        return (AppRequestBuilder<TranscodeType>)super.centerCrop();
    }

    public final AppRequestBuilder<TranscodeType> listener(final RequestListener<TranscodeType> listener) {
        // listener replaces any listeners set earlier, while addListener adds one alongside them.
        return (AppRequestBuilder<TranscodeType>)super.listener(listener);
    }

    public final AppRequestBuilder<TranscodeType> clone() {
        // clone gives an independent copy, so one configured builder can be reused for another
        // load without changing the first.
        return (AppRequestBuilder<TranscodeType>)super.clone();
    }

    public final AppRequestBuilder<TranscodeType> apply(final BaseRequestOptions<?> options) {
        // apply copies the settings held by another options object, such as an AppRequestOptions,
        // onto this builder.
        return (AppRequestBuilder<TranscodeType>)super.apply(options);
    }

    public final AppRequestBuilder<TranscodeType> thumbnail(final RequestBuilder<TranscodeType> builder) {
        // The thumbnail builder runs as its own request, and its result is shown until the main
        // request finishes.
        return (AppRequestBuilder<TranscodeType>)super.thumbnail(builder);
    }

    public final AppRequestBuilder<TranscodeType> addListener(final RequestListener<TranscodeType> listener) {
        return (AppRequestBuilder<TranscodeType>)super.addListener(listener);
    }

    public final AppRequestBuilder<TranscodeType> load(final Object object) {
        return (AppRequestBuilder<TranscodeType>)super.load(object);
    }

    public final AppRequestBuilder<TranscodeType> signature(final Key signature) {
        return (AppRequestBuilder<TranscodeType>)super.signature(signature);
    }

    public final <Y> AppRequestBuilder<TranscodeType> set(final Option<Y> option, final Y value) {
        return (AppRequestBuilder<TranscodeType>)super.set(option, value);
    }

    public final AppRequestBuilder<TranscodeType> transform(final Transformation<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>)super.transform(transformation);
    }

    public final AppRequestBuilder<TranscodeType> downsample(final DownsampleStrategy strategy) {
        return (AppRequestBuilder<TranscodeType>)super.downsample(strategy);
    }

    public final AppRequestBuilder<TranscodeType> diskCacheStrategy(final DiskCacheStrategy strategy) {
        return (AppRequestBuilder<TranscodeType>)super.diskCacheStrategy(strategy);
    }

    public final AppRequestBuilder<TranscodeType> override(final int width, final int height) {
        // Width and height are fixed pixel sizes used in place of the target's measured size.
        return (AppRequestBuilder<TranscodeType>)super.override(width, height);
    }

    public final AppRequestBuilder<TranscodeType> placeholder(final Drawable placeholderDrawable) {
        return (AppRequestBuilder<TranscodeType>)super.placeholder(placeholderDrawable);
    }

    public final AppRequestBuilder<TranscodeType> decode(final Class<?> decodeClass) {
        return (AppRequestBuilder<TranscodeType>)super.decode(decodeClass);
    }

    public final AppRequestBuilder<TranscodeType> autoClone() {
        // lock and autoClone both freeze the builder; after autoClone a later change works on a
        // copy instead of being rejected.
        return (AppRequestBuilder<TranscodeType>)super.autoClone();
    }

    public final AppRequestBuilder<TranscodeType> lock() {
        return (AppRequestBuilder<TranscodeType>)super.lock();
    }

    public final AppRequestBuilder<TranscodeType> optionalFitCenter() {
        // The optional variants apply their transformation only to resource types it can handle,
        // instead of raising an error for the rest.
        return (AppRequestBuilder<TranscodeType>)super.optionalFitCenter();
    }

    public final AppRequestBuilder<TranscodeType> dontAnimate() {
        return (AppRequestBuilder<TranscodeType>)super.dontAnimate();
    }

    public final AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (AppRequestBuilder<TranscodeType>)super.optionalCenterCrop();
    }

    public final AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder<TranscodeType>)super.optionalCenterInside();
    }

    public final AppRequestBuilder<TranscodeType> dontTransform() {
        return (AppRequestBuilder<TranscodeType>)super.dontTransform();
    }
}
