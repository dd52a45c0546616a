/*
 * Starts a cache clear when the preference is tapped. It first swaps the category to its clearing
 * item, creates the category's shared callback on first use, and then queues the clear task on the
 * serial executor.
 */
package velvitor.android.settings;

import android.os.AsyncTask;

import androidx.preference.Preference;

import app.mention.ClearCacheCallback;

public final class ClearCacheClickListener implements Preference.OnPreferenceClickListener {

  public final ClearCachePreferenceCategory category;

  public ClearCacheClickListener(ClearCachePreferenceCategory category) {
    this.category = category;
  }

  @Override
  public final boolean onPreferenceClick(Preference pref) {
    ClearCachePreferenceCategory.setClearing(category, true);
    if (category.cacheClearer == null) {
      category.cacheClearer = new ClearCacheCallback(category);
    }

    new ClearCachePreferenceCategory.ClearCacheTask(category.cacheClearer)
        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    // Returning true reports the click as handled.
    return true;
  }
}
