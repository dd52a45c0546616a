/*
 * Switches an OptionLayout from its collapsed toggle to the topic search field. It opens the
 * dropdown with the current row highlighted and shows the keyboard, then starts a SearchTopicsTask
 * for the field's current text; each progress value from that task replaces the adapter's cursor.
 */
package velvitor.android.search.option;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import app.api.WeakAsyncTask;

public final class DropdownClickListener implements View.OnClickListener {
    public final OptionLayout layout;
    public final View toggleView;

    public DropdownClickListener(OptionLayout layout, View toggleView) {
        this.layout = layout;
        this.toggleView = toggleView;
    }

    @Override
    public final void onClick(View v) {
        toggleView.setVisibility(View.GONE);
        OptionLayout layout = this.layout;
        layout.searchInput.setVisibility(View.VISIBLE);
        layout.searchInput.showDropDown();
        layout.searchInput.setListSelection(layout.selectedIndex);
        layout.searchInput.requestFocus();
        layout.inputMethodManager.showSoftInput(layout.searchInput, 0);

        // The callback is created once and kept on the layout, so every later click reuses it.
        // onProgress casts each progress value to a Cursor, which matches what SearchTopicsTask
        // passes to notifyProgress.
        if (layout.searchCallback == null) {
            layout.searchCallback = new WeakAsyncTask.Callback(layout.activity, false) {
                @Override
                public final void onProgress(WeakAsyncTask task, Object result) {
                    Cursor cursor = (Cursor) result;
                    layout.adapter.changeCursor(cursor);
                }
            };
        }

        // A new task runs on each click, on the shared thread pool rather than the default serial
        // executor, so it does not queue behind other AsyncTasks.
        new OptionLayout.SearchTopicsTask(layout.searchInput.getText().toString(), layout.searchCallback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
