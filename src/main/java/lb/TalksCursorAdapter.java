package lb;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import app.main.AppUtils;

import velvitor.android.R;

/**
 * The talks of a topic from TalkStore.searchTalks (columns _id, name, backlog_issue_key). A row
 * reads "#KEY-1 name", or "#name" without an issue key, and its item id is the talk id.
 */
public final class TalksCursorAdapter extends CursorAdapter {
    public TalksCursorAdapter(Context context) {
        // No cursor yet; the talks list hands one over with changeCursor.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // bindView casts the row to TextView, so this layout's root must be a TextView.
        return LayoutInflater.from(context).inflate(R.layout.talk_popup_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 2 is backlog_issue_key, column 1 the name. Key ABC-1 and name Plan give "#ABC-1
        // Plan"; no key gives "#Plan".
        String issueKey = cursor.getString(2);
        StringBuilder title = new StringBuilder("#");
        if (issueKey != null) {
            title.append(issueKey).append(' ');
        }
        title.append(cursor.getString(1));
        ((TextView) view).setText(AppUtils.toDisplayText(title.toString()));
    }
}
