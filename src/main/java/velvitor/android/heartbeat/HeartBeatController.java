package velvitor.android.heartbeat;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.Executor;

import callables.HeartBeatCallable;
import inject.Provider;
import jobs.HeartBeatJob;
import os.UserManagerCompat;
import platforminfo.UserAgentPublisher;
import providers.StorageProvider;
import tasks.Task;
import tasks.Tasks;

/**
 * Records at most one used date per check and hands queued heartbeats to registered listeners.
 */
public final class HeartBeatController implements HeartBeatTasks, HeartBeatConsumer {
    public final Provider<HeartBeatStorage> storageProvider;
    public final Set<HeartBeatListener> heartBeatListeners;
    public final Executor executor;
    public final Provider<UserAgentPublisher> userAgentProvider;
    public final Context context;

    public HeartBeatController(Context context2, String str, Set<HeartBeatListener> set, Provider<UserAgentPublisher> provider, Executor executor2) {
        // Storage is created lazily through the provider; the 1 selects the storage kind passed to
        // StorageProvider.
        this.storageProvider = new StorageProvider(context2, 1, str);
        this.heartBeatListeners = set;
        this.executor = executor2;
        this.userAgentProvider = provider;
        this.context = context2;
    }

    @Override
    public final Task getHeartBeatsTask() {
        // Before the user unlocks the device, storage is not read and an empty string is returned
        // at once.
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult("");
        }
        return Tasks.call(this.executor, new HeartBeatCallable(1, this));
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
            // The check and the write lock the storage separately; the method lock keeps them
            // consistent within this controller.
            shouldRecord = storage.shouldRecordDate(currentTimeMillis);
        }
        if (shouldRecord) {
            synchronized (storage) {
                // The date is taken from a fresh clock reading, not from currentTimeMillis used in
                // the check.
                String date = storage.formatDate(System.currentTimeMillis());
                // commit() writes synchronously, so the last-used date is stored before
                // recordUsedDate runs.
                storage.preferences.edit().putString("last-used-date", date).commit();
                storage.recordUsedDate(date);
            }
            // Returns 3 when a date was recorded and 1 when nothing changed.
            i = 3;
        } else {
            i = 1;
        }
        return i;
    }

    public final void sendHeartBeats() {
        // With no listeners or a locked user, nothing is scheduled and the task result is
        // discarded.
        if (this.heartBeatListeners.size() <= 0) {
            Tasks.forResult(null);
        } else if (!UserManagerCompat.isUserUnlocked(this.context)) {
            Tasks.forResult(null);
        } else {
            Tasks.call(this.executor, new HeartBeatJob(1, this));
        }
    }

    public HeartBeatController() {
        // Always throws; only the full constructor gives a usable controller.
        throw null;
    }
}
