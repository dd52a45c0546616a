/*
 * Accepts a dialog button click and does nothing with it.
 */
package app.topic.ui;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
