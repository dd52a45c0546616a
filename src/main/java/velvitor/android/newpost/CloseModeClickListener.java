/*
 * Click handler that calls requestAttachPermission with code 4, then collapses the attachment
 * menu.
 */
package velvitor.android.newpost;

import android.view.View;

public final class CloseModeClickListener implements View.OnClickListener {
	public final NewPostLayout layout;

	public CloseModeClickListener(NewPostLayout layout) {
		this.layout = layout;
	}

	@Override
	public void onClick(View view) {
		NewPostLayout.requestAttachPermission(layout, 4);
		layout.collapseMenu();
	}
}
