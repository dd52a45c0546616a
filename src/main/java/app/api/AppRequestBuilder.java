package app.api;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Narrows the return type of inherited chain methods so callers keep an AppRequestBuilder.
 */
public final class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    public AppRequestBuilder(final Glide glide, final RequestManager requestManager, final Class<TranscodeType> transcodeClass, final Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public final RequestBuilder<TranscodeType> load(final String string) {
        return (AppRequestBuilder<TranscodeType>)G(string);
    }

    public final AppRequestBuilder<TranscodeType> centerCrop() {
        // Combines a3.l_2.b with a new a3.k_2 transformation; the names come from the library and
        // are used as they stand.
        return (AppRequestBuilder<TranscodeType>)u(a3.l_2.b, new a3.k_2());
    }

    public final RequestBuilder<TranscodeType> y(final i3.g_2<TranscodeType> listener) {
        return (AppRequestBuilder<TranscodeType>)super.y(listener);
    }

    public final RequestBuilder<TranscodeType> B_2() {
        return (AppRequestBuilder<TranscodeType>)super.B_2();
    }

    public final RequestBuilder<TranscodeType> z_3(final i3.a_2<?> options) {
        return (AppRequestBuilder<TranscodeType>)super.z_3(options);
    }

    public final AppRequestBuilder<TranscodeType> I(final AppRequestBuilder<TranscodeType> builder) {
        return (AppRequestBuilder<TranscodeType>)super.I(builder);
    }

    public final AppRequestBuilder<TranscodeType> E(final i3.g_2<TranscodeType> listener) {
        return (AppRequestBuilder<TranscodeType>)super.E(listener);
    }

    public final RequestBuilder<TranscodeType> F(final Object object) {
        return (AppRequestBuilder<TranscodeType>)G(object);
    }

    /**
     * Delegates to z_3 instead of super.a, so applying options goes through the same path as z_3.
     */
    public final i3.a_2 a(final i3.a_2<?> options) {
        return (AppRequestBuilder<TranscodeType>)super.z_3(options);
    }

    /**
     * c_4 and clone both delegate to B_2, so each one yields whatever B_2 returns.
     */
    public final i3.a_2 c_4() {
        return (AppRequestBuilder<TranscodeType>)super.B_2();
    }

    public final i3.a_2 r(final l3.b_2 transformation) {
        return (AppRequestBuilder<TranscodeType>)super.r(transformation);
    }

    public final i3.a_2 q(final r2.f_2 option, final Object value) {
        return (AppRequestBuilder<TranscodeType>)super.q(option, value);
    }

    public final i3.a_2 t(final a3.k_2 transformation) {
        return (AppRequestBuilder<TranscodeType>)w(transformation, true);
    }

    public final i3.a_2 f(final a3.l_2 strategy) {
        return (AppRequestBuilder<TranscodeType>)super.f(strategy);
    }

    public final i3.a_2 e(final t2.l_2 dp) {
        return (AppRequestBuilder<TranscodeType>)super.e(dp);
    }

    public final AppRequestBuilder<TranscodeType> m(final int width, final int height) {
        return (AppRequestBuilder<TranscodeType>)super.m(width, height);
    }

    public final AppRequestBuilder<TranscodeType> n(final ColorDrawable placeholderDrawable) {
        return (AppRequestBuilder<TranscodeType>)super.n(placeholderDrawable);
    }

    public final i3.a_2 d(final Class decodeClass) {
        return (AppRequestBuilder<TranscodeType>)super.d(decodeClass);
    }

    public final i3.a_2 o() {
        return (AppRequestBuilder<TranscodeType>)super.o();
    }

    /**
     * Same direct flag set as AppRequestOptions.h, returning this builder.
     */
    public final i3.a_2 h() {
        this.A = true;
        return this;
    }

    public final Object clone() {
        return (AppRequestBuilder<TranscodeType>)super.B_2();
    }

    public final i3.a_2 k() {
        return (AppRequestBuilder<TranscodeType>)super.k();
    }

    public final i3.a_2 s() {
        return (AppRequestBuilder<TranscodeType>)super.s();
    }

    public final i3.a_2 i() {
        return (AppRequestBuilder<TranscodeType>)super.i();
    }

    public final i3.a_2 j() {
        return (AppRequestBuilder<TranscodeType>)super.j();
    }

    public final i3.a_2 x() {
        return (AppRequestBuilder<TranscodeType>)super.x();
    }
}
