/*
 * When the topic autocomplete dropdown closes, focus moves to the search view, but only if the
 * input's adapter still has rows.
 */
package app.search;

import android.widget.AutoCompleteTextView;

import velvitor.android.search.option.OptionLayout;

public final class OptionDismissListener implements AutoCompleteTextView.OnDismissListener {

    public final OptionLayout layout;

    public OptionDismissListener(OptionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onDismiss() {
        OptionLayout layout = this.layout;
        if (layout.searchInput.getAdapter().getCount() > 0) {
            layout.searchView.requestFocus();
        }
    }
}
