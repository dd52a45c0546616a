/*
 * Carries out list requests for the topic screen by routing them to its TopicDataLoader, and shows
 * the action dialog for a post whose row is flagged in the list.
 */
package velvitor.android.topic;

import android.os.AsyncTask;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.api.ApiAction;

import topic.handlers.SendingPostDialogListener;

import velvitor.android.R;
import velvitor.android.topic.TopicListListener.TopicListCallback;

public final class TopicActionsHandler implements TopicListCallback {
	public final TopicActivity activity;

	public TopicActionsHandler(TopicActivity a) {
		activity = a;
	}

	@Override
	public void showPostActions(final long postId) {
		// No dialog is built for an activity that is already finishing.
		if (activity.isFinishing()) return;
		ListView contentView = new ListView(activity);
		ArrayAdapter<String> adapter = new ArrayAdapter<>
			(activity, android.R.layout.simple_list_item_1,
			activity.getResources().getStringArray(R.array.actions_after_failed_post));
		contentView.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(contentView);
		builder.setNegativeButton(R.string.button_cancel, null);
		AlertDialog dialog = builder.show();
		// The listener is attached after show() so that it can be given the dialog it will close.
		AdapterView.OnItemClickListener listener = new SendingPostDialogListener(activity, postId, dialog);
		contentView.setOnItemClickListener(listener);
	}

	@Override
	public void runAction(ApiAction action) {
		activity.topicLoader.reloadWith(action);
	}

	@Override
	public void loadOlderPosts() {
		TopicDataLoader loader = activity.topicLoader;
		// Skipped while any load runs or when no older posts remain. Loading is set before the
		// task starts, so repeated scroll callbacks at the top start only one fetch;
		// cursorCallback clears the flag.
		if (!loader.loading && !loader.allLoaded) {
			loader.loading = true;
			((TopicActivityCallbacks) loader.view).showLoading(true);
			new TopicDataLoader.TopicFetchTask(loader.topic.topicId, loader.fromPostId, loader.targetPostId,
					loader.cursorCallback)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onReachBottom() {
	}

	@Override
	public void onItemRead(long postId) {
		TopicDataLoader loader = activity.topicLoader;
		// Only the loading flag guards this call. The load fetches remotely and passes the post id
		// along.
		if (!loader.loading) {
			loader.loading = true;
			((TopicActivityCallbacks) loader.view).showLoading(false);
			loader.loadPosts(false, false, true, null, postId);
		}
	}
}
