/*
 * Runs after the user confirms clearing the recent keywords. It deletes every row from
 * search_keywords, gives the activity's adapter a fresh top-20 cursor, which is now empty, and
 * refreshes the message area.
 */
package velvitor.android.search;

import android.content.DialogInterface;

import velvitor.android.VelvitorApp;

public final class ConfirmClearListener implements DialogInterface.OnClickListener {
  public final ClearButtonListener clearButtonListener;

  public ConfirmClearListener(final ClearButtonListener clearButtonListener) {
    this.clearButtonListener = clearButtonListener;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int i) {
    // The clicked button index is ignored because this listener is attached only to the positive
    // button.
    VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("delete from search_keywords");
    final SearchActivity activity = clearButtonListener.activity;
    activity.recentKeywordAdapter.changeCursor(VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(
            "select rowid as _id, keyword from search_keywords order by used desc limit 20", null));
    // With the adapter now empty, updateMessage shows the empty-keyword message and hides the
    // recent list.
    activity.updateMessage();
  }
}
