/*
 * Shows a popup list of talk titles anchored to a talk label. The popup is built on the first tap
 * and cached on the label, so later taps only show it again until the label clears the cache.
 * Choosing a row goes to PopupItemClickListener, which takes the talk id at the same position.
 */
package velvitor.android.post;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.ListPopupWindow;

import velvitor.android.R;

public final class LabelClickListener implements View.OnClickListener {

    public final TalkLabel label;
    public final String[] titles;
    /**
     * This array runs parallel to titles: talkIds[i] is the talk listed as titles[i], so both
     * arrays must have the same length.
     */
    public final long[] talkIds;

    public LabelClickListener(TalkLabel label, String[] titles, long[] talkIds) {
        this.label = label;
        this.titles = titles;
        this.talkIds = talkIds;
    }

    @Override
    public final void onClick(View view) {
        TalkLabel label = this.label;
        if (label.popupMenu == null) {
            Context context = label.getContext();
            ListPopupWindow popupMenu = new ListPopupWindow(context);
            label.popupMenu = popupMenu;
            popupMenu.setAnchorView(label);
            popupMenu.setHorizontalOffset(label.getResources().getDimensionPixelSize(R.dimen.talks_popup_left));
            popupMenu.setModal(true);
            popupMenu.setAdapter(new ArrayAdapter<>(context, R.layout.talk_popup_list_item, titles));
            popupMenu.setOnItemClickListener(new PopupItemClickListener(this));
        }
        label.popupMenu.show();
    }
}
