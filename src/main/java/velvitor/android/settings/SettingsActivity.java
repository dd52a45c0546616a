package velvitor.android.settings;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.api.WeakAsyncTask;
import app.main.AppUtils;
import app.mention.NotificationSchedule;
import app.mention.SettingsFragment;

import model.NotificationScheduleResponse;

import java.io.IOException;

import org.json.JSONException;

import settings.NotificationSettings;

import velvitor.android.R;

/**
 * The settings screen (drawer "application_settings"). It hosts SettingsFragment, loads the
 * device's notification settings from the server and opens DoNotDisturbFragment with the loaded
 * schedule.
 */
public class SettingsActivity extends AppCompatActivity
    implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

  private static final String ROOT_TAG = "settings";

  /** The do-not-disturb schedule; null until the device settings are loaded. */
  public NotificationSchedule settings;

  /** Held here because WeakAsyncTask keeps only a weak reference to its callback. */
  public final WeakAsyncTask.Callback<Void, NotificationSettings> loadCallback =
      new WeakAsyncTask.Callback<Void, NotificationSettings>(this, false) {
        @Override
        public void onSuccess(WeakAsyncTask task, NotificationSettings result) {
          settings = new NotificationSchedule(new NotificationScheduleResponse(
              result.timezoneId, result.scheduledEnabled, result.scheduledStart, result.scheduledEnd));
          SettingsFragment rootFragment = getRootFragment();
          if (rootFragment != null) {
            rootFragment.notificationCategory.showSettings(result.alwaysMobile, settings);
          }
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    if (savedInstanceState == null) {
      // Committed now, so the root preferences exist before the load below can finish.
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.content, new SettingsFragment(), ROOT_TAG)
          .commitNow();
    }
    new LoadDeviceSettingsTask(loadCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /** The root settings screen, also while DoNotDisturbFragment is shown over it. */
  public SettingsFragment getRootFragment() {
    return (SettingsFragment) getSupportFragmentManager().findFragmentByTag(ROOT_TAG);
  }

  /**
   * The "scheduled do not disturb" entry: DoNotDisturbFragment replaces the root screen, with the
   * loaded schedule as its "settings" argument; Back returns to the root.
   */
  @Override
  public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
    DoNotDisturbFragment fragment = new DoNotDisturbFragment();
    Bundle args = new Bundle(1);
    args.putSerializable("settings", settings);
    fragment.setArguments(args);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.content, fragment)
        .addToBackStack(null)
        .commit();
    return true;
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  public static final class LoadDeviceSettingsTask extends WeakAsyncTask<Void, NotificationSettings> {

    public LoadDeviceSettingsTask(WeakAsyncTask.Callback<Void, NotificationSettings> callback) {
      super(callback);
    }

    @Override
    public NotificationSettings computeResult() throws IOException, JSONException {
      return AppUtils.loadDeviceSettings();
    }
  }
}
