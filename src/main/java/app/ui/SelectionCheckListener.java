/*
 * Passes a message checkbox toggle to the selection controller's count updater, creating that
 * updater on first use.
 */
package app.ui;

import android.widget.CompoundButton;

import velvitor.android.post.PostActivity;
import velvitor.android.selection.SelectionController;
import velvitor.android.selection.SelectionCountUpdater;

public final class SelectionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final PostActivity activity;

    public SelectionCheckListener(PostActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SelectionController selectionController = activity.selectionHelper;

        // The updater is stored in the controller, so later toggles reuse the same instance.
        if (selectionController.selectionListener == null) {
            selectionController.selectionListener = new SelectionCountUpdater(selectionController);
        }
        SelectionCountUpdater selectionCountUpdater = selectionController.selectionListener;
        // The checkbox's tag must hold the message id as a Long; a tag of any other type makes
        // this cast throw a ClassCastException.
        Long messageId = (Long) buttonView.getTag();
        selectionCountUpdater.onMessageToggled(messageId, isChecked);
    }
}
