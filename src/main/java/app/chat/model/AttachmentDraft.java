package app.chat.model;

import android.net.Uri;

/**
 * An attachment of a post being written: its number within the post, the picked content, the
 * uploaded file's key (null until the upload finishes), its file name and, for images, the size
 * as shown.
 */
public class AttachmentDraft {
    public int attachmentNo;
    public Uri uri;
    public String fileKey;
    public String fileName;
    /**
     * Both stay 0 for files that are not images.
     */
    public int width;
    public int height;
}
