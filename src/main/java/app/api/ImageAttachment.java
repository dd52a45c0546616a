/*
 * Wraps an image chosen by content or file URI, reads its display name and EXIF orientation when
 * constructed, and uploads it to a topic. For content URIs that look like images, the constructor
 * also decodes only the bounds into boundsOptions. upload uses those bounds to decide whether to
 * downscale a JPEG, turn it upright and write it to a temporary cache file, which is sent in place
 * of the source and then deleted. decodeBitmap and upload both reopen the source on each call,
 * reading localFile when it is set and the resolver otherwise.
 */
package app.api;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import androidx.exifinterface.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import kotlin.io.CloseableKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.io.FilesKt;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.VelvitorApp;

/**
 * Data holder for an image (from File or Gallery) ready for upload;
 * handles resize of image content if applicable.
 */
public final class ImageAttachment {
    public final ContentResolver resolver;
    public final Uri uri;

    /**
     * Display name from the provider, or the last path segment for file URIs; empty when the
     * provider query returns no cursor. upload sends this name even when the bytes are a
     * re-encoded JPEG.
     */
    public String fileName;
    /**
     * Clockwise degrees taken from the EXIF orientation tag: 0, 90, 180 or 270. Mirrored,
     * transposed or unknown orientations all fall to the default case and become 0.
     */
    public int rotation;
    public boolean rotated; // true when the image is turned by 90 or 270 degrees
    /**
     * Filled only for content URIs that look like images, by a bounds-only decode; it stays null
     * for file URIs, so upload never downscales those.
     */
    public BitmapFactory.Options boundsOptions;
    /**
     * Set only for file URIs; when non-null, reads go through this file instead of the resolver.
     */
    public File localFile;

    public ImageAttachment(Uri uri) throws IOException {
        resolver = VelvitorApp.instance.getContentResolver();
        this.uri = uri;

        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            boolean image;
            String name;

            int r = 0;
            Intrinsics.checkNotNullParameter(resolver, "contentResolver");
            if (!Intrinsics.areEqual(uri.getScheme(), "content"))
                throw new IllegalArgumentException("only accept content scheme");
            // Media documents have ids shaped like type:id, so a first part equal to image marks
            // an image without asking for the MIME type.
            if (Intrinsics.areEqual("com.android.providers.media.documents", uri.getAuthority())) {
                String documentId = DocumentsContract.getDocumentId(uri);
                Intrinsics.checkNotNullExpressionValue(documentId, "documentId");
                List<String> strings = StringsKt.split(documentId, new String[]{":"}, false, 0);
                image = !strings.isEmpty() && Intrinsics.areEqual(strings.get(0), "image");
            } else {
                image = false;
            }
            // Other providers and non-image documents fall back to the resolver's MIME type,
            // matched without regard to case.
            if (!image) {
                String mime = resolver.getType(uri);
                if (mime != null) {
                    image = StringsKt.startsWith(mime, "image/", true);
                }
            }
            Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first column of the first row, the display name, is read; the
                    // cursor is closed on both the normal and the error path.
                    cursor.moveToFirst();
                    name = cursor.getString(0);
                    Intrinsics.checkNotNullExpressionValue(name, "it.getString(0)");
                } catch (Throwable t) {
                    CloseableKt.closeFinally(cursor, t);
                    throw t;
                }
                CloseableKt.closeFinally(cursor, null);
            } else {
                name = "";
            }
            fileName = name;
            if (image) {
                // failures while reading the orientation are ignored
                try (InputStream is = this.resolver.openInputStream(uri)) {
                    if (is != null) {
                        ExifInterface exif = new ExifInterface(is);
                        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                r = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                r = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                r = 270;
                                break;
                            case ExifInterface.ORIENTATION_UNDEFINED:
                            case ExifInterface.ORIENTATION_NORMAL:
                            default:
                                r = 0;
                                break;
                        }
                    }
                } catch (Throwable e) { }
                // If the stream could not be opened or read, r stays 0, so the image is not
                // turned.
                rotation = r;

                // With inJustDecodeBounds the decode returns no pixels but fills outWidth,
                // outHeight and outMimeType, which upload reads later.
                BitmapFactory.Options options = boundsOptions = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                decodeBitmap(options);
            } else {
                rotation = r;
            }
        } else if ("file".equals(scheme)) {
            fileName = uri.getLastPathSegment();
            localFile = new File(uri.getPath());

            int r;
            // Unlike the content branch, a failure to read EXIF here is not caught and leaves the
            // constructor as an IOException.
            ExifInterface exif = new ExifInterface(uri.getPath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    r = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    r = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    r = 270;
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    r = 0;
            }
            rotation = r;
        } else {
            // Any scheme other than content or file is rejected.
            throw new IllegalArgumentException("cannot read file " + uri.toString());
        }
        rotated = rotation == 90 || rotation == 270;
    }

    public final Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
        // A new stream is opened on every call, so the bounds decode and the full decode each read
        // the source from its start.
        try (InputStream is = localFile == null ? resolver.openInputStream(uri) : new FileInputStream(localFile)) {
            return BitmapFactory.decodeStream(is, null, options);
        }
    }

    /**
     * Returns the fileKey from the server's JSON reply for the uploaded attachment.
     */
    public final String upload(long topicId) throws IOException, JSONException {
        File temp = null;

        int idx = fileName.lastIndexOf(".");
        String extension = fileName.substring(idx + 1).toLowerCase();

        // Only JPEGs from a content URI can be resized; everything else is uploaded byte for byte.
        if (boundsOptions != null && "image/jpeg".equals(boundsOptions.outMimeType)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // Longer side divided by 1024 with integer division: a 4000x3000 photo gives 3, while
            // a longer side under 2048 gives 0 or 1 and the image is left as is.
            options.inSampleSize = Math.max(boundsOptions.outWidth, boundsOptions.outHeight) / 1024;
            if (options.inSampleSize > 1) {
                Bitmap bitmap = decodeBitmap(options);
                // The resized image replaces the original bytes, so the EXIF rotation is applied
                // to the pixels here; on the path without resizing the source goes up unchanged.
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);

                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap = rotated;
                }

                // A random UUID name in a temp subfolder of the cache, with the external cache
                // used when available, keeps concurrent uploads from writing to the same file.
                String name = "temp" + File.separator + UUID.randomUUID().toString() + ".jpg";
                File dir = VelvitorApp.instance.getExternalCacheDir();
                if (dir == null)
                    dir = VelvitorApp.instance.getCacheDir();
                temp = new File(dir, name);

                // make sure the file can be written and its folder exists
                if (temp.exists()) {
                    if (!temp.isFile())
                        throw new IllegalArgumentException("Parameter 'file' is not a file: " + temp);
                    if (!temp.canWrite())
                        throw new IllegalArgumentException("File parameter 'file is not writable: '" + temp + "'");
                } else {
                    File parent = temp.getParentFile();
                    // mkdirs returns false when the folder already exists, so the isDirectory
                    // check keeps that case from being treated as an error.
                    if (parent != null && !parent.mkdirs() && !parent.isDirectory())
                        throw new IOException("Cannot create directory '" + parent + "'.");
                }

                try (FileOutputStream out = new FileOutputStream(temp, false)) {
                    // Writes JPEG at quality 90; with append set to false, any earlier content of
                    // the file is replaced.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        }

        JSONObject json;
        try {
            // The source is chosen in this order: the resized temp file, then the local file, then
            // the content URI.
            try (InputStream is = temp != null ? new FileInputStream(temp) :
                    localFile != null ? new FileInputStream(localFile) : resolver.openInputStream(uri)) {
                json = VelvitorApi.uploadAttachment(topicId, fileName, is);
            }
        } finally {
            // remove the temporary file quietly
            if (temp != null) {
                try {
                    if (temp.isDirectory())
                        FilesKt.deleteRecursively(temp);
                } catch (Exception e) { }
                try {
                    temp.delete();
                } catch (Exception e) { }
            }
        }
        // getString throws a JSONException if the reply has no fileKey.
        return json.getString("fileKey");
    }
}
