/*
 * Contract for producing the stored-heartbeat payload as a Task, implemented by
 * HeartBeatController.
 */
package velvitor.android.heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartBeatTasks {
    Task getHeartBeatsTask();
}
