/*
 * Task callback for the around-post screen: each progress value is a Cursor that is swapped into
 * the activity's adapter, and once the task finishes the top progress bar is hidden.
 */
package topic.handlers;

import android.database.Cursor;
import android.view.View;

import app.api.WeakAsyncTask;

import velvitor.android.topic.AroundPostActivity;

public final class AroundPostCallback extends WeakAsyncTask.Callback {
    public final AroundPostActivity activity;

    /**
     * The activity to update and the owner handed to the base callback come in as separate
     * arguments; the false flag goes to WeakAsyncTask.Callback unchanged.
     */
    public AroundPostCallback(AroundPostActivity activity, AroundPostActivity owner) {
        super(owner, false);
        this.activity = activity;
    }

    @Override
    public final void onProgress(WeakAsyncTask task, Object result) {
        // The progress value is cast to Cursor, so the task must publish Cursor results; any other
        // type throws ClassCastException.
        this.activity.adapter.changeCursor((Cursor) result);
    }

    @Override
    public final void onFinished(WeakAsyncTask task) {
        // Invisible, so the bar keeps its layout space.
        this.activity.topProgress.setVisibility(View.INVISIBLE);
    }
}
