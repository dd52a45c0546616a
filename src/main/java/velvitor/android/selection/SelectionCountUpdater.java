/*
 * Applies each message toggle to the controller's selected ids, then shows the new count in the
 * title. The post button is enabled only while at least one message is selected. For example,
 * toggling 5 and 7 on gives 2, toggling 5 off gives 1, and removing the last gives 0 and a
 * disabled button.
 */
package velvitor.android.selection;

import android.widget.TextView;

import velvitor.android.R;

public final class SelectionCountUpdater implements SelectionController.MessageSelectionListener {
    public final SelectionController selection;

    public SelectionCountUpdater(SelectionController selection) {
        this.selection = selection;
    }

    @Override
    public final void onMessageToggled(long id, boolean on) {
        SelectionController controller = selection;
        if (on) {
            controller.selectedIds.add(id);
        } else {
            controller.selectedIds.remove(id);
        }

        int count = controller.selectedIds.size();
        controller.titleText.setText(controller.activity.getString(R.string.title_message_selected, count));

        final TextView postButton = controller.postButton;
        postButton.setText(controller.activity.getString(R.string.options_for_selected_messages));
        postButton.setEnabled(count > 0);
    }
}
