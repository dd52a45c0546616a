package app.search;

import android.widget.CompoundButton;

import androidx.lifecycle.y_2;
import filter.FilterState;

import velvitor.android.search.option.OptionLayout;

/**
 * Writes the checkbox value into the filter state's active flag, leaving other fields unchanged.
 */
public final class OptionCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final OptionLayout layout;

    public OptionCheckedListener(OptionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        y_2<FilterState> filterState = layout.loader.filterState;
        FilterState current = filterState.d();
        filterState.k(current != null ? FilterState.copy$default(current, null, 0, null, false, isChecked, null, null, 111) : null);
    }
}
