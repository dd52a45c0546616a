/*
 * Drives the settings screen as the main drawer opens it, and checks that each choice reaches the
 * device settings stored on the test server or the local preferences. openSettings clicks the
 * drawer entry and builds SettingsActivity from the intent it started. It then waits for the
 * notification category to fill, which shows that the device settings have loaded. openSchedule
 * and pick step into the do-not-disturb screen and its time dialog, while stored and scheduled
 * read back the server's copy. The tests also cover a missing time zone, the cache clearing twice,
 * account deletion and sign-out, and the drawer's do-not-disturb icon under a shifted clock.
 */
package velvitor.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.AccountStore;
import app.main.AppUtils;
import app.mention.NotificationSchedule;
import app.mention.SettingsFragment;
import stubserver.SettingsRoutes;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;
import velvitor.android.login.LoginActivity;
import velvitor.android.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The preference key of the mention-names switch, read back after the app signs in again.
     */
    private static final String MENTION_NAMES = "message_use_user_name_instead_of_unique_id";
    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn();
        shadowOf(VelvitorApp.instance).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance);
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    /** The settings screen as the drawer opens it, once the device settings have loaded. */
    private static ActivityController<SettingsActivity> openSettings() throws Exception {
        Intent intent;
        // The intent is captured before the main screen is closed, and SettingsActivity is built
        // from it, so any extras the drawer adds are kept.
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            main.get().findViewById(R.id.application_settings).performClick();
            intent = shadowOf(main.get()).getNextStartedActivity();
        }
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        NotificationPreferenceCategory notifications = c.get().getRootFragment().notificationCategory;
        // Waits until the category holds exactly four preferences.
        TestSupport.idleUntil(() -> notifications.getPreferenceCount() == 4);
        return c;
    }

    /** Taps the schedule entry and returns the do-not-disturb screen. */
    private static DoNotDisturbFragment openSchedule(SettingsActivity a) {
        a.getRootFragment().notificationCategory.doNotDisturbPreference.performClick();
        // Idling commits the fragment transaction, so findFragmentById returns the new screen.
        shadowOf(Looper.getMainLooper()).idle();
        return (DoNotDisturbFragment) a.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Picks a half-hour slot in the time dialog and taps OK. */
    private static void pick(SettingsActivity a, TimePreference time, int slot) {
        time.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof TimePreference.TimePreferenceDialog) {
                TimePreference.TimePreferenceDialog dialog = (TimePreference.TimePreferenceDialog) f;
                dialog.timePicker.setValue(slot);
                ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // Lets the confirmed time be saved and sent before the caller waits on the server.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A part of the device settings the server stored ("message", "doNotDisturb"). */
    private JSONObject stored(String name) {
        // Reads deviceSettings.notification.<name>. The checked JSONException is wrapped in an
        // AssertionError, so the helper can be used inside lambdas and a missing part fails the
        // test.
        try {
            return ((JSONObject) server.data.get("deviceSettings")).getJSONObject("notification").getJSONObject(name);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private boolean scheduled(String key, Object value) {
        // The expected value sits on the left, so a missing key, for which opt returns null,
        // compares as false.
        return value.equals(stored("doNotDisturb").optJSONObject("scheduled").opt(key));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theSettingsScreenFromTheDrawerSavesEachChoiceShowsLicencesAndDeletesTheAccount() throws Exception {
        try (ActivityController<SettingsActivity> c = openSettings()) {
            SettingsFragment root = c.get().getRootFragment();
            assertEquals("Alice Example", root.accountPreference.getTitle().toString());
            // The account icon arrives after the title, so the test waits for it.
            TestSupport.idleUntil(() -> root.accountPreference.getIcon() != null);
            assertNotNull(root.accountPreference.getIcon());

            // Notify me about: mentions and DMs only.
            ListPreference message = root.notificationCategory.messagePreference;
            assertEquals("MY_TOPICS", message.getValue());
            // Calls the change listener first and stores the value only if the listener accepts
            // it, the same order ListPreference uses for a user's choice.
            if (message.callChangeListener("DM_MENTIONS")) {
                message.setValue("DM_MENTIONS");
            }
            // optBoolean defaults to true here, so a part that is not stored yet keeps the wait
            // going.
            TestSupport.idleUntil(() -> !stored("message").optBoolean("myTopicPost", true));
            JSONObject flags = stored("message");
            assertTrue(flags.getBoolean("mention"));
            // DM_MENTIONS keeps mentions and clears every topic flag checked here.
            assertFalse(flags.getBoolean("myTopicReply") || flags.getBoolean("myTopicLike") || flags.getBoolean("allTopicPost"));
            assertEquals("DM_MENTIONS", prefs.getString("notification_message_type", null));

            // Notifications off on this device.
            root.notificationCategory.alwaysPreference.performClick();
            // optBoolean's false default also ends the wait when the key is absent; the getBoolean
            // below then requires the key to be present.
            TestSupport.idleUntil(() -> !((JSONObject) server.data.get("deviceSettings")).optJSONObject("notification").optBoolean("alwaysMobile"));
            assertFalse(((TwoStatePreference) root.notificationCategory.alwaysPreference).isChecked());
            assertFalse(((JSONObject) server.data.get("deviceSettings")).getJSONObject("notification").getBoolean("alwaysMobile"));

            // Mention names on.
            root.findPreference(MENTION_NAMES).performClick();
            TestSupport.idleUntil(() -> server.data.containsKey("mention"));
            assertTrue(((JSONObject) server.data.get("mention")).getBoolean("useFullName"));

            // Usage tracking off.
            root.findPreference("opt_out_tracking").performClick();
            // Checked with no wait, so the opt-out takes effect within the click.
            assertTrue(VelvitorApp.instance.analytics.getMixpanel().hasOptedOutTracking());

            // Licences.
            root.findPreference("license").performClick();
            Intent licences = shadowOf(c.get()).getNextStartedActivity();
            try (ActivityController<LicenseActivity> l = Robolectric.buildActivity(LicenseActivity.class, licences).setup()) {
                WebView page = l.get().findViewById(R.id.webview);
                assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
                try (InputStream in = l.get().getAssets().open("licenses.html")) {
                    // Reads the bundled asset directly to confirm that it exists and lists a
                    // library.
                    assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("OkHttp"));
                }
            }

            // Delete account: asked first, then the sign-in screen signs out and opens the account page.
            root.findPreference("delete_account").performClick();
            // The deletion is confirmed in a dialog before anything else happens.
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent deletion = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), deletion.getComponent().getClassName());
            assertTrue(deletion.getBooleanExtra("deletion", false));
            // Sign-out ends by deleting the cache directory.
            File cache = VelvitorApp.instance.getExternalCacheDir() != null
                ? VelvitorApp.instance.getExternalCacheDir() : VelvitorApp.instance.getCacheDir();
            // The directory is made to exist, so its removal afterwards shows that sign-out
            // deleted it.
            assertTrue(cache.isDirectory() || cache.mkdirs());
            try (ActivityController<LoginActivity> l = Robolectric.buildActivity(LoginActivity.class, deletion).setup()) {
                TestSupport.idleUntil(() -> !cache.exists());
                assertFalse(prefs.contains("access_token"));
                assertEquals(-1, AccountStore.getMyAccountId());
                // After sign-out, the deletion flow opens the account page in a browser with
                // ACTION_VIEW.
                Intent page = shadowOf(l.get()).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, page.getAction());
                assertEquals("https://apps.example/profile/account", page.getDataString());
            }
        }

        // A fresh install of the app, signed in again, reads the mention setting back at start-up.
        prefs.edit().remove(MENTION_NAMES).commit();
        TestSupport.signIn();
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            TestSupport.idleUntil(() -> prefs.getBoolean(MENTION_NAMES, false));
            assertTrue(prefs.getBoolean(MENTION_NAMES, false));
        }
    }

    @Test
    public void aDoNotDisturbScheduleLandsOnTheServerAndTheDrawerShowsItsIconWithinIt() throws Exception {
        try (ActivityController<SettingsActivity> c = openSettings()) {
            SettingsActivity a = c.get();
            DoNotDisturbFragment dnd = openSchedule(a);
            // The summary shows the time zone the server holds for the account.
            assertEquals("Asia/Tokyo", dnd.timezonePref.getSummary().toString());

            // Each step waits for the server before the next, so the three changes arrive one at a
            // time.
            dnd.enabledPref.performClick();
            TestSupport.idleUntil(() -> scheduled("enabled", true));
            pick(a, dnd.startTimePref, 44);
            TestSupport.idleUntil(() -> scheduled("start", "22:00"));
            pick(a, dnd.endTimePref, 14);
            TestSupport.idleUntil(() -> scheduled("end", "07:00"));

            JSONObject scheduled = stored("doNotDisturb").getJSONObject("scheduled");
            assertTrue(scheduled.getBoolean("enabled"));
            assertEquals("22:00", scheduled.getString("start"));
            assertEquals("07:00", scheduled.getString("end"));
            assertTrue(((TwoStatePreference) dnd.enabledPref).isChecked());
            // The summary uses the dialog's label for the chosen slot.
            assertEquals(TimePreference.timeLabels[44], dnd.startTimePref.getSummary().toString());
            assertEquals(a.getString(R.string.summary_do_not_disturb_scheduled,
                    NotificationSchedule.formatTime("22:00"), NotificationSchedule.formatTime("07:00")),
                a.getRootFragment().notificationCategory.doNotDisturbPreference.getSummary().toString());
        }
        // The main screen fetches the schedule with the notification status, and its drawer shows
        // the do-not-disturb icon while the device's clock is within it: past midnight here.
        TimeZone zone = TimeZone.getDefault();
        // Gives the offset in the range -12 to +11 that makes the local hour 0. For example, at
        // 15:xx UTC, floorMod(12 − 15, 24) − 12 = 21 − 12 = 9, so the local time is 00:xx, inside
        // the 22:00–07:00 window.
        int hoursToMidnight = Math.floorMod(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24) - 12;
        // The previous default is restored in the finally block, so later tests keep the real
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hoursToMidnight)));
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = c.get();
            main.drawerLayout.openDrawer(GravityCompat.START, false);
            TestSupport.idleUntil(() -> main.drawerContent.spaceList.getChildCount() > 0);
            for (int i = 0; i < main.drawerContent.spaceList.getChildCount(); i++) {
                View row = main.drawerContent.spaceList.getChildAt(i);
                if ("Demo Space".contentEquals(((TextView) row.findViewById(R.id.space_name_text)).getText())) {
                    row.performClick();
                }
            }
            // The "" default makes contains fail until the main screen has stored the status with
            // the schedule.
            TestSupport.idleUntil(() -> prefs.getString("global_notification_settings", "").contains("07:00"));
            JSONObject scheduled = new JSONObject(prefs.getString("global_notification_settings", "{}"))
                .getJSONObject("doNotDisturb").getJSONObject("scheduled");
            assertTrue(scheduled.getBoolean("enabled"));
            assertEquals("07:00", scheduled.getString("end"));

            // Closed and opened again, so the icon is checked on a drawer opened after the
            // schedule was stored locally.
            main.drawerLayout.closeDrawer(GravityCompat.START, false);
            main.drawerLayout.openDrawer(GravityCompat.START, false);
            assertEquals(View.VISIBLE, main.drawerContent.notificationStatusImage.getVisibility());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void enablingDoNotDisturbWithoutATimeZoneAsksToSetItOnTheWeb() throws Exception {
        // The account has no time zone on the server.
        SettingsRoutes.setTimezone(server, null);
        try (ActivityController<SettingsActivity> c = openSettings()) {
            DoNotDisturbFragment dnd = openSchedule(c.get());
            assertEquals(c.get().getString(R.string.summary_no_timezone), dnd.timezonePref.getSummary().toString());

            dnd.enabledPref.performClick();
            AlertDialog ask = latestDialog();
            assertEquals(c.get().getString(R.string.message_no_timezone),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            // The switch stays off while the dialog asks.
            assertFalse(((TwoStatePreference) dnd.enabledPref).isChecked());

            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent web = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            // The link opens the time zone field of the profile settings page under the account
            // base URL.
            assertEquals(AppUtils.getAccountBaseUrl() + "/account/settings/profile#timezone-field", web.getDataString());
            shadowOf(Looper.getMainLooper()).idle();
            // Leaving for the web does not enable the schedule on the server.
            assertFalse(stored("doNotDisturb").getJSONObject("scheduled").getBoolean("enabled"));
        }
    }

    @Test
    public void clearingTheCacheShowsProgressThenTheMessageEachTime() throws Exception {
        try (ActivityController<SettingsActivity> c = openSettings()) {
            ClearCachePreferenceCategory cache = c.get().getRootFragment().findPreference("category_clear_cache");
            // Runs twice to show that clearing works again after the first run has finished.
            for (int round = 0; round < 2; round++) {
                // Resets the toast record, so the toast found below belongs to this round.
                ShadowToast.reset();
                cache.clearCacheItem.performClick();
                // The swap to a progress bar is checked before any idling, so it happens within
                // the click.
                assertNull(cache.findPreference("clear_cache"));
                assertNotNull(cache.findPreference("clear_cache_progressbar"));

                TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
                assertEquals(c.get().getString(R.string.message_clear_cache_finished), ShadowToast.getTextOfLatestToast());
                assertNotNull(cache.findPreference("clear_cache"));
                assertNull(cache.findPreference("clear_cache_progressbar"));
            }
        }
        // The cache was filled again: my account and the spaces the main list shows.
        try (android.database.Cursor spaces = VelvitorApp.instance.dbHelper.getReadableDatabase()
                .rawQuery("select key from spaces where order_no is not null order by order_no", null)) {
            assertEquals(2, spaces.getCount());
        }
        // The account data was fetched again after the clear.
        assertEquals("Alice Example", AccountStore.getMyFullName());
    }
}
