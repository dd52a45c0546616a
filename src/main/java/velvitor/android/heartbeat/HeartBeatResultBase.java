/*
 * Value type that pairs a user agent with the dates it was used on.
 */
package velvitor.android.heartbeat;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class HeartBeatResultBase {

    public abstract List<String> getUsedDates();

    public abstract String getUserAgent();
}
