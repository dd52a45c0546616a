/*
 * Item click handler installed while messages are being selected: a tap flips the row's checkbox,
 * and the checkbox listener in MessageListAdapter then updates the selected id set.
 */
package topic.handlers;

import android.view.View;
import android.widget.AdapterView;

public final class MessageItemClickListener implements AdapterView.OnItemClickListener {
    public final MessageListAdapter adapter;

    public MessageItemClickListener(MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        MessageListAdapter.MessageViewHolder holder = (MessageListAdapter.MessageViewHolder) view.getTag();
        // The new checked state is the opposite of whether the row id is already selected, so
        // tapping a selected row clears it.
        holder.checkBox.setChecked(!this.adapter.selectedIds.contains(Long.valueOf(id)));
    }
}
