package velvitor.android.search;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.f_2;

import velvitor.android.R;

/**
 * Asks for confirmation before clearing recent keywords; cancel does nothing.
 */
public final class ClearButtonListener implements View.OnClickListener {
  public final SearchActivity activity;

  public ClearButtonListener(final SearchActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(final View v) {
    f_2.a_2 builder = new f_2.a_2(activity);
    builder.i(R.string.message_confirm_clear_search);
    Context context = activity;
    // The OK handler reaches the activity through this listener.
    builder.g(context.getString(R.string.button_ok), new ConfirmClearListener(this));
    builder.e(context.getString(R.string.button_cancel), null);
    builder.k();
  }
}
