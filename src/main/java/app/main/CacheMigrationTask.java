/*
 * Runs on-device data migrations keyed by an integer version kept in the default shared
 * preferences, then sets up notification channels. A stored version below 7 runs every cleanup
 * step whose threshold is above it and then records 7. These steps remove preference keys, delete
 * one etag database row and initialize the cache directory under the app's files dir. When no
 * version is stored, 9 is recorded directly, and any other value changes nothing. The channel part
 * runs on every call, whatever the version.
 */
package app.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.IOException;

import files.CacheDirectory;
import velvitor.android.R;
import velvitor.android.VelvitorApp;

public final class CacheMigrationTask implements Runnable {

    public CacheMigrationTask() {
    }

    @Override
    public final void run() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(VelvitorApp.instance);
        // Integer.MAX_VALUE marks a missing key. Because it is above 7, a fresh install skips the
        // migration branch and takes the else-if instead.
        int cacheVer = pref.getInt("cache_ver", Integer.MAX_VALUE);

        // One editor collects all the preference removals, and none of them is saved until the
        // commit at the end of the branch.
        SharedPreferences.Editor edit = pref.edit();

        // Each step below is cumulative: a stored version of 1 runs every step, a stored version
        // of 4 runs only the last two. The version is then stamped at 7; the main screen takes it on to 9.
        if (cacheVer < 7) {
            if (cacheVer < 2) {
                // This step writes to the database at once, outside the editor, so it takes effect
                // even if the later commit fails.
                SQLiteDatabase dB = VelvitorApp.instance.dbHelper.getWritableDatabase();
                dB.execSQL("delete from etags where url = ?",
                        new Object[] { "/api/v1/notifications/status" });
            }

            if (cacheVer < 3) {
                edit.remove("terminal_id");
                edit.remove("my_account_email");
            }

            if (cacheVer < 4) {
                try {
                    // An IOException here is only logged. The version is still stamped below, so
                    // later runs do not retry this step.
                    CacheDirectory.init(VelvitorApp.instance.getFilesDir());
                } catch (IOException io) {
                    AppUtils.logError("failed to init", io);
                }
            }
            if (cacheVer < 5) {
                edit.remove("notification_separate_post");
            }

            if (cacheVer < 7) {
                edit.remove("unread_count");
                edit.remove("dm_count");
                edit.remove("like_receive_has_unread");
                edit.remove("like_receive_read_like_id");
            }

            // Example: a stored 2 skips the etag delete, runs the remaining four steps and ends at
            // 7.
            edit.putInt("cache_ver", 7);
            // commit writes synchronously, so the new version is stored before the channel setup
            // starts.
            edit.commit();
        } else if (cacheVer == Integer.MAX_VALUE) {
            // no version stored yet
            final SharedPreferences prif = PreferenceManager
                    .getDefaultSharedPreferences(VelvitorApp.instance);
            final SharedPreferences.Editor edt = prif.edit();
            // A missing version goes straight to 9, so none of the cleanup steps run.
            edt.putInt("cache_ver", 9);
            edt.commit();
        }

        // notification channels
        Context context = VelvitorApp.instance;
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        {
            // The mention and dm channels use high importance and favorite uses default; all three
            // hide their content on the lock screen through VISIBILITY_PRIVATE.
            NotificationChannel channel = new NotificationChannel("mention", context.getString(R.string.channel_mention), NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nManager.createNotificationChannel(channel);
        }
        {
            NotificationChannel channel = new NotificationChannel("dm", context.getString(R.string.channel_dm), NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nManager.createNotificationChannel(channel);
        }
        {
            NotificationChannel channel = new NotificationChannel("favorite", context.getString(R.string.channel_my_topics), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nManager.createNotificationChannel(channel);
        }
        // This deletion runs on every call, after the three channels are created.
        nManager.deleteNotificationChannel("channel_1");
    }
}
