package velvitor.android.heartbeat;

import tasks.Task;

/**
 * Gives access to collected heartbeats as an asynchronous task.
 */
public interface HeartBeatTasks {
    Task getHeartBeatsTask();
}
