/*
 * When the search view closes, switches the main activity's search mode and lets the view run its
 * default close.
 */
package main.actions;

import androidx.appcompat.widget.SearchView;

import velvitor.android.main.MainActivity;

public final class SearchCloseListener implements SearchView.OnCloseListener {

    public final MainActivity activity;

    public SearchCloseListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onClose() {
        MainActivity.setSearchMode(activity, true);
        return false;
    }
}
