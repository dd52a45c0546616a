/*
 * Cancelling the preview download dialog drops the latest preview download from the pending set,
 * removes it through DownloadManagerFactory, and resets the shared state that MessageFileUtils
 * keeps statically.
 */
package download;

import android.content.Context;
import android.content.DialogInterface;

import app.permission.DownloadManagerFactory;

/**
 * Cancelling the "downloading" dialog stops the preview download it stands for.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final Context context;

    public DialogCancelListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        long downloadId = MessageFileUtils.currentDownloadId;
        if (downloadId != -1L) {
            // Taking the id out of pendingDownloadIds means the completion receiver, which opens
            // only pending downloads, will not open this cancelled one.
            MessageFileUtils.pendingDownloadIds.remove(downloadId);
            DownloadManagerFactory.get(context).remove(downloadId);
            MessageFileUtils.currentDownloadId = -1L;
        }
        MessageFileUtils.progressDialog = null;
    }
}
