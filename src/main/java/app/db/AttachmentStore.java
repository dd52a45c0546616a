/*
 * Reads and writes attachment rows kept per post in local SQLite. It lists a post's attachments,
 * picks one thumbnail per attachment to fit a requested size, replaces the auto-saved attachment
 * drafts of a topic or post, and records whether an attachment is an image. Attachment and
 * Thumbnail are plain holders filled from cursor rows. replacePostAttachments takes one of the two
 * delete constants here plus an insert statement from the caller, and binds owner id, position,
 * uri and file key in that order.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import app.chat.model.AttachmentDraft;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.util.CursorUtils;
import velvitor.android.VelvitorApp;

public final class AttachmentStore {
    /**
     * Matches names ending in an image extension, ignoring case. For example, "photo.JPG" and
     * "a.jpeg" match, but "a.jpg.txt" does not.
     */
    public static final Pattern IMAGE_EXTENSION_PATTERN = Pattern.compile("\\.(?:jpe?g|png|bmp|gif|svg)$", Pattern.CASE_INSENSITIVE);
    /**
     * Delete statements for replacePostAttachments. Each takes the owner id as its only parameter.
     */
    public static final String DELETE_TOPIC_ATTACHMENTS_SQL = "delete from topic_auto_saved_attachments" + " where topic_id = ?";
    public static final String DELETE_POST_ATTACHMENTS_SQL = "delete from post_auto_saved_attachments" + " where post_id = ?";

    public static final class Attachment {
        public String fileName;
        /**
         * Boxed so that null can mean is_image was stored as NULL, as getPostAttachments maps it.
         */
        public Boolean isImage;
        public int no;
        public long size;
        public String url;
    }

    public static ArrayList getPostAttachments(long postId) {
        SQLiteDatabase readableDatabase = VelvitorApp.instance.dbHelper.getReadableDatabase();
        // Ordered by no, so the list follows the attachments' stored order.
        Cursor rawQuery = readableDatabase.rawQuery("select no, file_name, url, content_type, size, is_image" + " from post_attachments" + " where post_id = ?" + " order by no", new String[]{Long.toString(postId)});
        ArrayList arrayList = new ArrayList(rawQuery.getCount());
        while (rawQuery.moveToNext()) {
            Attachment attachment = new Attachment();
            attachment.no = rawQuery.getInt(0);
            attachment.fileName = rawQuery.getString(1);
            attachment.url = rawQuery.getString(2);
            rawQuery.getString(3);
            attachment.size = rawQuery.getLong(4);
            attachment.isImage = rawQuery.isNull(5) ? null : Boolean.valueOf(CursorUtils.getBoolean(rawQuery, 5));
            arrayList.add(attachment);
        }
        rawQuery.close();
        return arrayList;
    }

    public static final class Thumbnail {
        public int height;
        public String type;
        public int width;
    }

    /**
     * Keeps, for each attachment number, the first thumbnail by ascending height whose width and
     * height both reach the minimum; if none does, it keeps the tallest. Each row overwrites the
     * entry until the entry already covers the size. Example: heights 100, 200 and 400 with
     * matching widths and a minimum of 150 keep 200; a minimum of 500 ends at 400.
     */
    public static SparseArray<Thumbnail> getAttachmentThumbnails(Long postId, int minWidth, int minHeight) {
        SQLiteDatabase readableDatabase = VelvitorApp.instance.dbHelper.getReadableDatabase();
        Cursor rawQuery = readableDatabase.rawQuery("select no, type, width, height" + " from post_attachment_thumbnails" + " where post_id = ?" + " order by no, height", new String[]{Long.toString(postId.longValue())});
        SparseArray<Thumbnail> sparseArray = new SparseArray<>();
        while (rawQuery.moveToNext()) {
            int no = rawQuery.getInt(0);
            Thumbnail thumbnail = sparseArray.get(no);
            if (thumbnail != null) {
                // Keep the first thumbnail that already covers the requested size.
                if (thumbnail.width >= minWidth && thumbnail.height >= minHeight) {
                    continue;
                }
            } else {
                thumbnail = new Thumbnail();
                sparseArray.put(no, thumbnail);
            }
            thumbnail.type = rawQuery.getString(1);
            thumbnail.width = rawQuery.getInt(2);
            thumbnail.height = rawQuery.getInt(3);
        }
        rawQuery.close();
        return sparseArray;
    }

    /**
     * deleteSql takes the owner id, and insertSql takes owner id, position, uri and file key. The
     * delete and all inserts share one transaction, so positions restart at 0 and any failure
     * keeps the old rows.
     */
    public static void replacePostAttachments(String deleteSql, String insertSql, long ownerId, ArrayList arrayList) {
        SQLiteDatabase readableDatabase = VelvitorApp.instance.dbHelper.getReadableDatabase();
        readableDatabase.beginTransaction();
        try {
            readableDatabase.execSQL(deleteSql, new Object[]{Long.valueOf(ownerId)});
            SQLiteStatement compileStatement = readableDatabase.compileStatement(insertSql);
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                AttachmentDraft attachmentDraft = (AttachmentDraft) arrayList.get(i);
                compileStatement.bindLong(1, ownerId);
                // The list index becomes the stored position; for example, the third draft gets 2.
                compileStatement.bindLong(2, i);
                // A null uri would throw here and roll back the whole replacement.
                compileStatement.bindString(3, attachmentDraft.uri.toString());
                String fileKey = attachmentDraft.fileKey;
                // bindString rejects null, so a missing file key is bound as NULL explicitly.
                if (fileKey == null) {
                    compileStatement.bindNull(4);
                } else {
                    compileStatement.bindString(4, fileKey);
                }
                compileStatement.executeInsert();
            }
            compileStatement.close();
            readableDatabase.setTransactionSuccessful();
        } finally {
            readableDatabase.endTransaction();
        }
    }

    /**
     * Stores z as 1 or 0 in the (post_id, no) row. getPostAttachments reads it back through
     * CursorUtils.getBoolean.
     */
    public static void updateImageFlag(long postId, Attachment attachment, boolean z) {
        VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("update post_attachments" + " set is_image = ?" + " where post_id = ?" + " and no = ?", new Object[]{Integer.valueOf(z ? 1 : 0), Long.valueOf(postId), Integer.valueOf(attachment.no)});
    }
}
