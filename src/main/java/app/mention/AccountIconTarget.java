package app.mention;

import android.graphics.drawable.Drawable;

import request.Request;

import target.SizeReadyCallback;
import target.Target;

/**
 * Glide target that only reacts to a finished load; every other callback is a no-op.
 */
public final class AccountIconTarget implements Target<Drawable> {

    public final SettingsFragment fragment;

    public AccountIconTarget(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a() {

    }

    @Override
    public final void b(SizeReadyCallback callback) {

    }

    @Override
    public final void c(Drawable drawable) {

    }

    @Override
    public final void d() {

    }

    @Override
    public final void e(SizeReadyCallback callback) {

    }

    @Override
    public final void g(Drawable drawable) {

    }

    @Override
    public final void setRequest(Request request) {

    }

    @Override
    public final Request getRequest() {
        // No request is kept, so Glide cannot cancel or reuse an earlier load through this target.
        return null;
    }

    @Override
    public final void k(Drawable drawable) {

    }

    @Override
    public final void l(Object obj) {
        Drawable drawable = (Drawable) obj;
        // Skips updates once the activity is finishing or when the same drawable is already shown.
        if (!fragment.j().isFinishing() && fragment.accountPreference.r != drawable) {
            fragment.accountPreference.r = drawable;
            // The drawable is set directly, so the resource id is cleared before the preference
            // refreshes.
            fragment.accountPreference.q = 0;
            fragment.accountPreference.i();
        }
    }

    @Override
    public final void n() {

    }
}
