/*
 * Enables the post dialog's OK button only while the subject has at least one character, so a
 * subject of spaces counts as non-empty. The other two TextWatcher callbacks do nothing.
 */
package velvitor.android.selection;

import android.text.Editable;
import android.text.TextWatcher;

public final class SubjectTextWatcher implements TextWatcher {
    public final TalkDialogLayout layout;

    public SubjectTextWatcher(TalkDialogLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        layout.confirmButton.setEnabled(s.length() > 0);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
