/*
 * Opens the talk the user picks from a label's popup list.
 */
package velvitor.android.post;

import android.view.View;
import android.widget.AdapterView;

public final class PopupItemClickListener implements AdapterView.OnItemClickListener {

    public final LabelClickListener listener;

    public PopupItemClickListener(LabelClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position,
            long id) {
        LabelClickListener listener = this.listener;
        // The popup adapter lists titles in the same order as talkIds, so the clicked position
        // indexes straight into the id array.
        TalkLabel.openTalk(listener.label, listener.talkIds[position]);
    }
}
