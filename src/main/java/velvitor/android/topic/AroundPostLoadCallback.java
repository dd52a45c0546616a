/*
 * Applies one page load for the around-post screen: it records the new boundary post id and
 * whether more pages exist in that direction, swaps in the new cursor, keeps the view anchored
 * when newer rows are added, then clears the loading flag and hides the progress view for that
 * direction.
 */
package velvitor.android.topic;

import android.app.Activity;
import android.database.Cursor;
import android.util.Pair;
import android.view.View;

import app.api.WeakAsyncTask;

import app.db.PostRepository;

public final class AroundPostLoadCallback extends WeakAsyncTask.Callback {
	public final AroundPostActivity activity;

	public AroundPostLoadCallback(AroundPostActivity a, Activity owner) {
		super(owner, false);
		activity = a;
	}

	@Override
	public void onSuccess(WeakAsyncTask task, Object result) {
		final Pair<PostRepository.TalkMark, Cursor> pair = (Pair<PostRepository.TalkMark, Cursor>) result;
		final PostRepository.TalkMark mark = pair.first;
		final boolean isOlder = ((AroundPostActivity.LoadPageTask) task).loadOlder;
		int position;
		if (isOlder) {
			activity.lastPostId = mark.talkId;
			activity.hasPrev = mark.isActive;
			position = 0;
		} else {
			activity.firstPostId = mark.talkId;
			activity.hasNext = mark.isActive;
			// Measured before changeCursor, while the adapter still holds the old cursor; e.g. 20
			// old rows and 35 new rows give 15, so row 15 is selected.
			position = pair.second.getCount()
				- activity.adapter.getCursor().getCount();
		}
		activity.adapter.changeCursor(pair.second);
		if (!isOlder) {
			activity.messageList.setSelection(position);
		}
		activity.loading = false;
		(isOlder ? activity.bottomProgress : activity.topProgress)
			.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onError(WeakAsyncTask task, Exception e) {
		// Runs the base error handling first, then clears the loading flag and hides the progress
		// view, as the success path does.
		super.onError(task, e);
		activity.loading = false;
		(((AroundPostActivity.LoadPageTask) task).loadOlder ? activity.bottomProgress : activity.topProgress)
			.setVisibility(View.INVISIBLE);
	}
}
