package velvitor.android.newpost;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

import velvitor.android.R;

/**
 * 展開・格納ボタンをクリックした場合のリスナ
 */
public final class AttachmentToggleListener implements View.OnClickListener {
	public final NewPostLayout layout;
	public final Animator openAnimator;

	/**
	 * @param layout 投稿画面
	 * @param openAnimator 展開時のアニメーション
	 */
	public AttachmentToggleListener(NewPostLayout layout, AnimatorSet openAnimator) {
		this.layout = layout;
		this.openAnimator = openAnimator;
	}

	@Override
	public void onClick(View view) {
		// Closing is left to collapseMenu, which must also reset the icon and the menuOpen flag
		// this branch sets.
		if (layout.menuOpen) {
			layout.collapseMenu();
		} else {
			layout.expandButton.setImageResource(R.drawable.tool_button_attachment_on);
			openAnimator.start();
			layout.menuOpen = true;
		}
	}
}
