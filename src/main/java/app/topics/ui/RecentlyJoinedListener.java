/*
 * Shows a plain message-only dialog explaining a recently joined state when the tapped view is
 * clicked.
 */
package app.topics.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import velvitor.android.R;

public final class RecentlyJoinedListener implements View.OnClickListener {
    public final RowFactory factory;

    public RecentlyJoinedListener(RowFactory factory) {
        this.factory = factory;
    }

    @Override
    public final void onClick(View view) {
        // The dialog is built on the factory's context, so it follows that context's theme and
        // lifetime.
        AlertDialog.Builder builder = new AlertDialog.Builder(factory.context);
        builder.setMessage(R.string.message_recently_joined);
        builder.show();
    }
}
