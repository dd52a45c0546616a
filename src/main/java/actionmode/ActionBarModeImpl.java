/*
 * An ActionMode that drives an ActionBarContextView. Title, subtitle, custom view and the
 * title-optional flag are pushed to that view, while menu preparation, item clicks and teardown go
 * to the ActionMode.Callback. The MenuBuilder made in the constructor reports item selections and
 * mode changes back to this object, which passes them on to the callback. The finished flag keeps
 * finish from notifying the callback again once it is set.
 */
package actionmode;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ActionBarModeImpl extends ActionMode implements MenuBuilder.Callback {
    /**
     * Set by finish, so that later finish calls skip onDestroyActionMode while it stays true.
     */
    public boolean finished;

    /**
     * Held weakly so this mode does not keep the custom view alive. It is null when no custom view
     * is set.
     */
    public WeakReference<View> customViewRef;
    public final ActionBarContextView contextView;
    public final MenuBuilder menu;
    public final ActionMode.Callback callback;
    public final Context context;

    public ActionBarModeImpl(
        final Context context,
        final ActionBarContextView contextView,
        final ActionMode.Callback callback
    ) {
        this.context = context;
        this.contextView = contextView;
        this.callback = callback;
        // The menu uses the context view's context, not the constructor's context. Items added
        // later default to showing on the bar when there is room.
        final MenuBuilder menuBuilder = new MenuBuilder(contextView.getContext());
        menuBuilder.setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu = menuBuilder;
        // Sends item selections to onMenuItemSelected and mode changes to onMenuModeChange.
        this.menu.setCallback(this);
    }

    @Override
    public final void finish() {
        if (this.finished)
            return;
        else {
            this.finished = true;
            this.callback.onDestroyActionMode(this);
        }
    }

    @Override
    public final View getCustomView() {
        // Null if no view was set, if it was cleared with null, or if the view has been
        // garbage-collected.
        Reference reference = this.customViewRef;
        View customView;
        if (reference != null) {
            customView = (View) reference.get();
        } else {
            customView = null;
        }

        return customView;
    }

    @Override
    public final MenuBuilder getMenu() {
        return menu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        // Builds a new inflater on each call, on the same context as the menu.
        return new SupportMenuInflater(contextView.getContext());
    }

    @Override
    public final CharSequence getSubtitle() {
        return contextView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return contextView.getTitle();
    }

    @Override
    public final void invalidate() {
        MenuBuilder menu1 = this.menu;
        // Asks the callback to update the existing menu instance in place. No new menu is created
        // here.
        this.callback.onPrepareActionMode(this, menu1);
    }

    @Override
    public final boolean isTitleOptional() {
        return contextView.isTitleOptional();
    }

    @Override
    public final void setCustomView(View customView) {
        this.contextView.setCustomView(customView);
        WeakReference<View> customViewRef;
        if (customView != null) {
            customViewRef = new WeakReference<>(customView);
        } else {
            customViewRef = null;
        }

        this.customViewRef = customViewRef;
    }

    @Override
    public final void setSubtitle(int i) {
        // The resource id is resolved with the constructor's context, then passed to the
        // CharSequence overload.
        this.setSubtitle(this.context.getString(i));
    }

    @Override
    public final void setSubtitle(CharSequence subtitle) {
        this.contextView.setSubtitle(subtitle);
    }

    @Override
    public final void setTitle(int i) {
        this.setTitle(this.context.getString(i));
    }

    @Override
    public final void setTitle(CharSequence title) {
        this.contextView.setTitle(title);
    }

    @Override
    public final void setTitleOptionalHint(boolean titleOptional) {
        // The base class keeps its own copy of the hint, and the view is updated to match it.
        super.setTitleOptionalHint(titleOptional);
        this.contextView.setTitleOptional(titleOptional);
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
        // The callback's return value tells the menu whether the click was handled.
        return this.callback.onActionItemClicked(this, item);
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menuBuilder) {
        // Re-prepares the menu first, so the overflow shows the current items.
        this.invalidate();
        // The view's ActionMenuPresenter is protected; showOverflowMenu does nothing without it.
        this.contextView.showOverflowMenu();
    }
}
