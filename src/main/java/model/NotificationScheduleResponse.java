package model;

/**
 * The do-not-disturb schedule as the server sends it: start and end are "HH:mm"; timezoneId is
 * null while the account has no time zone set.
 */
public final class NotificationScheduleResponse {
    public final String timezoneId;
    public final boolean enabled;
    /**
     * Kept as the server's "HH:mm" text, such as "22:00"; nothing is parsed here.
     */
    public final String startTime;
    public final String endTime;

    public NotificationScheduleResponse(String timezoneId, boolean enabled, String startTime, String endTime) {
        this.timezoneId = timezoneId;
        this.enabled = enabled;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
