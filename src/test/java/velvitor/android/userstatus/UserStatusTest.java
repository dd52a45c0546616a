/*
 * Exercises the user status screen end to end against a stub server. Each test starts signed in on
 * the main screen with the demo space picked in the drawer. Every open goes through the drawer
 * item and builds a fresh screen from the intent it started. Tests fill the form, save, and read
 * back the JSON status that the stub stored for user 1 of the demo space, along with the drawer's
 * notifications-off indicator. Clear-at times are compared with the threetenbp clock the app
 * reads, within 60 seconds. Tests that depend on the time of day set the default zone through
 * zoneAt and restore it in a finally block.
 */
package velvitor.android.userstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.MainRoutes;
import stubserver.StatusRoutes;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.TestSupport;
import velvitor.android.main.MainActivity;
import velvitor.android.userstatus.views.UserStatusEditText;

@RunWith(RobolectricTestRunner.class)
public class UserStatusTest {
    private StubServer server;
    private ActivityController<MainActivity> main;

    /** Signed in, on the main screen with the demo space picked in the drawer. */
    @Before
    public void openMainScreen() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn();
        // Stores an instant one year ahead as the demo space's paid value on the stub server.
        MainRoutes.setPaid(server, "demo", Instant.now().plus(365, ChronoUnit.DAYS).toString());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        // Space rows appear only after the fetch, so the loop below would otherwise scan an empty
        // list.
        TestSupport.idleUntil(() -> activity.drawerContent.spaceList.getChildCount() > 0);
        // There is no break, so every row showing "Demo Space" is clicked.
        for (int i = 0; i < activity.drawerContent.spaceList.getChildCount(); i++) {
            View row = activity.drawerContent.spaceList.getChildAt(i);
            if ("Demo Space".contentEquals(((TextView) row.findViewById(R.id.space_name_text)).getText())) {
                row.performClick();
            }
        }
        TestSupport.settle();
    }

    @After
    public void stopServer() throws InterruptedException {
        // The activity is closed before the server stops, so its teardown can still reach the
        // server.
        main.close();
        TestSupport.stopServer();
    }

    /** Opens the user status screen from the drawer's item, as the user does. */
    private UserStatusSettingScreen openFromDrawer() {
        MainActivity activity = main.get();
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        activity.drawerContent.findViewById(R.id.user_status_settings).performClick();
        // This consumes the next queued start, so each call sees the intent from its own click.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserStatusSettingScreen.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the screen is built and set up here from that
        // intent.
        return Robolectric.buildActivity(UserStatusSettingScreen.class, started).setup().get();
    }

    private static void save(UserStatusSettingScreen screen) throws InterruptedException {
        // The latest toast is kept so that a refusal is detected by a different toast object, even
        // if the text repeats.
        Toast before = ShadowToast.getLatestToast();
        screen.findViewById(R.id.saveButton).performClick();
        // Save either finishes the screen on success or shows a toast on refusal; either ends the
        // wait.
        TestSupport.idleUntil(() -> screen.isFinishing() || ShadowToast.getLatestToast() != before);
    }

    private JSONObject serverStatus() {
        Object status = StatusRoutes.userStatus(server, "demo", 1);
        // Any value that is not a JSONObject, including an absent status, yields null, which is
        // what tests compare against for "no status".
        return status instanceof JSONObject ? (JSONObject) status : null;
    }

    @Test
    public void settingAStatusStoresItAndTheDrawerShowsNotificationsOff() throws Exception {
        UserStatusSettingScreen screen = openFromDrawer();
        // Nothing typed: refused, and the screen stays.
        save(screen);
        assertFalse(screen.isFinishing());
        assertEquals(null, serverStatus());

        ((TextView) screen.findViewById(R.id.userStatusMessageInput)).setText("in a meeting");
        ((Spinner) screen.findViewById(R.id.clearAtSpinner)).setSelection(2);
        ((Switch) screen.findViewById(R.id.disableNotificationSwitch)).setChecked(true);
        save(screen);

        assertTrue(screen.isFinishing());
        JSONObject status = serverStatus();
        assertEquals("in a meeting", status.getString("message"));
        // The message has no leading emoji, yet a speech-balloon shortcode is stored, so the app
        // supplies it.
        assertEquals(":speech_balloon:", status.getString("emoji"));
        assertTrue(status.getBoolean("isNotificationDisabled"));
        // Counted on the clock the app reads (threetenbp's): in a long run Robolectric's sandbox
        // clock there may stand minutes behind the JVM's.
        long inAnHour = org.threeten.bp.Instant.now().plusSeconds(3600).toEpochMilli();
        assertEquals(inAnHour, Instant.parse(status.getString("clearAt")).toEpochMilli(), 60000);

        MainActivity activity = main.get();
        // Closing and reopening the drawer makes it show the newly stored status.
        activity.drawerLayout.closeDrawer(GravityCompat.START, false);
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        assertEquals(View.VISIBLE, activity.drawerContent.notificationStatusImage.getVisibility());

        UserStatusSettingScreen again = openFromDrawer();
        // A stored status reopens the screen in view mode, with the message and clear-at time
        // shown.
        assertEquals("in a meeting", ((TextView) again.findViewById(R.id.messageView)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.clearAtView).getVisibility());
    }

    @Test
    public void aCustomTimeIsPickedAtTheHalfHourAndSavedAsThatInstant() throws Exception {
        UserStatusSettingScreen screen = openFromDrawer();
        ((TextView) screen.findViewById(R.id.userStatusMessageInput)).setText("in a meeting");
        // The status is saved first so that the next open is in view mode, where Edit must be
        // pressed before changing options.
        save(screen);

        screen = openFromDrawer();
        screen.findViewById(R.id.editButton).performClick();
        Spinner spinner = screen.findViewById(R.id.clearAtSpinner);
        // Position 6 is "Custom", which reveals the date and time rows.
        spinner.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.customDateTimeContainer).getVisibility());

        LocalDate tomorrow = LocalDate.now().plusDays(1);
        screen.findViewById(R.id.customDateValueLabel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) screen.getSupportFragmentManager().findFragmentByTag("CustomDateDialog");
        // The picker takes zero-based months, so for example March is passed as 2.
        date.onDayOfMonthSelected(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        date.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tomorrow.toString(), ((TextView) screen.findViewById(R.id.customDateValueLabel)).getText().toString());

        screen.findViewById(R.id.customTimeValueLabel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) screen.getSupportFragmentManager().findFragmentByTag("CustomTimeDialog");
        // The picker rejects 9:15 but accepts 9:30.
        assertTrue(time.isOutOfRange(new Timepoint(9, 15)));
        assertFalse(time.isOutOfRange(new Timepoint(9, 30)));
        ((RadialPickerLayout) time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker)).setTime(new Timepoint(9, 30));
        time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9:30 AM", ((TextView) screen.findViewById(R.id.customTimeValueLabel)).getText().toString());

        save(screen);
        assertTrue(screen.isFinishing());
        // The picked wall time is read in the system default zone to get the expected instant.
        Instant expected = tomorrow.atTime(9, 30).atZone(ZoneId.systemDefault()).toInstant();
        assertEquals(expected, Instant.parse(serverStatus().getString("clearAt")));
    }

    @Test
    public void clearingRemovesTheStatus() throws Exception {
        UserStatusSettingScreen screen = openFromDrawer();
        ((TextView) screen.findViewById(R.id.userStatusMessageInput)).setText("in a meeting");
        ((Switch) screen.findViewById(R.id.disableNotificationSwitch)).setChecked(true);
        save(screen);
        assertNotNull(serverStatus());

        screen = openFromDrawer();
        screen.findViewById(R.id.clearButton).performClick();
        // The method reference binds to this screen, since screen is reassigned below.
        UserStatusSettingScreen cleared = screen;
        TestSupport.idleUntil(cleared::isFinishing);
        assertTrue(cleared.isFinishing());
        assertEquals(null, serverStatus());

        MainActivity activity = main.get();
        activity.drawerLayout.closeDrawer(GravityCompat.START, false);
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        assertEquals(View.GONE, activity.drawerContent.notificationStatusImage.getVisibility());
        screen = openFromDrawer();
        // With no status, the screen opens in edit mode: there is no Edit button, and Save is
        // shown.
        assertEquals(View.GONE, screen.findViewById(R.id.editButton).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.saveButton).getVisibility());
    }

    /** A zone where the local hour is now the given one. */
    private static TimeZone zoneAt(int hour) {
        // Shifts into the range -12 to 11 hours: for example, hour 16 at 22:00 UTC gives
        // floorMod(6, 24) - 12 = -6, so the zone is GMT-06:00.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneId.of("UTC")).getHour() + 12, 24) - 12;
        // The format %+03d pads with sign and two digits, so -6 becomes "-06" and 9 becomes "+09".
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", offset));
    }

    @Test
    public void eachClearTimeOptionIsCountedFromNow() throws Exception {
        TimeZone defaultZone = TimeZone.getDefault();
        // At a local hour of 16, "Today" and "8 hours" fall on different days.
        TimeZone.setDefault(zoneAt(16));
        try {
            Spinner spinner = openFromDrawer().findViewById(R.id.clearAtSpinner);
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < spinner.getCount(); i++) {
                labels.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
            }
            assertEquals(List.of("Today", "30 minutes", "1 hour", "2 hours", "4 hours", "8 hours", "Custom", "Never"), labels);

            // "Today" is expected to clear at the start of the next local day.
            Instant midnight = LocalDate.now(ZoneId.systemDefault()).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant();
            // This is taken once before the loop, so the 60-second tolerance must also cover the
            // loop's run time.
            long in8Hours = org.threeten.bp.Instant.now().plusSeconds(8 * 3600).toEpochMilli();
            // The options are Today, 8 hours and Never, by position in the label list.
            int[] options = {0, 5, 7};
            for (int option : options) {
                UserStatusSettingScreen screen = openFromDrawer();
                // Only the first pass finds no status; later passes open in view mode and need
                // Edit.
                if (screen.findViewById(R.id.editButton).getVisibility() == View.VISIBLE) {
                    screen.findViewById(R.id.editButton).performClick();
                }
                ((TextView) screen.findViewById(R.id.userStatusMessageInput)).setText("busy");
                ((Spinner) screen.findViewById(R.id.clearAtSpinner)).setSelection(option);
                save(screen);
                JSONObject status = serverStatus();
                if (option == 0) {
                    assertEquals(midnight, Instant.parse(status.getString("clearAt")));
                } else if (option == 5) {
                    assertEquals(in8Hours, Instant.parse(status.getString("clearAt")).toEpochMilli(), 60000);
                } else {
                    // "Never" stores a JSON null clear-at rather than omitting it.
                    assertTrue(status.isNull("clearAt"));
                }
            }
        } finally {
            // This restores the zone so that later tests see the original default.
            TimeZone.setDefault(defaultZone);
        }
    }

    /** Taps the empty message box; answers the message of the first suggestion it lists. */
    private static String firstSuggestion(UserStatusEditText box) {
        // A bare ACTION_UP at (0,0) is delivered straight to the box, as a tap would be.
        box.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Advances the main looper's clock 200 ms, running what is due in that time, such as
        // showing the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return ((TextView) box.listPopupWindow.getListView().getChildAt(0).findViewById(R.id.messageView)).getText().toString();
    }

    @Test
    public void suggestionsFillTheFormAndTheLeadingEmojiIsSentAsItsShortcode() throws Exception {
        TimeZone defaultZone = TimeZone.getDefault();
        try {
            // At noon, the lunch suggestion is listed first.
            TimeZone.setDefault(zoneAt(12));
            assertEquals("Out for lunch", firstSuggestion(openFromDrawer().findViewById(R.id.userStatusMessageInput)));

            TimeZone.setDefault(zoneAt(16));
            UserStatusSettingScreen screen = openFromDrawer();
            UserStatusEditText text = screen.findViewById(R.id.userStatusMessageInput);
            // Away, In a meeting, ...: no lunch in the afternoon.
            assertEquals("Away", firstSuggestion(text));
            // Index 1 is "In a meeting", the second in the afternoon list.
            text.listPopupWindow.performItemClick(1);
            // The suggestion puts its emoji and a space before the message text.
            assertTrue(text.getText().toString(), text.getText().toString().endsWith(" In a meeting"));
            // The suggestion also sets "30 minutes" and turns notifications off.
            assertEquals(1, ((Spinner) screen.findViewById(R.id.clearAtSpinner)).getSelectedItemPosition());
            assertTrue(((Switch) screen.findViewById(R.id.disableNotificationSwitch)).isChecked());
            save(screen);
            JSONObject status = serverStatus();
            // The leading emoji is stored only as its shortcode and is stripped from the message.
            assertEquals(":spiral_note_pad:", status.getString("emoji"));
            assertEquals("In a meeting", status.getString("message"));
            assertEquals(org.threeten.bp.Instant.now().plusSeconds(30 * 60).toEpochMilli(), Instant.parse(status.getString("clearAt")).toEpochMilli(), 60000);

            // A skin tone the chosen emoji does not carry is not sent with it.
            screen = openFromDrawer();
            screen.findViewById(R.id.editButton).performClick();
            ((TextView) screen.findViewById(R.id.userStatusMessageInput)).setText("\uD83E\uDD37\u200D\u2642\uD83C\uDFFD busy");
            save(screen);
            assertEquals(":shrug:", serverStatus().getString("emoji"));
        } finally {
            TimeZone.setDefault(defaultZone);
        }
    }
}
