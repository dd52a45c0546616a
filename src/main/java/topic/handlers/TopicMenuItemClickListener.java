/*
 * Dispatches toolbar menu items for a topic screen: toggling the description panel, opening the
 * edit, talks and members screens, sharing the web URL, showing the unpin dialog and entering
 * message selection mode. Any other item goes to TopicMenus. The unpin dialog and the delegated
 * items share a TopicTaskResultListener that is created on the activity when first needed and then
 * reused, so the actions they start run through the topic loader.
 */
package topic.handlers;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.api.TopicMenus;
import app.chat.model.MyTopicInfo;
import app.chat.model.TopicHeader;
import app.db.MyTopicsSync;
import app.main.AppUtils;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.edittopic.EditTopicActivity;
import velvitor.android.topic.TalksActivity;
import velvitor.android.topic.TopicActivity;
import velvitor.android.topic.obtator.MembersActivity;

public final class TopicMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    public final TopicActivity activity;

    public TopicMenuItemClickListener(TopicActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_description:
                // A visible panel is simply hidden; showing it starts the slide animator, which is
                // created on first use and kept on the activity.
                if (this.activity.descriptionLayout.getVisibility() == View.VISIBLE) {
                    this.activity.descriptionLayout.setVisibility(View.INVISIBLE);
                } else {
                    if (this.activity.animator == null) {
                        this.activity.animator = AppUtils.createSlideAnimator(this.activity.descriptionLayout);
                    }
                    this.activity.animator.start();
                    this.activity.descriptionLayout.setVisibility(View.VISIBLE);
                }
                return true;
            case R.id.menu_edit:
                Intent editIntent = new Intent(this.activity, EditTopicActivity.class);
                editIntent.putExtra("topicId", this.activity.topicState.topicId);
                // Request codes 4 for edit and 5 for members let the activity's result handling
                // tell the two screens apart.
                this.activity.startActivityForResult(editIntent, 4);
                return true;
            case R.id.menu_share_url:
                TopicHeader topicState = this.activity.topicState;
                // Direct messages link to the space's message page, topics to the topic page
                AppUtils.shareUrl(this.activity, topicState.accountName == null
                        ? VelvitorApp.instance.apiConfig.getWebUrl() + "/topics/" + topicState.topicId
                        : VelvitorApp.instance.apiConfig.getWebUrl() + "/spaces/" + topicState.spaceKey + "/messages/@" + topicState.accountName);
                return true;
            case R.id.menu_talks:
                Intent talksIntent = new Intent(this.activity, TalksActivity.class);
                talksIntent.putExtra("topicId", this.activity.topicState.topicId);
                this.activity.startActivity(talksIntent);
                return true;
            case R.id.menu_topic_members:
                Intent membersIntent = new Intent(this.activity, MembersActivity.class);
                membersIntent.putExtra("topicId", this.activity.topicState.topicId);
                this.activity.startActivityForResult(membersIntent, 5);
                return true;
            case R.id.menu_unpin:
                // Reads the group the topic was in before it was pinned to build the unpin dialog.
                MyTopicInfo myTopic = MyTopicsSync.loadTopic(this.activity.topicState.topicId);
                long topicId = this.activity.topicState.topicId;
                // The loaded topic is used without a null check, so this item assumes the topic is
                // among the stored my topics.
                long exGroupId = myTopic.exTopicGroupId;
                String exGroupName = myTopic.exTopicGroupName;
                // Created only once; later dialogs and menu actions reuse the same listener.
                if (this.activity.pendingRequest == null) {
                    this.activity.pendingRequest = new TopicTaskResultListener(this.activity);
                }
                TopicMenus.createUnpinDialog(this.activity, topicId, exGroupId, exGroupName, this.activity.pendingRequest);
                return true;
            case R.id.menu_post_talk_backlog_issue:
                MessageListAdapter adapter = this.activity.adapter;
                // Unlike toggleSelection, this enters selection mode with nothing selected yet,
                // and rebinds rows so the checkboxes appear.
                if (!adapter.selectionMode) {
                    adapter.selectionMode = true;
                    adapter.notifyDataSetChanged();
                }
                // Creates the shared item click listener the same way toggleSelection does, so
                // both paths install the same instance.
                if (adapter.selectionMode && adapter.itemClickListener == null) {
                    adapter.itemClickListener = new MessageItemClickListener(adapter);
                }
                MessageItemClickListener listener = adapter.selectionMode ? adapter.itemClickListener : null;
                // Selection mode is on by this point, so the listener is set and taps now toggle
                // checkboxes instead of their normal action.
                if (listener != null) {
                    this.activity.listView.setOnItemClickListener(listener);
                    this.activity.updateSelectionUi(true);
                }
                return true;
            default: {
                // Every remaining item, including any not listed above, is delegated and reported
                // as handled.
                long currentTopicId = this.activity.topicState.topicId;
                if (this.activity.pendingRequest == null) {
                    this.activity.pendingRequest = new TopicTaskResultListener(this.activity);
                }
                TopicMenus.handleMenuItem(this.activity, item, currentTopicId, this.activity.pendingRequest);
                return true;
            }
        }
    }
}
