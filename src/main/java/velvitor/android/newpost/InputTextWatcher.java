/*
 * Keeps the send button in step with the message: after each edit it asks the layout to update the
 * button, and the other two callbacks do nothing.
 */
package velvitor.android.newpost;

import android.text.Editable;
import android.text.TextWatcher;

public final class InputTextWatcher implements TextWatcher {
	public final NewPostLayout layout;

	public InputTextWatcher(NewPostLayout layout) {
		this.layout = layout;
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Runs after the change is applied, so updateSendButton sees the new text.
		layout.updateSendButton();
	}
}
