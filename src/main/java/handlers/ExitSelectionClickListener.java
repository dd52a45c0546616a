package handlers;

import android.view.View;

import velvitor.android.topic.TopicActivity;

/**
 * The cancel button of the topic screen's selection bar: it leaves selection mode.
 */
public final class ExitSelectionClickListener implements View.OnClickListener {
    public final TopicActivity activity;

    public ExitSelectionClickListener(TopicActivity activity) {
        this.activity = activity;
    }

    /**
     * All the work is in TopicActivity.exitSelectionMode; this only forwards the click.
     */
    @Override
    public void onClick(View view) {
        activity.exitSelectionMode();
    }
}
