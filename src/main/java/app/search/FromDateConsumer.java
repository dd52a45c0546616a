package app.search;

import androidx.lifecycle.y_2;

import java.util.Date;

import filter.FilterState;
import velvitor.android.search.option.OptionLayout;

/**
 * Stores the picked date as the filter's from date; a null state stays null.
 */
public final class FromDateConsumer implements n0.a_2 {

    public final OptionLayout layout;

    public FromDateConsumer(OptionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void accept(Object obj) {
        Date date = (Date) obj;
        y_2<FilterState> filterState = layout.loader.filterState;
        FilterState current = filterState.d();
        filterState.k(current != null ? FilterState.copy$default(current, null, 0, null, false, false, null, date, 63) : null);
    }
}
