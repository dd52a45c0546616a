/*
 * Reloads the main activity's topics when a search query is submitted; typing alone triggers
 * nothing here.
 */
package main.actions;

import androidx.appcompat.widget.SearchView;

import velvitor.android.main.MainActivity;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {

    public final MainActivity activity;

    public SearchQueryListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the search view's default handling, such as
        // showing suggestions.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        activity.reloadTopics(true, false);
        // Not consumed, so the search view still hides the keyboard.
        return false;
    }
}
