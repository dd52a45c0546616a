/*
 * When run, adds the invite id to the edit state's removed invites, so that invite is recorded as
 * cancelled in the pending edit.
 */
package velvitor.android.edittopic;

public final class CancelInviteRunnable implements Runnable {
    public final EditTopicActivity activity;
    public final long id;

    public CancelInviteRunnable(EditTopicActivity activity, long id) {
        super();
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        activity.editState.removedInviteIds.add(id);
    }
}
