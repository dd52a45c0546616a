/*
 * Click handler that calls requestAttachPermission with code 1, then collapses the attachment
 * menu.
 */
package velvitor.android.newpost;

import android.view.View;

public final class OpenModeClickListener implements View.OnClickListener {
	public final NewPostLayout layout;

	public OpenModeClickListener(NewPostLayout layout) {
		this.layout = layout;
	}

	@Override
	public void onClick(View view) {
		NewPostLayout.requestAttachPermission(layout, 1);
		layout.collapseMenu();
	}
}
