/*
 * Receives the account avatar that SettingsFragment loads through Glide and sets it as the icon of
 * that fragment's account preference. Only onResourceReady does any work; every other Target
 * callback is empty, no request is kept, and no size is ever reported.
 */
package app.mention;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

public final class AccountIconTarget implements Target<Drawable> {

    /**
     * Fragment whose accountPreference gets the drawable; onCreatePreferences must have assigned
     * that field before the load completes.
     */
    public final SettingsFragment fragment;

    public AccountIconTarget(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void getSize(SizeReadyCallback callback) {

    }

    @Override
    public final void onLoadStarted(Drawable drawable) {

    }

    @Override
    public final void onStop() {

    }

    @Override
    public final void removeCallback(SizeReadyCallback callback) {

    }

    @Override
    public final void onLoadFailed(Drawable drawable) {

    }

    @Override
    public final void setRequest(Request request) {

    }

    @Override
    public final Request getRequest() {
        return null;
    }

    @Override
    public final void onLoadCleared(Drawable drawable) {

    }

    @Override
    public final void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
        FragmentActivity activity = fragment.getActivity();
        // Skips updates once the fragment is detached or the activity is finishing; setIcon
        // itself ignores the drawable already shown.
        if (activity != null && !activity.isFinishing()) {
            fragment.accountPreference.setIcon(drawable);
        }
    }

    @Override
    public final void onDestroy() {

    }
}
