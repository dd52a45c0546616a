/*
 * Dialog click listener that does nothing, for buttons that only close the dialog.
 */
package app.post.render;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
