package velvitor.android.search;

import androidx.appcompat.widget.SearchView;

/**
 * Returning true consumes the close event, so the search view stays expanded.
 */
public final class CloseQueryListener implements SearchView.l_2 {
  @Override
  public final boolean a() {
    return true;
  }
}
