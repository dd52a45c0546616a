/*
 * Single-call contract that HeartBeatController implements by recording the current date when it
 * is due.
 */
package velvitor.android.heartbeat;

public interface HeartBeatConsumer {
    int consumeHeartBeat();
}
