/*
 * Tracks one outgoing post and its image attachments through preview, upload and sending. Each
 * SendingAttachment starts an AttachmentLoadTask when built; the task decodes a thumbnail, reports
 * it as progress, then yields a file key, either the one given or a fresh upload. send saves the
 * post and, when told to send now and given a request body, starts a PostSendTask. Otherwise the
 * attachment callbacks call sendIfComplete as keys arrive, and it sends only once every attachment
 * has a key. The attachments list, message and sendingPostId are shared by these paths.
 */
package velvitor.android.newpost;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Consumer;

import app.api.ImageAttachment;
import app.api.VelvitorApi;
import app.api.WeakAsyncTask;
import app.chat.model.AttachmentDraft;
import app.db.PostRepository;
import app.main.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import dao.TopicDao;

import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.R;
import velvitor.android.VelvitorApp;

/**
 * 送信中の投稿
 */
public final class SendingPost {

    /**
     * Target thumbnail side in pixels, used as the divisor for the decode sample size.
     */
    public final int previewSize;
    public final long roomId;
    public final long groupId;
    /**
     * Receives the attachment and its exception when a load or upload fails; the shown code calls
     * it only from the error callback.
     */
    public final Consumer<Pair<SendingAttachment, Exception>> onComplete;
    /**
     * Handed to each PostSendTask this post starts.
     */
    public final WeakAsyncTask.Callback<Void, Void> callback;
    public boolean notifyEnabled;

    public final ArrayList<SendingAttachment> attachments = new ArrayList<SendingAttachment>();

    /**
     * Set by send and reused by sendIfComplete when the post goes out later.
     */
    public String message;
    /**
     * Id of the saved post; it stays 0 unless send runs with sendNow, and attachment callbacks act
     * on the saved post only when it is above 0.
     */
    public long sendingPostId;
    /**
     * Number for the next attachment; numbers are never reused, so they stay unique within the
     * post even after attachments are removed.
     */
    public int nextAttachmentNo;

    public SendingPost(int previewSize, long roomId, long groupId,
        Consumer<Pair<SendingAttachment, Exception>> onComplete,
        WeakAsyncTask.Callback callback, boolean notifyEnabled) {
        this.previewSize = previewSize;
        this.roomId = roomId;
        this.groupId = groupId;
        this.onComplete = onComplete;
        this.callback = callback;
        this.notifyEnabled = notifyEnabled;
    }

    /**
     * Returns the keys in attachment order, or null as soon as any attachment lacks one; no
     * attachments gives an empty list. Keys "a" then null give null.
     */
    public ArrayList<String> collectFileKeys() {
        ArrayList<String> fileKeys = new ArrayList<String>(attachments.size());
        for (AttachmentDraft attachment : attachments) {
            if (attachment.fileKey == null) {
                return null;
            } else {
                fileKeys.add(attachment.fileKey);
            }
        }
        return fileKeys;
    }

    public void send(String message, boolean sendNow) throws JSONException {
        this.message = message;
        // Saves the post with its attachments and whatever keys exist; the pair holds the request
        // body and the saved post id.
        Pair<JSONObject, Long> post =
            (Pair<JSONObject, Long>) TopicDao.postMessage(roomId, message, groupId,
                !sendNow, attachments, collectFileKeys(), null);
        // true here, false after the network send in PostSendTask.
        AppUtils.notifySendingPostsChanged(roomId, true);
        // Without sendNow the post is only saved, and sendingPostId is left unset.
        if (!sendNow) {
            return;
        }
        JSONObject requestBody = post.first;
        sendingPostId = post.second.longValue();
        // With no body here, sending is left to sendIfComplete, which the attachment callbacks
        // call as uploads end.
        if (requestBody != null) {
            new PostSendTask(roomId, requestBody, sendingPostId, notifyEnabled, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Does nothing while any attachment lacks a key; once all have one, it builds the body from
     * the stored message and starts a PostSendTask.
     */
    public void sendIfComplete() {
        ArrayList<String> fileKeys = collectFileKeys();
        if (fileKeys != null) {
            Set<Long> mentionTalkIds;
            // Mention ids are looked up only for a group id above -1; otherwise the set is empty.
            if (groupId > -1L) {
                mentionTalkIds = PostRepository.getTalkIds(groupId);
            } else {
                mentionTalkIds = Collections.emptySet();
            }
            try {
                JSONObject post = VelvitorApi.buildPostBody(message,
                    groupId, fileKeys, mentionTalkIds);
                new PostSendTask(roomId, post, sendingPostId,
                    notifyEnabled, SendingPost.this.callback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Void[0]);
            } catch (JSONException e) {
                // Rethrown unchecked because this method and its callers in the attachment
                // callbacks declare no exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Background task that sends one built body for a saved post and then signals that the room's
     * sending posts changed; its result is always null.
     */
    public static final class PostSendTask extends WeakAsyncTask {

        public final long roomId;
        public final JSONObject post;
        public final long sendingPostId;
        public final boolean notifyEnabled;

        public PostSendTask(long roomId, JSONObject post, long sendingPostId,
            boolean notifyEnabled, WeakAsyncTask.Callback<Void, Void> callback) {
            super(callback);
            this.roomId = roomId;
            this.post = post;
            this.sendingPostId = sendingPostId;
            this.notifyEnabled = notifyEnabled;
        }

        @Override
        public Object computeResult() throws JSONException {
            PostRepository.sendPost(roomId, post, sendingPostId, notifyEnabled);
            AppUtils.notifySendingPostsChanged(roomId, false);
            return null;
        }
    }

    /**
     * Background task that loads one attachment: it reports a preview as progress, then returns
     * the file key.
     */
    public static final class AttachmentLoadTask extends WeakAsyncTask {

        public final long roomId;
        public final int previewSize;
        public final Uri uri;
        public final String existingKey;
        /**
         * Held here as well because the task keeps its callback only weakly, and nothing else
         * holds it once the post is submitted.
         */
        public final WeakAsyncTask.Callback callback;

        public AttachmentLoadTask(long roomId, int previewSize, Uri uri,
            String existingKey,
            WeakAsyncTask.Callback callback) {
            super(callback);
            this.callback = callback;
            this.roomId = roomId;
            this.previewSize = previewSize;
            this.uri = uri;
            this.existingKey = existingKey;
        }

        @Override
        public Object computeResult() throws IOException, JSONException {
            final ImageAttachment attachment = new ImageAttachment(uri);
            AttachmentPreview preview = new AttachmentPreview();
            preview.fileName = attachment.fileName;
            BitmapFactory.Options boundsOptions = attachment.boundsOptions;
            Bitmap bitmap = null;
            // Decoding is tried only when reading the bounds found a MIME type; otherwise the
            // thumbnail stays null and the item shows the file name.
            if (boundsOptions != null && boundsOptions.outMimeType != null) {
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inJustDecodeBounds = false;
                // The sample size is the height, or the width when rotated, divided by
                // previewSize: 4000 / 200 gives 20. Sides shorter than previewSize give 0, which
                // BitmapFactory treats as 1.
                decodeOptions.inSampleSize =
                    (attachment.rotated ? attachment.boundsOptions.outWidth
                        : attachment.boundsOptions.outHeight)
                        / previewSize;
                bitmap = attachment.decodeBitmap(decodeOptions);
            }
            preview.thumbnail = bitmap;
            preview.rotation = attachment.rotation;
            preview.sizeOptions = attachment.boundsOptions;
            // Reported before the upload, so the item can show the preview while the upload runs.
            notifyProgress(preview);
            // A given key skips the upload; offline the result is null, which the success callback
            // treats as a dropped attachment.
            return existingKey != null ? existingKey
                : (AppUtils.isOnline() ? attachment.upload(roomId) : null);
        }
    }

    /**
     * Progress payload from AttachmentLoadTask; thumbnail is null when no bitmap was decoded.
     */
    public static final class AttachmentPreview {

        public Bitmap thumbnail;
        public String fileName;
        public Integer rotation;
        public BitmapFactory.Options sizeOptions;
    }

    /**
     * One attachment of this post; building it starts its load task at once, and the callbacks
     * update its item view, the attachments list and the saved post.
     */
    public final class SendingAttachment extends AttachmentDraft {

        public final AttachmentItemLayout itemLayout;

        public SendingAttachment(int attachmentId, Uri uri, String fileKey,
            AttachmentItemLayout itemLayout) {
            // The callback is created before the inherited fields are set, but the task starts
            // only after them, so the callbacks see itemLayout, attachmentNo and the key.
            final WeakAsyncTask.Callback callback =
                new WeakAsyncTask.Callback(null, false) {
                    @Override
                    public void onProgress(WeakAsyncTask task, Object progress) {
                        AttachmentPreview preview = (AttachmentPreview) progress;
                        // Stores the name on the inherited draft field; the local copy below
                        // shadows it.
                        fileName = preview.fileName;
                        final String fileName = preview.fileName;
                        final int rotation = preview.rotation;
                        Bitmap bitmap = preview.thumbnail;
                        if (bitmap == null) {
                            final TextView fileNameText = (TextView) SendingAttachment.this.itemLayout
                                .findViewById(R.id.file_name_text);
                            fileNameText.setText(fileName);
                            fileNameText.setVisibility(View.VISIBLE);
                        } else {
                            final ImageView imageView = (ImageView) SendingAttachment.this.itemLayout
                                .findViewById(R.id.preview_image);
                            imageView.setImageBitmap(bitmap);
                            imageView.setVisibility(View.VISIBLE);
                            if (rotation != 0) {
                                imageView.setRotation(rotation);
                            }
                        }
                        final BitmapFactory.Options opts = preview.sizeOptions;
                        if (opts != null) {
                            // Width and height are swapped for quarter turns: a 4000x3000 image at
                            // rotation 90 is recorded as 3000 wide and 4000 tall.
                            boolean rotate = rotation == 90 || rotation == 270;
                            width = rotate ? opts.outHeight : opts.outWidth;
                            height = rotate ? opts.outWidth : opts.outHeight;
                        }
                    }

                    @Override
                    public void onError(WeakAsyncTask task, Exception e) {
                        // Removed first so collectFileKeys stops waiting for this attachment.
                        attachments.remove(SendingAttachment.this);
                        SendingAttachment.this.itemLayout.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        // Only a saved post has an attachment row to delete.
                        if (sendingPostId > 0) {
                            TopicDao.deleteSendingAttachment(attachmentNo, sendingPostId);
                            AppUtils.notifySendingPostsChanged(roomId, true);
                            // When this was the last upload still pending, the post goes out
                            // without it.
                            sendIfComplete();
                        }
                        onComplete.accept(Pair.<SendingAttachment, Exception>create(
                            SendingAttachment.this, e));
                    }

                    @Override
                    public void onSuccess(WeakAsyncTask task, Object result) {
                        // The key from AttachmentLoadTask, or null when it ran offline.
                        SendingAttachment.this.fileKey = (String) result;
                        SendingAttachment.this.itemLayout.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        if (sendingPostId > 0) {
                            // A null key from an offline upload drops this attachment from the
                            // saved post, which then goes out without it as after a failure.
                            if (SendingAttachment.this.fileKey == null) {
                                attachments.remove(SendingAttachment.this);
                                TopicDao.deleteSendingAttachment(attachmentNo, sendingPostId);
                                AppUtils.notifySendingPostsChanged(roomId, true);
                                sendIfComplete();
                            } else {
                                // Records the key on the saved attachment row, matched by post id
                                // and attachment number, before trying to send.
                                VelvitorApp.instance.dbHelper
                                    .getWritableDatabase()
                                    .execSQL(
                                        "update sending_attachments set file_key = ? where sending_post_id = ? and no = ?",
                                        new Object[]{SendingAttachment.this.fileKey,
                                                     sendingPostId, attachmentNo});
                                sendIfComplete();
                            }
                        }
                    }
                };
            this.attachmentNo = attachmentId;
            this.uri = uri;
            this.fileKey = fileKey;
            this.itemLayout = itemLayout;
            // A non-null fileKey makes the task skip the upload and only build the preview.
            new AttachmentLoadTask(roomId, SendingPost.this.previewSize, uri, fileKey, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}
