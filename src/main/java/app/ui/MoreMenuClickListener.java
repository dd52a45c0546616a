/*
 * Shows a message's more-actions popup. It builds the popup on the first click, caches it in the
 * button's actionMenu and reuses it on later clicks. ShareMenuClickListener fills the same field,
 * so on a given button whichever listener runs first decides the items the popup lists.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.ListPopupWindow;

import velvitor.android.R;
import velvitor.android.post.MoreActionButton;

public final class MoreMenuClickListener implements View.OnClickListener {
    public final MoreActionButton button;
    public final boolean editable;

    public MoreMenuClickListener(MoreActionButton button, boolean editable) {
        this.button = button;
        this.editable = editable;
    }

    @Override
    public final void onClick(View view) {
        if (button.actionMenu == null) {
            // editable picks the menu array and is also passed to the item listener, so both agree
            // on what each position means.
            int arrayres = editable ? R.array.message_more_menu : R.array.message_more_menu_not_editable;
            Context qContext = button.getContext();
            Resources resourc = qContext.getResources();
            String[] data = resourc.getStringArray(arrayres);

            button.actionMenu = new ListPopupWindow(qContext);
            // The popup is anchored to the clicked view, and its width and horizontal offset come
            // from dimension resources.
            button.actionMenu.setAnchorView(view);
            button.actionMenu.setContentWidth(button.getResources().getDimensionPixelSize(R.dimen.share_menu_min_width));
            button.actionMenu.setHorizontalOffset(button.getResources().getDimensionPixelSize(R.dimen.talks_popup_left));
            // Modal, so touches outside close the popup instead of reaching the views below.
            button.actionMenu.setModal(true);
            button.actionMenu.setAdapter(new ArrayAdapter<>(qContext, R.layout.talk_popup_list_item, data));
            button.actionMenu.setOnItemClickListener(new MessageMenuItemClickListener(button, editable));
        }
        button.actionMenu.show();
    }
}
