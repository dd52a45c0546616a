/*
 * Holds the clear-cache and clearing items of a settings category, along with the task that clears
 * the cache. setClearing keeps one item on screen while the other is hidden. ClearCacheTask
 * deletes all cached data, syncs the user's own account, and then reloads the cache, in that
 * order.
 */
package velvitor.android.settings;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.main.AppUtils;
import app.api.WeakAsyncTask;
import app.mention.ClearCacheCallback;
import app.db.AccountStore;

import org.json.JSONException;

public class ClearCachePreferenceCategory extends PreferenceCategory {

  public Preference clearCacheItem;
  public Preference clearingItem;

  /**
   * Created by the click listener on the first tap and reused for later clears, so every clear
   * task of this category shares one callback.
   */
  public ClearCacheCallback cacheClearer;
  public Activity activity;

  public ClearCachePreferenceCategory(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  // Swaps which of the two items is shown while the cache is being cleared.
  public static void setClearing(ClearCachePreferenceCategory category, boolean ing) {
    if (!ing) {
      category.removePreference(category.clearingItem);
      category.addPreference(category.clearCacheItem);
    } else {
      category.addPreference(category.clearingItem);
      category.removePreference(category.clearCacheItem);
    }
  }

  public static final class ClearCacheTask extends WeakAsyncTask {

    public ClearCacheTask(ClearCacheCallback callback) {
      super(callback);
    }

    @Override
    public final Object computeResult() throws JSONException {
      AppUtils.deleteAllCache();

      // If the account sync throws JSONException, the task stops here, so the cache stays deleted
      // and is not reloaded.
      AccountStore.syncMyAccount();

      AppUtils.reloadCache();

      // There is no result value; the callback only learns that the task ended.
      return null;
    }
  }
}
