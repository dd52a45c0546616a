/*
 * Sends the post when the button is clicked, passing true where the key shortcut passes false.
 */
package velvitor.android.newpost;

import android.view.View;

/**
 * 投稿ボタンクリック処理
 */
public final class SendClickListener implements View.OnClickListener {
	public final NewPostLayout layout;

	public SendClickListener(NewPostLayout layout) {
		this.layout = layout;
	}

	@Override
	public void onClick(View view) {
		NewPostLayout.send(layout, true);
	}
}
