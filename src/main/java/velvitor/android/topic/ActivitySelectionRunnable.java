/*
 * Scrolls the topic activity's list to a fixed row when run, so a selection can be posted to a
 * handler.
 */
package velvitor.android.topic;

public final class ActivitySelectionRunnable implements Runnable {
	public final TopicActivityCallbacks activity;
	public final int position;

	public ActivitySelectionRunnable(TopicActivityCallbacks t, int p) {
		activity = t;
		position = p;
	}

	@Override
	public void run() {
		activity.activity.listView.setSelection(position);
	}
}
