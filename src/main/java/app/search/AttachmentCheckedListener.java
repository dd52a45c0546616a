/*
 * Switch listener that stores the attachment flag in the shared filter state held by the layout's
 * loader. It does this by replacing the whole FilterState with a copy.
 */
package app.search;

import android.widget.CompoundButton;

import androidx.lifecycle.MutableLiveData;
import filter.FilterState;

import velvitor.android.search.option.OptionLayout;

/**
 * Writes the attachment switch into the filter state's hasAttachments; other fields stay.
 */
public final class AttachmentCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final OptionLayout layout;

    public AttachmentCheckedListener(OptionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MutableLiveData<FilterState> filterState = layout.loader.filterState;
        FilterState current = filterState.getValue();
        // If the state is null, null is set again, and observers are still notified.
        filterState.setValue(current != null ? current.copy(current.keyword, current.topicId, current.account, current.botExclusion, isChecked, current.to, current.from) : null);
    }
}
