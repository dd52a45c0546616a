package velvitor.android.edittopic;

public final class AddLongRunnable implements Runnable {
    public final EditTopicActivity activity;
    public final long id;

    public AddLongRunnable(EditTopicActivity activity, long id) {
        super();
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        activity.editState.removedGroupIds.add(id);
    }
}
