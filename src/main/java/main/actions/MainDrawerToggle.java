/*
 * Ties the drawer layout to the toolbar's navigation button through the base toggle.
 */
package main.actions;

import android.app.Activity;

import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import velvitor.android.R;
import velvitor.android.main.MainActivity;

/**
 * A drawer toggle that also refreshes the space header each time the drawer opens.
 */
public final class MainDrawerToggle extends ActionBarDrawerToggle {
    public final MainActivity activity;

    public MainDrawerToggle(MainActivity activity, Activity activity1,
                            DrawerLayout drawerLayout, Toolbar toolbar) {
        // activity1 and the two string resources go to the base toggle, which uses the strings as
        // accessibility descriptions; the separate activity field serves only the header refresh.
        super(activity1, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // Update Space Header
        activity.refreshSpaceHeader();
    }

}
