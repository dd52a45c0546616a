/*
 * Filter query source for the topic list: each typed constraint is passed to the topic store
 * together with the current space key, and the resulting cursor is returned unchanged.
 */
package app.search;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import app.db.CurrentSpace;
import app.db.TopicStore;

public final class SearchQueryProvider implements FilterQueryProvider {
    @Override
    public final Cursor runQuery(CharSequence constraint) {
        return TopicStore.queryTopics(constraint, CurrentSpace.getCurrentSpaceKey());
    }
}
