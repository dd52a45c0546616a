package app.api;

/**
 * Clock-time checks on "HH:mm" texts, which compare correctly as strings.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * True when now lies in [start, end). A range whose end is before its start wraps midnight,
     * so 22:00 to 07:00 holds 23:30 and 06:59 but not 07:00. Equal start and end hold nothing.
     */
    public static boolean isInRange(String start, String end, String now) {
        // This only works for zero-padded "HH:mm": "7:00" sorts after "22:00". For 09:00 to 17:00,
        // 09:00 is in range and 17:00 is not.
        if (start.compareTo(end) <= 0) {
            return start.compareTo(now) <= 0 && now.compareTo(end) < 0;
        }
        return start.compareTo(now) <= 0 || now.compareTo(end) < 0;
    }
}
