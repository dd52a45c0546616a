/*
 * Acts on a choice from a message's more-actions popup and then closes the popup. Position 0
 * shares the message text read from the local posts table, and position 1 shares the post's URL.
 * Position 2 opens an edit dialog when editable is true and a delete confirmation when it is
 * false. Any later position asks to confirm the delete. The edit dialog hands the edited text to
 * MessageEditListener through InputDialogClickListener, and it opens only when the network is
 * available.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.api.VelvitorApi;
import app.main.AppUtils;
import app.post.render.ButtonEnablingWatcher;
import app.post.render.InputDialogClickListener;
import app.post.render.NoOpClickListener;
import app.util.CursorUtils;
import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.post.MessageEditListener;
import velvitor.android.post.MoreActionButton;

public final class MessageMenuItemClickListener implements AdapterView.OnItemClickListener {
    public final MoreActionButton button;
    public final boolean editable;

    public MessageMenuItemClickListener(MoreActionButton button, boolean editable) {
        this.button = button;
        this.editable = editable;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map to the menu array that MoreMenuClickListener chose with the same editable
        // flag.
        if (position == 0) {
            Activity activity = button.activity;
            long postId = button.postId;
            try {
                // A failure in the lookup or in sharing goes to handleError with false rather than
                // escaping, and the popup is still dismissed below.
                AppUtils.shareText(activity,
                        CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(), "select message from posts where _id = ?",
                        new String[]{Long.toString(postId)}));
            } catch (Exception e) {
                AppUtils.handleError(e, activity, false);
            }
        } else if (position == 1) {
            Activity activity = button.activity;
            long topicId = button.topicId;
            long postId = button.postId;
            try {
                // Shares a link built from the topic and post ids instead of the message text.
                AppUtils.shareText(activity, VelvitorApi.postUrl(topicId, postId));
            } catch (Exception e) {
                AppUtils.handleError(e, activity, false);
            }
        } else if (position == 2) {
            if (editable) {
                // The stored message is read before the network check and prefills the edit box.
                String message = CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(), "select message from posts where _id = ?",
                        new String[]{Long.toString(button.postId)});
                final Activity prid = button.activity;
                final MessageEditListener listener = new MessageEditListener(button);
                // Without a network only the error is shown, and no dialog opens.
                if (AppUtils.isNetworkAvailable()) {
                    int dimensionPixeSize = prid.getResources().getDimensionPixelSize(R.dimen.margin);
                    final EditText editText = new EditText(prid);
                    editText.setText(message);
                    editText.setPadding(dimensionPixeSize, dimensionPixeSize, dimensionPixeSize, dimensionPixeSize);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(prid);
                    final String title = prid.getString(R.string.label_edit_message);
                    builder.setTitle(title);
                    builder.setView(editText);
                    final String string = prid.getString(R.string.button_ok);
                    // OK hands the edit box and listener to InputDialogClickListener, and Cancel
                    // uses NoOpClickListener.
                    final DialogInterface.OnClickListener onClickListener = new InputDialogClickListener(listener, editText, prid);
                    builder.setPositiveButton(string, onClickListener);
                    final String string2 = prid.getString(R.string.button_cancel);
                    final DialogInterface.OnClickListener onClickListener2 = new NoOpClickListener();
                    builder.setNegativeButton(string2, onClickListener2);
                    final AlertDialog dialog = builder.create();
                    // getButton returns null until the dialog is shown, so show() must come before
                    // it.
                    dialog.show();
                    final Button buttonK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // OK starts enabled only for a non-empty message. For example, an empty stored
                    // message leaves OK disabled, and after that the watcher updates it as the
                    // text changes.
                    buttonK.setEnabled(message.length() > 0);
                    editText.addTextChangedListener(new ButtonEnablingWatcher(buttonK));
                } else {
                    AppUtils.showNetworkError(prid, false);
                }
            } else {
                MoreActionButton.confirmDelete(button);
            }
        } else {
            MoreActionButton.confirmDelete(button);
        }
        // The popup is dismissed after every choice, including when the edit dialog opens.
        button.actionMenu.dismiss();
    }
}
