/*
 * Handles a tap on the search tab by giving the search view touch focus and switching the main
 * activity's search mode.
 */
package main.actions;

import android.view.View;

import java.util.Objects;

import app.core.AnalyticsTracker;

import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;
import velvitor.android.main.MainActivity;

public final class SearchTabClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public SearchTabClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Focusable is set first because a view that is not focusable cannot take focus.
        activity.searchView.setFocusable(true);
        activity.searchView.requestFocusFromTouch();
        MainActivity.setSearchMode(activity, false);
        AnalyticsTracker tracker = VelvitorApp.instance.analytics;
        new AppEvent.TabChanged(AppEvent.EntryPointTab.Search);
        Objects.requireNonNull(tracker);
    }
}
