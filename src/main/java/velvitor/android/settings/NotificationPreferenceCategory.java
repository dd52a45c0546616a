package velvitor.android.settings;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.TwoStatePreference;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;
import app.main.AppUtils;
import app.mention.NotificationSchedule;
import app.mention.NotificationSettings;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.R;

/**
 * The notification section of the settings screen. SettingsFragment fills in the activity and the
 * four children and removes them; showSettings adds them back once the device settings are loaded.
 */
public class NotificationPreferenceCategory extends PreferenceCategory {

  public Activity activity;
  public Preference alwaysPreference;
  public ListPreference messagePreference;
  public Preference everyPostPreference;
  public Preference doNotDisturbPreference;

  /** Created on the first save; WeakAsyncTask holds its callback weakly, so it is kept here. */
  public WeakAsyncTask.Callback<Void, Void> saveCallback;

  /**
   * Sends a change of "notification_always" or "notification_message" to the server. The every-post
   * switch has no listener: only this device reads it.
   */
  public final Preference.OnPreferenceChangeListener changeListener = (preference, newValue) -> {
    if (saveCallback == null) {
      saveCallback = new WeakAsyncTask.Callback<>(activity, false);
    }
    if (preference == alwaysPreference) {
      new SaveNotificationSettingTask(saveCallback, (Boolean) newValue, null)
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      String type = (String) newValue;
      // The stored type also filters the unread dots of the other spaces in the main screen.
      NotificationSettings.setNotificationMessageType(activity, type);
      new SaveNotificationSettingTask(saveCallback, null, type)
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    return true;
  };

  public NotificationPreferenceCategory(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Puts the four children back with the loaded values: the server's "always" setting, the stored
   * notification type (MY_TOPICS when none is stored) and the do-not-disturb schedule.
   */
  public void showSettings(boolean alwaysMobile, NotificationSchedule schedule) {
    // Added first: attaching a preference reloads its stored value, which the lines below then
    // replace.
    addPreference(alwaysPreference);
    addPreference(messagePreference);
    addPreference(everyPostPreference);
    addPreference(doNotDisturbPreference);
    ((TwoStatePreference) alwaysPreference).setChecked(alwaysMobile);
    messagePreference.setValue(NotificationSettings.getNotificationMessageType(activity, "MY_TOPICS"));
    updateSchedule(schedule);
  }

  /** Shows the do-not-disturb window, e.g. "10:00 PM - 7:00 AM", or "Off" while it is disabled. */
  public void updateSchedule(NotificationSchedule schedule) {
    doNotDisturbPreference.setSummary(schedule.enabled
        ? getContext().getString(R.string.summary_do_not_disturb_scheduled, schedule.startTime, schedule.endTime)
        : getContext().getString(R.string.summary_do_not_disturb_off));
  }

  /** Saves one setting: "always" (alwaysMobile) when it is non-null, otherwise the message type. */
  public static final class SaveNotificationSettingTask extends WeakAsyncTask<Void, Void> {

    public final Boolean alwaysMobile;
    public final String messageType;

    public SaveNotificationSettingTask(WeakAsyncTask.Callback<Void, Void> callback, Boolean alwaysMobile, String messageType) {
      super(callback);
      this.alwaysMobile = alwaysMobile;
      this.messageType = messageType;
    }

    @Override
    public Void computeResult() throws IOException, JSONException {
      if (alwaysMobile == null) {
        AppUtils.saveNotificationMessageType(messageType);
        return null;
      }
      // The same partial body as the do-not-disturb save: {"notification":{"alwaysMobile":bool}}.
      JSONObject notification = new JSONObject();
      notification.put("alwaysMobile", alwaysMobile.booleanValue());
      JSONObject settings = new JSONObject();
      settings.put("notification", notification);
      VelvitorApi.requestJson("PUT", "/api/v2/devices/settings", settings, VelvitorApi.ignoreResult);
      return null;
    }
  }
}
