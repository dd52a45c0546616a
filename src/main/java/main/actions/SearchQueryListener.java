package main.actions;

import androidx.appcompat.widget.SearchView;

import velvitor.android.main.MainActivity;

public final class SearchQueryListener implements SearchView.m_2 {

    public final MainActivity activity;

    public SearchQueryListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean b(String newText) {
        // Text changes are not handled here.
        return false;
    }

    @Override
    public void a(String query) {
        activity.searchView.getQuery();
        // The reload uses the same flags whatever the query text is.
        activity.reloadTopics(true, false);
    }
}
