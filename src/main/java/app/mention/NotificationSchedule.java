/*
 * Holds a do-not-disturb schedule as received from the server and keeps each time in two forms:
 * the raw 24-hour "HH:mm" text and a display form in the device's short time style. The
 * constructor and the time listeners keep both forms in step through formatTime and
 * formatHalfHourIndex.
 */
package app.mention;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.main.AppUtils;

import model.NotificationScheduleResponse;

public final class NotificationSchedule implements Serializable {

    /**
     * Display format, using the short time style of the default locale.
     */
    public static final DateFormat TIME_FORMAT =
            DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
    public static final SimpleDateFormat PARSE_FORMAT =
            new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    public final String timezoneId;
    public boolean enabled;
    public String startTime;
    public String endTime;
    public String startTimeRaw;
    public String endTimeRaw;

    public NotificationSchedule(NotificationScheduleResponse response) {
        timezoneId = response.timezoneId;
        enabled = response.enabled;
        startTimeRaw = response.startTime;
        startTime = formatTime(startTimeRaw);
        endTimeRaw = response.endTime;
        endTime = formatTime(endTimeRaw);
    }

    public static String formatTime(String timeString) {
        String formattedTime;
        try {
            formattedTime = TIME_FORMAT.format(PARSE_FORMAT.parse(timeString));
        } catch (ParseException e) {
            AppUtils.logError("Failed to parse time (" + timeString + ")", e);
            // If parsing fails, the raw text is shown unchanged, so the value stays visible
            // instead of disappearing.
            formattedTime = timeString;
        }
        return formattedTime;
    }

    public static String formatHalfHourIndex(int index) {
        // There are two slots per hour: index 15 gives 15 / 2 = 7 with an odd remainder, so
        // "07:30", and index 0 gives "00:00".
        return String.format(Locale.ENGLISH,
                "%02d:%s",
                index / 2,
                index % 2 == 0 ? "00" : "30");
    }
}
