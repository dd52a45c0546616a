/*
 * Forwards each group expansion in the expandable list to MainActivity.setGroupOpenState with
 * opened set to true, for the activity given at construction.
 */
package velvitor.android.main;

import android.widget.ExpandableListView;

public final class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {
    public final MainActivity activity;

    public GroupExpandListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGroupExpand(int i) {
        MainActivity.setGroupOpenState(activity, i, true);
    }
}
