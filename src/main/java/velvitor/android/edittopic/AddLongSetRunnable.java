package velvitor.android.edittopic;

public final class AddLongSetRunnable implements Runnable {
    public final EditTopicActivity activity;
    public final long id;

    public AddLongSetRunnable(EditTopicActivity activity, long id) {
        super();
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        activity.editState.removedInviteIds.add(id);
    }
}
