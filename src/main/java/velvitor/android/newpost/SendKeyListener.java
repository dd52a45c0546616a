/*
 * Sends the post on Ctrl+Enter or Shift+Enter and leaves every other key to the view's normal
 * handling.
 */
package velvitor.android.newpost;

import android.view.KeyEvent;
import android.view.View;

/**
 * Ctrl/Shift+Enterで投稿するキーリスナ
 */
public final class SendKeyListener implements View.OnKeyListener {
	public final NewPostLayout layout;

	public SendKeyListener(NewPostLayout layout) {
		this.layout = layout;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		// 66 is KeyEvent.KEYCODE_ENTER; returning true consumes the event, so the view's own
		// handling of that Enter is skipped.
		if((keyEvent.isCtrlPressed() || keyEvent.isShiftPressed()) && keyCode == 66) {
			NewPostLayout.send(layout, false);
			return true;
		}
		return false;
	}
}
