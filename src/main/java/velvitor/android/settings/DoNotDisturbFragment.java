/*
 * Edits the scheduled do-not-disturb settings. onCreatePreferences inflates the screen, finds the
 * four preferences, fills them from the "settings" argument through loadSettings, and then
 * attaches the change and click listeners. Those listeners save through saveSettings, which queues
 * a PUT of the schedule and at once updates the activity's copy and the root fragment's
 * notification summary. onDisplayPreferenceDialog answers every dialog request with a half-hour
 * TimePreference picker.
 */
package velvitor.android.settings;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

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

public class DoNotDisturbFragment extends PreferenceFragmentCompat {

  public WeakAsyncTask.Callback<Void, Void> saveCallback;

  public NotificationSchedule settings;

  public Preference enabledPref;
  public TimePreference startTimePref;
  public TimePreference endTimePref;
  public Preference timezonePref;

  /**
   * Only "yes" has a listener (a TimezoneSettingsClickListener built on this fragment); "no" just
   * dismisses the dialog.
   */
  public static void showConfirmDialog(DoNotDisturbFragment fragment, int message_res) {
    final AlertDialog.Builder builder =
        new AlertDialog.Builder(fragment.getActivity());
    builder.setMessage(message_res);
    builder.setPositiveButton(R.string.button_yes, new TimezoneSettingsClickListener(fragment));
    builder.setNegativeButton(R.string.button_no, null);
    builder.show();
  }

  public static void saveSettings(DoNotDisturbFragment fragment, NotificationSchedule settings) {
    // The cast fails if the fragment sits in any activity other than SettingsActivity. A detached
    // fragment yields null, which passes the cast.
    SettingsActivity activity = (SettingsActivity) fragment.getActivity();

    // Built once per fragment, so every later save reuses the first activity it was given.
    if (fragment.saveCallback == null) {
      fragment.saveCallback = new WeakAsyncTask.Callback<>(activity, false);
    }
    // Starts the save without waiting for the server reply; the serial executor sends the saves in
    // the order they were made. Local state below is updated optimistically.
    new SaveDndSettingsTask(settings, fragment.saveCallback)
        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);

    // When detached, the save is still queued but no local state is touched.
    if (activity != null) {
      activity.settings = settings;

      SettingsFragment rootFragment = activity.getRootFragment();
      if (rootFragment != null) {
        rootFragment.notificationCategory.updateSchedule(settings);
      }
    }
  }

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String s) {
    setPreferencesFromResource(R.xml.preferences_scheduled_dnd, s);

    // These keys must match the XML. findPreference returns null for an unknown key, and the
    // listener wiring below would then throw.
    enabledPref = findPreference("notification_do_not_disturb_scheduled_enabled");
    startTimePref = findPreference("notification_do_not_disturb_scheduled_start_time");
    endTimePref = findPreference("notification_do_not_disturb_scheduled_end_time");
    timezonePref = findPreference("notification_do_not_disturb_scheduled_timezone");

    // Runs after the four lookups because it writes into each of those preferences.
    loadSettings();

    enabledPref.setOnPreferenceChangeListener(new DoNotDisturbToggleListener(this));
    startTimePref.setOnPreferenceChangeListener(new StartTimeChangeListener(this));
    endTimePref.setOnPreferenceChangeListener(new EndTimeChangeListener(this));
    timezonePref.setOnPreferenceClickListener(new TimezoneHintClickListener(this));
  }

  @Override
  public final void onDisplayPreferenceDialog(Preference preference) {
    // PreferenceDialogFragmentCompat finds its preference through the "key" argument and the
    // target fragment, so both must be set before show.
    String key = preference.getKey();

    TimePreference.TimePreferenceDialog fragment = new TimePreference.TimePreferenceDialog();
    Bundle args = new Bundle(1);
    args.putString("key", key);
    fragment.setArguments(args);

    fragment.setTargetFragment(this, 0);
    fragment.show(getParentFragmentManager(), "");
  }

  public final void loadSettings() {
    // Throws if the arguments are missing. The raw times go to the time preferences to pick a
    // picker slot, for example "22:45" gives slot 45, while the formatted times become the
    // summaries.
    settings = (NotificationSchedule) getArguments().getSerializable("settings");

    // Re-adding the item refreshes the switch state.
    getPreferenceScreen().removePreference(enabledPref);
    ((TwoStatePreference) enabledPref).setChecked(settings.enabled);
    getPreferenceScreen().addPreference(enabledPref);
    startTimePref.onSetInitialValue(settings.startTimeRaw);
    startTimePref.setSummary(settings.startTime);
    endTimePref.onSetInitialValue(settings.endTimeRaw);
    endTimePref.setSummary(settings.endTime);
    // A null timezone shows placeholder text in place of an id.
    if (settings.timezoneId == null) {
      timezonePref.setSummary(timezonePref.getContext().getString(R.string.summary_no_timezone));
    } else {
      timezonePref.setSummary(settings.timezoneId);
    }
  }

  public static final class SaveDndSettingsTask extends WeakAsyncTask {

    public final NotificationSchedule settings;

    public SaveDndSettingsTask(NotificationSchedule settings, WeakAsyncTask.Callback<Void, Void> callback) {
      super(callback);
      this.settings = settings;
    }

    /**
     * Builds {"notification":{"doNotDisturb":{"scheduled":{"enabled","start","end"}}}} from the
     * schedule and sends it with PUT, ignoring the reply. The local named settings below shadows
     * the field, which is read first.
     */
    @Override
    public final Object computeResult() throws JSONException {
      NotificationSchedule scheduledDnd = settings;
      boolean enabled = scheduledDnd.enabled;
      String start = scheduledDnd.startTimeRaw;
      String end = scheduledDnd.endTimeRaw;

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

      VelvitorApi.requestJson("PUT", "/api/v2/devices/settings", settings, VelvitorApi.ignoreResult);

      return null;
    }
  }
}
