/*
 * Hides the search option panel when it is tapped, turning the panel's own background into a
 * dismiss area.
 */
package velvitor.android.search;

import android.view.View;

import velvitor.android.search.option.OptionLayout;

public final class HideLayoutListener implements View.OnClickListener {
  public final OptionLayout layout;

  public HideLayoutListener(final OptionLayout layout) {
    this.layout = layout;
  }

  @Override
  public final void onClick(final View v) {
    // INVISIBLE keeps the panel's space in the layout, and the option button checks for VISIBLE
    // when toggling it.
    layout.setVisibility(View.INVISIBLE);
  }
}
