package main.actions;

import android.app.Activity;

import androidx.appcompat.app.b_2;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import velvitor.android.main.MainActivity;

/**
 * A drawer toggle that also refreshes the space header each time a() runs.
 */
public final class MainDrawerToggle extends b_2 {
    public final MainActivity activity;

    public MainDrawerToggle(MainActivity activity, Activity activity1,
                            DrawerLayout drawerLayout, Toolbar toolbar) {
        super(activity1, drawerLayout, toolbar);
        this.activity = activity;
    }

    @Override
    public void a() {
        e(1.0F);
        if (e) a.d(g);
        // Update Space Header
        activity.refreshSpaceHeader();
    }

}
