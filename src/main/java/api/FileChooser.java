package api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;

import java.util.List;

/**
 * Picks files for a post: any documents, or photos and videos. The launchers are registered when
 * this is built, which must happen while the activity is being created. Picked uris go to
 * resultCallback; a cancelled pick gives an empty list.
 */
public final class FileChooser {

    /**
     * May be set or replaced at any time before a result arrives. A result that arrives while it
     * is null is dropped.
     */
    public Consumer<List<Uri>> resultCallback;

    /** Launched with the mime types to offer. */
    public final ActivityResultLauncher<String[]> documentLauncher;

    /** Launched with the match-all mime type; the picker then offers photos and videos only. */
    public final ActivityResultLauncher<String> mediaLauncher;

    public FileChooser(AppCompatActivity activity) {
        // Both launchers share this callback, so the receiver cannot tell which picker answered.
        ActivityResultCallback<List<Uri>> deliver = uris -> {
            if (resultCallback != null) {
                resultCallback.accept(uris);
            }
        };
        // registerForActivityResult throws IllegalStateException once the activity is STARTED,
        // hence the construction-time rule.
        documentLauncher = activity.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), deliver);
        mediaLauncher = activity.registerForActivityResult(new ActivityResultContracts.GetMultipleContents() {
            @Override
            public Intent createIntent(Context context, String input) {
                return super.createIntent(context, input)
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
        }, deliver);
    }
}
