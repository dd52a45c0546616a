/*
 * Label that names talks read from a cursor of (talk id, name) rows. With one talk, a tap opens
 * that talk directly. With several, the text shows the first name plus the number of others, and a
 * tap opens a popup listing all of them. openTalk starts TalkActivity for the chosen talk.
 */
package velvitor.android.post;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import app.main.AppUtils;

import velvitor.android.analytics.AppEvent;
import velvitor.android.topic.TalkActivity;

public class TalkLabel extends TextView {

    public ListPopupWindow popupMenu;
    public long topicId;
    public AppEvent.EntryPointTab entryPoint;

    public TalkLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passes the label's topicId and entryPoint along with the talk id, so both must be set before
     * any tap.
     */
    public static void openTalk(TalkLabel talkLabel, long talkId) {
        Intent intent = new Intent(talkLabel.getContext(), TalkActivity.class);
        intent.putExtra("topicId", talkLabel.topicId);
        intent.putExtra("talkId", talkId);
        intent.putExtra("entrypoint_tab", talkLabel.entryPoint);
        talkLabel.getContext().startActivity(intent);
    }

    public void setData(Cursor cursor) {
        // The count is read before the cursor moves; it chooses between the single and multi forms
        // and sizes the arrays.
        int labels = cursor.getCount();
        // The popup of an earlier bind lists old talks, so it is built again on the next tap.
        popupMenu = null;
        // An empty cursor hides the label and only closes the cursor.
        setVisibility(View.GONE);
        if (cursor.moveToNext()) {
            setVisibility(View.VISIBLE);

            long talkId = cursor.getLong(0);
            String name = cursor.getString(1);
            if (labels == 1) {
                setText(AppUtils.toDisplayText(name));
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTalk(TalkLabel.this, talkId);
                    }
                });
            } else {
                // For example, three rows whose first is named "News" give the text "News (+2)".
                setText(AppUtils.toDisplayText(
                        new StringBuilder().append(name).append(" (+").append(labels - 1).append(')')
                                .toString()));
                long[] talkIds = new long[labels];
                String[] names = new String[labels];
                talkIds[0] = talkId;
                names[0] = name;
                // Reads the remaining rows in order, so the cursor must be positioned before its
                // first row when it is passed in.
                for (int i = 1; i < labels; ++i) {
                    cursor.moveToNext();
                    talkIds[i] = cursor.getLong(0);
                    names[i] = cursor.getString(1);
                }

                setOnClickListener(new LabelClickListener(this, names, talkIds));
            }
        }
        cursor.close();
    }
}
