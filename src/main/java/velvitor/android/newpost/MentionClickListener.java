/*
 * Handles the mention button. When the edit box already has suggestions, it reopens their popup.
 * Otherwise it types an @ at the cursor, replacing any selection and adding a leading space when
 * needed. It then collapses the menu.
 */
package velvitor.android.newpost;

import android.text.Editable;
import android.view.View;

/**
 * メンションクリック時のリスナ
 */
public final class MentionClickListener implements View.OnClickListener {
	public final NewPostLayout layout;

	public MentionClickListener(NewPostLayout layout) {
		this.layout = layout;
	}

	@Override
	public void onClick(View view) {
		NewMessageEditText edit = layout.messageText;
		String textToInsert = "@";
		if(edit.listAdapter.getCount() > 0) {
			if(edit.suggestionPopup != null) {
				edit.suggestionPopup.show();
			}
		} else {
			int selectionStart = edit.getSelectionStart();
			if(selectionStart != 0) {
				// 直前が空白でなければ空白を挟む
				CharSequence current = edit.getText();
				boolean precededBySpace = current != null
					&& current.charAt(edit.getSelectionStart() - 1) == ' ';
				if(!precededBySpace) {
					// For example, "hi" with the cursor at 2 becomes "hi @", while at position 0 a
					// bare @ is inserted.
					textToInsert = " @";
				}
			}

			Editable text = edit.getText();
			if(text != null) {
				text.replace(selectionStart, edit.getSelectionEnd(), textToInsert);
			}
		}
		layout.collapseMenu();
	}
}
