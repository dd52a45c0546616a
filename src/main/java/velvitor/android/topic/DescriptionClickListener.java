/*
 * Saves an edited topic description: the typed text is shown at once, then sent by a background
 * task whose result replaces the shown text.
 */
package velvitor.android.topic;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import app.api.WeakAsyncTask;

import app.main.AppUtils;

public final class DescriptionClickListener implements View.OnClickListener {
	public final DescriptionLayout description;

	public DescriptionClickListener(DescriptionLayout d) {
		description = d;
	}

	@Override
	public void onClick(View v) {
		description.descriptionText.setText(description.editText.getText());
		// An empty description hides the whole layout instead of leaving edit mode; the empty text
		// is still sent below.
		if (TextUtils.isEmpty(description.editText.getText()))
			description.setVisibility(View.INVISIBLE);
		else
			DescriptionLayout.setEditMode(description, false);

		// The callback is created once and kept on the layout, so later saves reuse it.
		if (description.updateListener == null) {
			description.updateListener = new WeakAsyncTask.Callback((Activity) description.getContext(), false) {
				@Override
				public void onFinished(WeakAsyncTask task) {
					description.extraView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onSuccess(WeakAsyncTask task, Object result) {
					String text = (String) result;
					description.descriptionText.setText(AppUtils.toDisplayText(text));
				}
			};
		}
		// Stays visible until the task ends, because onFinished hides it.
		description.extraView.setVisibility(View.VISIBLE);
		new DescriptionLayout.UpdateDescriptionTask(description.topicId, description.topicName,
				description.editText.getText().toString(),
				description.updateListener)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
