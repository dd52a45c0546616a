package app.attach;

import android.view.View;
import android.widget.AdapterView;

import velvitor.android.newpost.NewPostLayout;

/**
 * Rows of the attachment menu: 0 chooses a file, 1 records a video. The menu closes after either.
 */
public final class AttachmentMenuClickListener implements AdapterView.OnItemClickListener {
    public final NewPostLayout layout;

    public AttachmentMenuClickListener(NewPostLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Attachment types start at 1: 3 is a document, 2 a video capture.
        NewPostLayout.requestAttachPermission(layout, position == 0 ? 3 : 2);
        // Dismissed whichever row was chosen.
        layout.dialog.dismiss();
    }
}
