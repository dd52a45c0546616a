/*
 * When the dialog button is pressed, passes the input field's current text to the callback. Any
 * exception the callback throws is shown as an error in the given activity instead of propagating
 * out of the click.
 */
package app.post.render;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import callback.ResultCallback;
import app.main.AppUtils;

public final class InputDialogClickListener implements DialogInterface.OnClickListener {

    public final EditText input;
    public final ResultCallback<String> callback;
    public final Activity activity;

    public InputDialogClickListener(velvitor.android.post.MessageEditListener callback,
                                    EditText input, Activity activity) {
        this.callback = callback;
        this.input = input;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            callback.accept(input.getText().toString());
        } catch (Exception e) {
            AppUtils.showError(e, activity, false);
        }
    }
}
