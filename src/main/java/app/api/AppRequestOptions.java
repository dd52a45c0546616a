package app.api;

import android.graphics.drawable.ColorDrawable;

/**
 * Subclass whose overrides narrow each inherited option method's result to this type so chained
 * calls keep returning AppRequestOptions.
 */
public final class AppRequestOptions extends i3.h_2 {
    public AppRequestOptions() {
    }

    @SuppressWarnings("MethodDoesntCallSuperMethod")
    public final Object clone() {
        return (AppRequestOptions)super.c_4();
    }

    /**
     * Sets the flag directly and returns this instead of calling the superclass method.
     */
    public final i3.a_2 h() {
        this.A = true;
        return this;
    }

    public final i3.a_2 f(final a3.l_2 strategy) {
        return (AppRequestOptions)super.f(strategy);
    }

    public final i3.a_2 t(final a3.k_2 transformation) {
        // The boolean is passed straight to w; its meaning is not shown here.
        return (AppRequestOptions)w(transformation, true);
    }

    public final AppRequestOptions a(final i3.a_2<?> options) {
        return (AppRequestOptions)super.a(options);
    }

    public final i3.a_2 c_4() {
        return (AppRequestOptions)super.c_4();
    }

    public final i3.a_2 r(final l3.b_2 transformation) {
        return (AppRequestOptions)super.r(transformation);
    }

    public final i3.a_2 q(final r2.f_2 option, final Object value) {
        return (AppRequestOptions)super.q(option, value);
    }

    public final i3.a_2 b() {
        return (AppRequestOptions)super.b();
    }

    public final i3.a_2 e(final t2.l_2 pair) {
        return (AppRequestOptions)super.e(pair);
    }

    public final i3.a_2 m(final int width, final int height) {
        return (AppRequestOptions)super.m(width, height);
    }

    public final i3.a_2 n(final ColorDrawable color) {
        return (AppRequestOptions)super.n(color);
    }

    public final i3.a_2 d(final Class clazz) {
        return (AppRequestOptions)super.d(clazz);
    }

    public final i3.a_2 o() {
        return (AppRequestOptions)super.o();
    }

    public final i3.a_2 k() {
        return (AppRequestOptions)super.k();
    }

    public final i3.a_2 s() {
        return (AppRequestOptions)super.s();
    }

    public final i3.a_2 i() {
        return (AppRequestOptions)super.i();
    }

    public final i3.a_2 j() {
        return (AppRequestOptions)super.j();
    }

    public final i3.a_2 x() {
        return (AppRequestOptions)super.x();
    }
}
