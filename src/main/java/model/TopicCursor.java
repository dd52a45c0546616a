package model;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * The all-topics cursor (columns _id, name, unread_count, my_topic_kind, group name), whose pinned
 * rows come first. pinnedCount is counted here, on the loading thread, so the list can put its
 * divider after the pinned rows.
 */
public final class TopicCursor extends CursorWrapper {
    public final int pinnedCount;

    public TopicCursor(Cursor cursor) {
        super(cursor);
        int count = 0;
        // Stops at the first row that is not pinned (column 3 is my_topic_kind): three pinned
        // rows, then others, give 3.
        while (cursor.moveToNext() && "pinned".equals(cursor.getString(3))) {
            count++;
        }
        // Rewinds to before the first row, so readers start from the top.
        cursor.moveToPosition(-1);
        pinnedCount = count;
    }
}
