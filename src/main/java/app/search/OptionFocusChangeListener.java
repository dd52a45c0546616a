package app.search;

import android.view.View;

import velvitor.android.search.option.OptionLayout;

/**
 * On focus loss, hides the search input and shows the given view again.
 */
public final class OptionFocusChangeListener implements View.OnFocusChangeListener {

    public final OptionLayout layout;

    public final View view;

    public OptionFocusChangeListener(OptionLayout layout, View view) {
        this.layout = layout;
        this.view = view;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            view.setVisibility(View.VISIBLE);
            layout.searchInput.setVisibility(View.GONE);
        }
    }
}
