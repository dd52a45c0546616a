/*
 * Keeps a target view's bottom margin equal to the height of the view it listens to, so the target
 * stays clear of that view.
 */
package velvitor.android.newpost;

import android.view.View;
import android.view.ViewGroup;

/**
 * 監視するViewの高さに合わせて対象の下マージンを調整する
 */
public final class BottomMarginLayoutListener implements View.OnLayoutChangeListener {
	public final View target;

	/**
	 * @param target マージンを調整する対象のViewGroup
	 */
	public BottomMarginLayoutListener(ViewGroup target) {
		this.target = target;
	}

	@Override
	public void onLayoutChange(View v, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
		// Height is bottom minus top: top 100 and bottom 260 give a 160 margin.
		int newHeight = i4 - i2;
		int oldHeight = i8 - i6;
		// height変化時のみセット
		if (oldHeight != newHeight) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)target.getLayoutParams();
			params.bottomMargin = newHeight;
			target.requestLayout();
		}
	}
}
