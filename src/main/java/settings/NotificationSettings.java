package settings;

/**
 * This device's notification settings as GET /api/v1/devices/settings gives them
 * (AppUtils.loadDeviceSettings): which topics notify on mobile, and the do-not-disturb schedule
 * ("HH:mm" start and end). timezoneId is null while the account has no time zone set.
 */
public final class NotificationSettings {
    public String timezoneId;
    public boolean alwaysMobile;
    public boolean pinnedTopics;
    public boolean recentlyJoinedTopics;
    public boolean groupedTopics;
    public boolean otherTopics;
    public boolean directMessages;
    /**
     * The schedule is kept as text, for example scheduledStart "22:00" and scheduledEnd "07:00";
     * nothing here parses it.
     */
    public boolean scheduledEnabled;
    public String scheduledStart;
    public String scheduledEnd;
}
