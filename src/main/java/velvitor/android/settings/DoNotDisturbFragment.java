package velvitor.android.settings;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.preference.Preference;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import app.mention.DoNotDisturbToggleListener;
import app.mention.EndTimeChangeListener;
import app.mention.NotificationSchedule;
import app.mention.SettingsFragment;
import app.mention.StartTimeChangeListener;
import app.mention.TimezoneHintClickListener;
import app.mention.TimezoneSettingsClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.R;

public class DoNotDisturbFragment extends androidx.preference.b_2 {

  public WeakAsyncTask.Callback<Void, Void> saveTask;

  public NotificationSchedule settings;

  public Preference enabledPref;
  public Preference startTimePref;
  public Preference endTimePref;
  public Preference timezonePref;

  public static void showConfirmDialog(DoNotDisturbFragment fragment, int message_res) {
    final androidx.appcompat.app.f_2.a_2 builder =
        new androidx.appcompat.app.f_2.a_2(fragment.j());
    builder.b(message_res);
    builder.f(R.string.button_yes, new TimezoneSettingsClickListener(fragment));
    builder.d(R.string.button_no, null);
    builder.k();
  }

  public static void saveSettings(DoNotDisturbFragment fragment, NotificationSchedule settings) {
    // This may be null if the fragment is detached. The save still runs, but the activity and root
    // screen are not updated.
    SettingsActivity activity = (SettingsActivity) fragment.j();

    if (fragment.saveTask == null) {
      fragment.saveTask = new WeakAsyncTask.Callback<>(activity, false);
    }
    // Starts the save on the pool without waiting for the server reply. Local state below is
    // updated optimistically.
    new SaveDndSettingsTask(settings, fragment.saveTask)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    if (activity != null) {
      activity.settings = settings;

      SettingsFragment rootFragment = activity.getRootFragment();
      if (rootFragment != null) {
        // Keeps the notification summary on the root settings screen in step with the new
        // schedule.
        rootFragment.notificationCategory.updateSchedule(settings);
      }
    }
  }

  @Override
  public final void Y(String s) {
    a0(s, R.xml.preferences_scheduled_dnd);

    enabledPref = a("notification_do_not_disturb_scheduled_enabled");
    startTimePref = a("notification_do_not_disturb_scheduled_start_time");
    endTimePref = a("notification_do_not_disturb_scheduled_end_time");
    timezonePref = a("notification_do_not_disturb_scheduled_timezone");

    loadSettings();

    // Listeners are attached only after loadSettings, so filling in the initial values does not
    // trigger saves.
    enabledPref.l = new DoNotDisturbToggleListener(this);
    startTimePref.l = new StartTimeChangeListener(this);
    endTimePref.l = new EndTimeChangeListener(this);
    timezonePref.m = new TimezoneHintClickListener(this);
  }

  @Override
  public final void d(Preference preference) {
    String key = preference.s;

    TimePreference.TimePreferenceDialog fragment = new TimePreference.TimePreferenceDialog();
    Bundle args = new Bundle(1);
    args.putString("key", key);
    fragment.W(args);

    fragment.X(this);
    // Opens the half-hour picker for whichever time preference was tapped, keyed by its preference
    // key.
    fragment.d0(y, "");
  }

  public final void loadSettings() {
    // The schedule must already be in the fragment arguments under "settings". If it is missing,
    // the lines below fail on null.
    settings = (NotificationSchedule) m.get("settings");

    // Re-adding the item refreshes the switch state.
    d0.g.G(enabledPref);
    enabledPref.v(settings.enabled);
    d0.g.C(enabledPref);
    startTimePref.v(settings.startTimeRaw);
    startTimePref.y(settings.startTime);
    endTimePref.v(settings.endTimeRaw);
    endTimePref.y(settings.endTime);
    // A null timezone shows a placeholder summary instead of an id.
    if (settings.timezoneId == null) {
      timezonePref.y(timezonePref.h.getString(R.string.summary_no_timezone));
    } else {
      timezonePref.y(settings.timezoneId);
    }
  }

  public static final class SaveDndSettingsTask extends WeakAsyncTask {

    public final NotificationSchedule settings;

    public SaveDndSettingsTask(NotificationSchedule settings, WeakAsyncTask.Callback<Void, Void> callback) {
      super(callback);
      this.settings = settings;
    }

    @Override
    public final Object computeResult() throws JSONException {
      NotificationSchedule scheduledDnd = settings;
      boolean enabled = scheduledDnd.enabled;
      String start = scheduledDnd.startTimeRaw;
      String end = scheduledDnd.endTimeRaw;

      // The body is {"notification":{"doNotDisturb":{"scheduled":{"enabled","start","end"}}}},
      // with start and end in raw "HH:MM" form.
      JSONObject scheduled = new JSONObject();
      scheduled.put("enabled", enabled);
      scheduled.put("start", start);
      scheduled.put("end", end);

      JSONObject doNotDisturb = new JSONObject();
      doNotDisturb.put("scheduled", scheduled);

      JSONObject notification = new JSONObject();
      notification.put("doNotDisturb", doNotDisturb);

      JSONObject settings = new JSONObject();
      settings.put("notification", notification);

      // The response is ignored, and a failure surfaces only through the task's callback.
      VelvitorApi.requestJson("PUT", "/api/v2/devices/settings", settings, VelvitorApi.ignoreResult);

      return null;
    }
  }
}
