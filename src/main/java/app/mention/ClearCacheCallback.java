/*
 * Finishes a cache clear started from the settings screen. Success and error both take the
 * category out of its clearing state, and only success also shows a short toast.
 */
package app.mention;

import android.widget.Toast;

import app.api.WeakAsyncTask;

import velvitor.android.R;
import velvitor.android.settings.ClearCachePreferenceCategory;

public final class ClearCacheCallback extends WeakAsyncTask.Callback {

    public final ClearCachePreferenceCategory category;

    public ClearCacheCallback(ClearCachePreferenceCategory category) {
        super(null, false);
        this.category = category;
    }

    @Override
    public final void onSuccess(WeakAsyncTask task, Object result) {
        ClearCachePreferenceCategory.setClearing(category, false);
        // The toast is built on the application context, while its text still comes from the
        // category's activity.
        Toast.makeText(category.activity.getApplicationContext(),
                category.activity.getText(R.string.message_clear_cache_finished),
                Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public final void onError(WeakAsyncTask task, Exception exception) {
        ClearCachePreferenceCategory.setClearing(category, false);
    }
}
