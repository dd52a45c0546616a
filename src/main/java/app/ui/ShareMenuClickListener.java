/*
 * Share button handler. It builds the share popup once from the message_share_menu array, stores
 * it in the button's actionMenu and shows it on every click.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.ListPopupWindow;

import velvitor.android.R;
import velvitor.android.post.MoreActionButton;

public final class ShareMenuClickListener implements View.OnClickListener {
    public final MoreActionButton button;

    public ShareMenuClickListener(MoreActionButton button) {
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // This is the same actionMenu field that MoreMenuClickListener fills, so on a given button
        // the first listener to run decides which items the popup lists.
        if (button.actionMenu == null) {
            Context qContext = button.getContext();
            String[] data = qContext.getResources().getStringArray(R.array.message_share_menu);
            button.actionMenu = new ListPopupWindow(qContext);
            button.actionMenu.setAnchorView(view);
            button.actionMenu.setContentWidth(button.getResources().getDimensionPixelSize(R.dimen.share_menu_min_width));
            button.actionMenu.setHorizontalOffset(button.getResources().getDimensionPixelSize(R.dimen.talks_popup_left));
            button.actionMenu.setModal(true);
            button.actionMenu.setAdapter(new ArrayAdapter<>(qContext, R.layout.talk_popup_list_item, data));
            // Item clicks go to ShareMenuItemClickListener, which dismisses the popup after
            // acting.
            button.actionMenu.setOnItemClickListener(new ShareMenuItemClickListener(button));
        }
        button.actionMenu.show();
    }
}
