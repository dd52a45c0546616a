/*
 * Handles a tap on a topic in the autocomplete list. It clears and leaves the search input, and
 * ignores a tap on the already-selected topic. Otherwise it stores the topic id in the shared
 * filter state, shows the topic's label in the given text view, and records the position and id so
 * the adapter checks that row.
 */
package app.search;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import filter.FilterState;
import filter.FilterViewModel;

import velvitor.android.search.option.OptionLayout;

public final class OptionItemClickListener implements AdapterView.OnItemClickListener {

    public final OptionLayout layout;

    public final TextView view;

    public OptionItemClickListener(OptionLayout layout, TextView view) {
        this.layout = layout;
        this.view = view;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String str;
        OptionLayout layout = this.layout;
        layout.searchInput.setText("");
        layout.searchView.requestFocus();
        // Tapping the current topic changes nothing further; with a null state this check is
        // skipped and the update below runs.
        if (layout.loader.filterState.getValue() != null && layout.loader.filterState.getValue().topicId == id) {
            return;
        }
        FilterViewModel viewModel = layout.loader;
        MutableLiveData<FilterState> filterState = viewModel.filterState;
        FilterState current = filterState.getValue();
        // A new topic resets the account to the default one; the other fields are kept.
        filterState.setValue(current != null ? current.copy(current.keyword, id, viewModel.defaultAccount, current.botExclusion, current.hasAttachments, current.to, current.from) : null);
        TopicFilterAdapter adapter = layout.adapter;
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        // The row with id -1 is "all topics" and shows the adapter's label; AccountQueryProvider
        // treats that id, being below 1, as no topic.
        if (cursor.getLong(0) == -1) {
            str = adapter.allTopicsLabel;
        } else {
            str = cursor.getString(1);
        }
        this.view.setText(str);
        layout.selectedIndex = position;
        // The check mark moves only when rows are next bound, since nothing here notifies the
        // adapter.
        layout.adapter.selectedId = id;
    }
}
