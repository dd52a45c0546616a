/*
 * Carries the main activity so drawer click listeners can cast back to this type and reach it.
 */
package main.actions;

import app.space.list.SpaceSelectionListener;

import velvitor.android.main.MainActivity;

public final class MainActivityListener implements SpaceSelectionListener {

    public final MainActivity activity;

    public MainActivityListener(MainActivity activity) {
        this.activity = activity;
    }

}
