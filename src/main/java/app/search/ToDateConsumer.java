/*
 * Receives a chosen end date and stores it as the to field of the shared filter state held by the
 * layout's loader. Every other field is kept by copying the whole state.
 */
package app.search;

import androidx.lifecycle.MutableLiveData;

import java.util.Date;

import callback.ResultCallback;
import filter.FilterState;
import velvitor.android.search.option.OptionLayout;

public final class ToDateConsumer implements ResultCallback<Date> {

    public final OptionLayout layout;

    public ToDateConsumer(OptionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void accept(Date date) {
        MutableLiveData<FilterState> filterState = layout.loader.filterState;
        FilterState current = filterState.getValue();
        // A null state stays null; the date argument is stored as given, including null.
        filterState.setValue(current != null ? current.copy(current.keyword, current.topicId, current.account, current.botExclusion, current.hasAttachments, date, current.from) : null);
    }
}
