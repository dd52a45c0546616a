/*
 * Backs the list's search filter: each query text re-searches the talks of the fixed topic through
 * TalkStore and returns the new cursor.
 */
package velvitor.android.talks;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import app.db.TalkStore;

public final class TopicFilterQueryProvider implements FilterQueryProvider {

  public final long topicId;

  public TopicFilterQueryProvider(long topicId) {
    this.topicId = topicId;
  }

  public Cursor runQuery(CharSequence charSequence) {
    return TalkStore.searchTalks(topicId, charSequence);
  }
}
