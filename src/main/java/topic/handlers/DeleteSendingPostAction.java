/*
 * Removes a post that is still queued for sending, along with its attachment rows, in one database
 * transaction during prepare; execute is empty, so nothing is sent to the server.
 */
package topic.handlers;

import android.database.sqlite.SQLiteDatabase;

import app.api.ApiAction;

import velvitor.android.VelvitorApp;

public final class DeleteSendingPostAction implements ApiAction {
    public final Long postId;

    public DeleteSendingPostAction(Long postId) {
        this.postId = postId;
    }

    @Override
    public final void prepare() {
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        // Attachments are deleted before their post, and both inside one transaction, so a failure
        // partway leaves neither row set half deleted.
        db.beginTransaction();
        try {
            String[] idStr = {Long.toString(this.postId.longValue())};
            db.execSQL("delete from sending_attachments where sending_post_id = ?", idStr);
            db.execSQL("delete from sending_posts where _id = ?", idStr);
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; after an
            // exception it rolls both deletes back.
            db.endTransaction();
        }
    }

    @Override
    public final void execute() {
    }
}
