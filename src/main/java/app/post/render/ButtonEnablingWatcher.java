/*
 * Keeps the button enabled only while the watched text is non-empty, checking after each edit; the
 * two earlier callbacks do nothing.
 */
package app.post.render;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

public final class ButtonEnablingWatcher implements TextWatcher {

    public final Button button;

    public ButtonEnablingWatcher(Button button) {
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        button.setEnabled(s.length() > 0);
    }
}
