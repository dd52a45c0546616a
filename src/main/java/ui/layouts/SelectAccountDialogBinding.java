/*
 * Plain holder for the select-account dialog's views: a root linear layout, a search view, a
 * switch, a list, a progress bar and a text view.
 */
package ui.layouts;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

/**
 * Holds the views of the select-account dialog, filled once through the constructor and never
 * reassigned.
 */
public final class SelectAccountDialogBinding {
    public final SearchView searchView;
    public final Switch toggleSwitch;
    public final ListView listView;
    public final ProgressBar progressBar;
    public final TextView textView;
    public final LinearLayout linearLayout;

    /**
     * Each parameter has a distinct view type, so passing views in the wrong order fails to
     * compile rather than mixing up fields.
     */
    public SelectAccountDialogBinding(LinearLayout linearLayout, ListView listView, Switch toggleSwitch, TextView textView, ProgressBar progressBar, SearchView searchView) {
        this.linearLayout = linearLayout;
        this.listView = listView;
        this.toggleSwitch = toggleSwitch;
        this.textView = textView;
        this.progressBar = progressBar;
        this.searchView = searchView;
    }
}
