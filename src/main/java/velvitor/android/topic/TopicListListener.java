/*
 * Listens to the topic list. Scrolling to the very top asks for older posts, scrolling to the last
 * row reports the bottom, and a row click is routed by the row's flags to post actions, a read
 * request, the post screen or a like toggle, with every decision handed to the TopicListCallback.
 */
package velvitor.android.topic;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.api.ApiAction;

import app.main.AppUtils;

import app.util.CursorUtils;

import topic.handlers.LikePostAction;
import topic.handlers.UnlikePostAction;

import velvitor.android.R;
import velvitor.android.analytics.AppEvent;
import velvitor.android.post.PostActivity;

public final class TopicListListener implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {

	public interface TopicListCallback {
		void showPostActions(long postId);
		void runAction(ApiAction a);
		void loadOlderPosts();
		void onReachBottom();
		void onItemRead(long postId);
	}

	public final Activity activity;
	public final long topicId;
	public final AppEvent.EntryPointTab appEvent;
	public final TopicListCallback callback;

	public TopicListListener(Activity context, long topic, AppEvent.EntryPointTab app,
			ListView listView, TopicListCallback c) {
		activity = context;
		topicId = topic;
		appEvent = app;
		callback = c;
		// Registers itself on the list, so constructing one is enough to wire it up.
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Ignored when offline and for lists of zero or one item.
		if (AppUtils.isNetworkAvailable() && totalItemCount > 1) {
			if (firstVisibleItem == 0) {
				View topView =  view.getChildAt(0);
				// Fires only when the first row's top edge is exactly at the list top. This
				// repeats on each scroll callback there, so the callback must guard against
				// duplicate loads.
				if (topView != null && topView.getTop() == 0) {
					callback.loadOlderPosts();
				}
			} else if (totalItemCount == firstVisibleItem + visibleItemCount) {
				callback.onReachBottom();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		// The flags are checked in order: column 18, then column 10 at most 1. Only rows that pass
		// both reach the switch on view id.
		if (CursorUtils.getBoolean(c, 18)) {
			callback.showPostActions(id);
		} else if (c.getLong(10) <= 1) {
			callback.onItemRead(id);
		} else {
			switch (view.getId()) {
			case R.id.message_list_item_layout:
				Intent intent = new Intent(activity, PostActivity.class);
				intent.putExtra("postId", id);
				intent.putExtra("entrypoint_tab", appEvent);
				activity.startActivityForResult(intent, 2);
				break;

			case R.id.like_button:
				if (AppUtils.isNetworkAvailable()) {
					if (CursorUtils.getBoolean(c, 15)) {
						callback.runAction(new UnlikePostAction(this, id));
					} else {
						callback.runAction(new LikePostAction(this, id));
					}
				} else {
					AppUtils.showOfflineError(activity, false);
				}
				break;
			}
		}
	}
}
