/*
 * Puts the description panel into edit mode on click: copies the shown text into the edit field,
 * switches the layout's mode, focuses the field and asks the input method to show the keyboard.
 */
package topic.handlers;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import velvitor.android.topic.DescriptionLayout;

public final class DescriptionEditClickListener implements View.OnClickListener {
    public final DescriptionLayout descriptionLayout;

    public DescriptionEditClickListener(DescriptionLayout descriptionLayout) {
        this.descriptionLayout = descriptionLayout;
    }

    @Override
    public final void onClick(View view) {
        this.descriptionLayout.editText.setText(this.descriptionLayout.descriptionText.getText());
        DescriptionLayout.setEditMode(this.descriptionLayout, true);
        // Focus is requested first because showSoftInput is aimed at this field and needs it to be
        // the focused view.
        this.descriptionLayout.editText.requestFocus();
        ((InputMethodManager) this.descriptionLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.descriptionLayout.editText, 0);
    }
}
