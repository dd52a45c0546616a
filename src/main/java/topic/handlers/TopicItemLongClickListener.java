/*
 * Long press on a list item toggles that item's selection; when this starts selection mode it also
 * switches the toolbar to a clear icon, hides the share item and shows the remove button.
 */
package topic.handlers;

import android.view.View;
import android.widget.AdapterView;

import velvitor.android.R;
import velvitor.android.topic.TalkActivity;

public final class TopicItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final TalkActivity activity;

    public TopicItemLongClickListener(TalkActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int i, long id) {
        // The toolbar is changed only when selection mode was off before this toggle.
        if (!this.activity.adapter.selectionMode) {
            this.activity.toolbar.setNavigationIcon(R.drawable.ic_clear_white);
            this.activity.toolbar.getMenu().findItem(R.id.share_url).setVisible(false);
            this.activity.findViewById(R.id.remove_from_tag_button).setVisibility(View.VISIBLE);
        }
        AdapterView.OnItemClickListener clickListener = this.activity.adapter.toggleSelection(id);
        // A null result means the last item was deselected, so normal taps go back to the paging
        // loader.
        this.activity.listView.setOnItemClickListener(clickListener != null ? clickListener : this.activity.pagingLoader);
        // Returning true consumes the long press, so no normal item click follows it.
        return true;
    }
}
