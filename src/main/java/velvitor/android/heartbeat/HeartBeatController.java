/*
 * Records heartbeats, which are stored dates grouped by user agent, and hands them out as a
 * compressed payload. registerHeartBeat stores one on the executor, getHeartBeatsTask drains all
 * stored ones, and consumeHeartBeat updates the last-used date directly. All three hold this
 * object's monitor while they touch storage, so they do not interleave, and the two task methods
 * skip storage while the device user is locked.
 */
package velvitor.android.heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HeartBeatController implements HeartBeatTasks, velvitor.android.heartbeat.HeartBeatConsumer {
    public final Provider<HeartBeatStorage> storageProvider;
    /**
     * Holds the Firebase HeartBeatConsumer type imported above, not this package's interface of
     * the same name; only its size is read here.
     */
    public final Set<HeartBeatConsumer> heartBeatListeners;
    public final Executor executor;
    public final Provider<UserAgentPublisher> userAgentProvider;
    public final Context context;

    public HeartBeatController(Context context2, String str, Set<HeartBeatConsumer> set, Provider<UserAgentPublisher> provider, Executor executor2) {
        // Storage is created lazily through the provider.
        this.storageProvider = () -> new HeartBeatStorage(context2, str);
        this.heartBeatListeners = set;
        this.executor = executor2;
        this.userAgentProvider = provider;
        this.context = context2;
    }

    @Override
    public final Task getHeartBeatsTask() {
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            // Before the first unlock storage is not read, and the task completes at once with an
            // empty string.
            return Tasks.forResult("");
        }
        // Hands over every stored heartbeat once, as base64 of gzipped
        // {"heartbeats":[{"agent","dates"}],"version":"2"}.
        return Tasks.call(this.executor, () -> {
            // Inside the lambda, this is still the controller, so this lock is the same one that
            // consumeHeartBeat and registerHeartBeat take.
            synchronized (this) {
                HeartBeatStorage storage = this.storageProvider.get();
                List<HeartBeatResultBase> heartBeats = storage.getAllHeartBeats();
                storage.deleteAllHeartBeats();
                JSONArray array = new JSONArray();
                for (HeartBeatResultBase result : heartBeats) {
                    JSONObject obj = new JSONObject();
                    obj.put("agent", result.getUserAgent());
                    obj.put("dates", new JSONArray(result.getUsedDates()));
                    array.put(obj);
                }
                JSONObject output = new JSONObject();
                output.put("heartbeats", array);
                output.put("version", "2");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Bytes go through gzip first, then through URL-safe base64 without padding or
                // line breaks.
                try (GZIPOutputStream gzip = new GZIPOutputStream(new Base64OutputStream(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))) {
                    gzip.write(output.toString().getBytes("UTF-8"));
                }
                // Read only after the try block has closed both streams, which writes the gzip
                // trailer and the last base64 characters.
                return bytes.toString("UTF-8");
            }
        });
    }

    @Override
    public final synchronized int consumeHeartBeat() {
        long currentTimeMillis;
        HeartBeatStorage storage;
        boolean shouldRecord;
        int i;
        currentTimeMillis = System.currentTimeMillis();
        storage = this.storageProvider.get();
        synchronized (storage) {
            shouldRecord = storage.shouldRecordDate(currentTimeMillis);
        }
        if (shouldRecord) {
            synchronized (storage) {
                // The date is taken from the same clock reading as the check.
                String date = storage.formatDate(currentTimeMillis);
                // commit() writes synchronously, so the last-used date is stored before
                // removeUsedDate runs.
                storage.preferences.edit().putString("last-used-date", date).commit();
                storage.removeUsedDate(date);
            }
            // 3 when this call stored a new last-used date, 1 when none was due; callers see only
            // this value.
            i = 3;
        } else {
            i = 1;
        }
        return i;
    }

    public final void registerHeartBeat() {
        // With no registered Firebase listeners, or with a locked user, nothing is stored.
        if (this.heartBeatListeners.size() <= 0) {
            Tasks.forResult(null);
        } else if (!UserManagerCompat.isUserUnlocked(this.context)) {
            Tasks.forResult(null);
        } else {
            Tasks.call(this.executor, () -> {
                synchronized (this) {
                    // The time and the user agent are read on the executor thread, when the task
                    // runs.
                    this.storageProvider.get().storeHeartBeat(System.currentTimeMillis(), this.userAgentProvider.get().getUserAgent());
                }
                return null;
            });
        }
    }

    public HeartBeatController() {
        throw null;
    }
}
