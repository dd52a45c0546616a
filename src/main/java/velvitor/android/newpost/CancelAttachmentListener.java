/*
 * Asks the user, in a yes/no dialog, whether to drop an attachment chip. Yes hands the tapped chip
 * view and this listener's layout to DeleteConfirmListener. No only closes the dialog.
 */
package velvitor.android.newpost;

import android.view.View;

import velvitor.android.R;

public final class CancelAttachmentListener implements View.OnClickListener {
    public final NewPostLayout layout;

    public CancelAttachmentListener(NewPostLayout newPostLayout) {
        this.layout = newPostLayout;
    }

    @Override
    public final void onClick(View view) {
        NewPostLayout newPostLayout = this.layout;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(newPostLayout.getContext());
        builder.setMessage(R.string.message_cancel_file);
        builder.setPositiveButton(R.string.button_yes, new DeleteConfirmListener(this, view));
        builder.setNegativeButton(R.string.button_no, null);
        builder.show();
    }
}
