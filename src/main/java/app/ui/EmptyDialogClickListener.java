/*
 * Dialog button handler with an empty body, so a press triggers no action.
 */
package app.ui;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
