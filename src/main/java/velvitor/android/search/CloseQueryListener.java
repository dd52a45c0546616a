/*
 * Handles closing of the search view by consuming the event.
 */
package velvitor.android.search;

import androidx.appcompat.widget.SearchView;

public final class CloseQueryListener implements SearchView.OnCloseListener {
  @Override
  public final boolean onClose() {
    // Returning true overrides SearchView's default close behaviour, so the field is neither
    // cleared nor collapsed.
    return true;
  }
}
