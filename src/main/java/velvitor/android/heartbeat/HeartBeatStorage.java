package velvitor.android.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Keeps the days on which the app was used, in shared preferences: each user agent is a key whose
 * value is the set of its UTC dates ("yyyy-MM-dd"). Other keys hold plain values and are not
 * heartbeats.
 */
public final class HeartBeatStorage {
    private static final String LAST_STORED_DATE = "last-used-date";
    private static final String LAST_GLOBAL_CHECK = "last-global-check";

    public final SharedPreferences preferences;

    public HeartBeatStorage(Context context, String persistenceKey) {
        // Each persistenceKey gets its own preferences file, so storages with different keys keep
        // separate heartbeats.
        this.preferences = context.getSharedPreferences("HeartBeatStorage" + persistenceKey, Context.MODE_PRIVATE);
    }

    /**
     * True at the first check of each UTC day; that check stores its time, so later checks on the
     * same day answer false.
     */
    public synchronized boolean shouldRecordDate(long millis) {
        // The contains check keeps a missing value from being read as the 0 default.
        if (preferences.contains(LAST_GLOBAL_CHECK)
                && formatDate(preferences.getLong(LAST_GLOBAL_CHECK, 0)).equals(formatDate(millis))) {
            return false;
        }
        // commit writes synchronously, so the day counts as checked even if the process ends right
        // after.
        preferences.edit().putLong(LAST_GLOBAL_CHECK, millis).commit();
        return true;
    }

    public String formatDate(long millis) {
        // A new format is made on each call because SimpleDateFormat is not thread-safe. In UTC,
        // 86400000 ms formats as "1970-01-02" in every time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Removes the date from the user agent that holds it (the day has been reported already); an
     * agent left without dates is removed.
     */
    public synchronized void removeUsedDate(String date) {
        String userAgent = findUserAgent(date);
        if (userAgent == null) {
            return;
        }
        // The set is copied because the one getStringSet returns must not be modified.
        Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, new HashSet<>()));
        dates.remove(date);
        if (dates.isEmpty()) {
            preferences.edit().remove(userAgent).commit();
        } else {
            preferences.edit().putStringSet(userAgent, dates).commit();
        }
    }

    /**
     * Stores the day of millis under the user agent. A day already handled (stored, or removed by
     * removeUsedDate) is not stored again; only a changed user agent takes the stored day over.
     */
    public synchronized void storeHeartBeat(long millis, String userAgent) {
        String date = formatDate(millis);
        if (date.equals(preferences.getString(LAST_STORED_DATE, ""))) {
            String storedUserAgent = findUserAgent(date);
            // The day is already held by this agent, or was removed as reported, so it is not
            // stored again.
            if (storedUserAgent == null || storedUserAgent.equals(userAgent)) {
                return;
            }
            // A different agent now takes the day over from the agent that held it.
            removeUsedDate(date);
        }
        Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, new HashSet<>()));
        dates.add(date);
        // The set and LAST_STORED_DATE go in one commit, so they change together.
        preferences.edit().putStringSet(userAgent, dates).putString(LAST_STORED_DATE, date).commit();
    }

    public synchronized List<HeartBeatResultBase> getAllHeartBeats() {
        ArrayList<HeartBeatResultBase> results = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Only Set values count, so the two bookkeeping keys (a String and a long) are
            // skipped.
            if (entry.getValue() instanceof Set) {
                results.add(new HeartBeatResultValue(entry.getKey(), new ArrayList<>((Set<?>) entry.getValue())));
            }
        }
        return results;
    }

    public synchronized void deleteAllHeartBeats() {
        SharedPreferences.Editor editor = preferences.edit();
        // The bookkeeping keys stay, so a day already stored is not stored again after this.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }

    /**
     * Callers hold the lock. If several agents hold the date, which one is returned is not fixed.
     */
    private String findUserAgent(String date) {
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set && ((Set<?>) entry.getValue()).contains(date)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
