/*
 * Enables the given button exactly while the observed compound button is checked, and disables it
 * when it is unchecked.
 */
package app.topic.ui;

import android.widget.Button;
import android.widget.CompoundButton;

public final class ButtonEnableCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final Button button;

    public ButtonEnableCheckListener(Button button) {
        this.button = button;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        button.setEnabled(isChecked);
    }
}
