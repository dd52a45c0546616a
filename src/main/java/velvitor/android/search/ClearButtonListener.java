/*
 * Shows a confirmation dialog when the recent-search clear button is tapped. Only the positive
 * button does anything: it hands off to ConfirmClearListener, which reaches the owning activity
 * through the public activity field.
 */
package velvitor.android.search;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import velvitor.android.R;

public final class ClearButtonListener implements View.OnClickListener {
  public final SearchActivity activity;

  public ClearButtonListener(final SearchActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final View v) {
    // The negative button has a null listener, so Cancel only dismisses the dialog and keeps the
    // keywords.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.message_confirm_clear_search);
    Context context = activity;
    builder.setPositiveButton(context.getString(R.string.button_ok), new ConfirmClearListener(this));
    builder.setNegativeButton(context.getString(R.string.button_cancel), null);
    builder.show();
  }
}
