/*
 * Removes the tapped member row from the adapter's list, updates the RecyclerView and then runs
 * the row's onDelete callback, so the callback sees the list already shortened.
 */
package app.topic.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class RemoveMemberClickListener implements View.OnClickListener {
    public final TopicMemberListAdapter.MemberViewHolder holder;
    public final Runnable onDelete;

    public RemoveMemberClickListener(TopicMemberListAdapter.MemberViewHolder holder, Runnable onDelete) {
        this.holder = holder;
        this.onDelete = onDelete;
    }

    @Override
    public void onClick(View v) {
        TopicMemberListAdapter adapter = holder.adapter;
        int pos = holder.getAdapterPosition();
        // A row already being removed has no position: a second tap on it does nothing.
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        ArrayList<TopicMemberListAdapter.MemberRow> items = adapter.items;
        items.remove(pos);
        // With one row left, a full refresh rebinds it, and a UserRow then hides its delete
        // button: removing one of two rows leaves the survivor undeletable.
        if (items.size() == 1) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeRemoved(pos, 1);
        }
        onDelete.run();
    }
}
