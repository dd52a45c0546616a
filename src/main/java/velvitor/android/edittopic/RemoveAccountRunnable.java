/*
 * When run, adds the account id to the edit state's removed accounts; since the set is a HashSet,
 * repeated runs store it once.
 */
package velvitor.android.edittopic;

public final class RemoveAccountRunnable implements Runnable {
    public final EditTopicActivity activity;
    public final int value;

    public RemoveAccountRunnable(EditTopicActivity activity, int value) {
        super();
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        this.activity.editState.removedAccountIds.add(this.value);
    }
}
