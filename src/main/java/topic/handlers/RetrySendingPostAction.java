/*
 * Retries sending a post from the local queue. prepare clears the failed flags on the post and its
 * attachments; execute reloads the post row, uploads each attachment that has no file key yet,
 * builds and stores the request JSON, then sends it. A stored JSON body skips the upload step, so
 * a later retry only resends.
 */
package topic.handlers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.api.ApiAction;
import app.api.ImageAttachment;
import app.api.VelvitorApi;
import app.db.PostRepository;

import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.VelvitorApp;

public final class RetrySendingPostAction implements ApiAction {
    public final Long postId;

    public RetrySendingPostAction(Long postId) {
        this.postId = postId;
    }

    @Override
    public final void prepare() {
        String[] strArr = {Long.toString(this.postId.longValue())};
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        // Only rows marked failed (1) are reset; rows with other values are left as they are.
        db.execSQL("update sending_posts set failed = 0 where _id = ? and failed = 1", strArr);
        db.execSQL("update sending_attachments set failed = 0 where sending_post_id = ? and failed = 1", strArr);
    }

    @Override
    public final void execute() throws IOException, JSONException {
        long id = this.postId;
        Cursor cursor = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery("select topic_id, message, replied_post_id, json from sending_posts where _id = ?", new String[]{Long.toString(id)});
        // If the queued post row is gone, for example after a delete, the retry does nothing.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        long topicId = cursor.getLong(0);
        String text = cursor.getString(1);
        long repliedPostId = cursor.getLong(2);
        String json = cursor.getString(3);
        cursor.close();
        JSONObject body;
        if (json == null) {
            // Attachment rows are read into a list and the cursor is closed before any upload, so
            // no cursor stays open during network calls.
            Cursor attachments = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery("select no, uri, file_key from sending_attachments where sending_post_id = ? order by no", new String[]{Long.toString(id)});
            ArrayList<List<String>> infos = new ArrayList<>();
            while (attachments.moveToNext()) {
                infos.add(Arrays.asList(new String[]{attachments.getString(0), attachments.getString(1), attachments.getString(2)}));
            }
            attachments.close();
            ArrayList<String> fileKeys = new ArrayList<>();
            for (List<String> info : infos) {
                String no = info.get(0);
                String uriString = info.get(1);
                String fileKey = info.get(2);
                // Attachments that already have a file key from an earlier attempt are not
                // uploaded again; a new key is saved at once so it survives a later failure.
                if (fileKey == null) {
                    Uri uri = Uri.parse(uriString);
                    try {
                        fileKey = new ImageAttachment(uri).upload(topicId);
                        VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("update sending_attachments set file_key = ?, failed = 0 where sending_post_id = ? and no = ?", new String[]{fileKey, Long.toString(id), no});
                    } catch (Exception e) {
                        // A failed upload marks only that attachment as failed and rethrows,
                        // ending this retry; keys saved for earlier attachments remain.
                        VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("update sending_attachments set failed = 1 where sending_post_id = ? and no = ?", new String[]{Long.toString(id), no});
                        throw e;
                    }
                }
                fileKeys.add(fileKey);
            }
            // Talk ids of the replied post are included only for a reply; repliedPostId -1 means
            // none and gives an empty set.
            body = VelvitorApi.buildPostBody(text, repliedPostId, fileKeys, repliedPostId > -1 ? PostRepository.getTalkIds(repliedPostId) : Collections.emptySet());
            // The built body is stored on the post row, so the next retry takes the json branch
            // and skips all uploads.
            VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("update sending_posts set json = ? where _id = ?", new String[]{body.toString(), Long.toString(id)});
        } else {
            body = new JSONObject(json);
        }
        PostRepository.sendPost(topicId, body, id, false);
    }
}
