package download;

import android.app.Dialog;

/**
 * Holds the "downloading" dialog of a preview download, so the completion receiver can dismiss it.
 */
public final class DownloadProgressDialog {
    /**
     * Stays null until a dialog is assigned.
     */
    public Dialog dialog;
}
