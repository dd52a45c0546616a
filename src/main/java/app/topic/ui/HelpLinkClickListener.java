/*
 * On click, opens a fixed help article: its path is appended to the url_help string, and an
 * ACTION_VIEW intent for that URI is started from the edit-topic activity.
 */
package app.topic.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import velvitor.android.R;
import velvitor.android.edittopic.EditTopicActivity;

public final class HelpLinkClickListener implements View.OnClickListener {
    public final EditTopicActivity activity;

    public HelpLinkClickListener(EditTopicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Uri uri = Uri.parse(activity.getString(R.string.url_help) + "/articles/360014535974");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
