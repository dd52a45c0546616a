/*
 * When run, drops the entry keyed by name from both the invited emails and the email roles, so the
 * two stay in step.
 */
package velvitor.android.edittopic;

public final class RemoveEntryRunnable implements Runnable {
    public final EditTopicActivity activity;
    public final String name;

    public RemoveEntryRunnable(EditTopicActivity activity, String name) {
        super();
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void run() {
        activity.editState.invitedEmails.remove(this.name);
        activity.editState.emailRoles.remove(this.name);
    }
}
