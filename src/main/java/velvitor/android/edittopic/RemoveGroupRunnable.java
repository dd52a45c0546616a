/*
 * When run, adds the group id to the removed groups; member search then stops hiding that group as
 * a topic member.
 */
package velvitor.android.edittopic;

public final class RemoveGroupRunnable implements Runnable {
    public final EditTopicActivity activity;
    public final long id;

    public RemoveGroupRunnable(EditTopicActivity activity, long id) {
        super();
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        activity.editState.removedGroupIds.add(id);
    }
}
