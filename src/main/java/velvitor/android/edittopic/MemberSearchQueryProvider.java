/*
 * Builds the add-member suggestions as a cursor from one SQL union: groups in the space (kind 0)
 * and accounts in the space (kind 1) whose names match the typed text. It reads the edit state of
 * the EditTopicActivity held by the callback, hiding current topic members unless they are removed
 * in this edit, and hiding ids already added or invited. Groups sort first, then prefix matches,
 * then by name.
 */
package velvitor.android.edittopic;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import app.api.WeakAsyncTask;
import velvitor.android.VelvitorApp;

public final class MemberSearchQueryProvider implements FilterQueryProvider {
    public final WeakAsyncTask.Callback owner;

    public MemberSearchQueryProvider(WeakAsyncTask.Callback callback) {
        super();
        this.owner = callback;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // With no text or no space key, no cursor is returned.
        if ((constraint == null) || (((EditTopicActivity) owner.activity).editState.spaceKey == null)) {
            return null;
        }

        EditTopicActivity.TopicSaveTask state = ((EditTopicActivity) owner.activity).editState;
        String spaceKey = state.spaceKey;
        long topicId = state.topicId;
        HashSet<Long> removedGroupIds = state.removedGroupIds;
        HashSet<Integer> removedAccountIds = state.removedAccountIds;
        HashSet<Long> addedAccountIds = state.addedAccountIds;
        HashSet<Integer> invitedAccountIds = state.invitedAccountIds;
        // E.g. "ab" gives "ab%" for the prefix test and "%ab%" for the match.
        String prefix = constraint + "%";
        String emailNames = "%" + constraint + "%";
        // Negating the group _id keeps it apart from account _id values in the merged cursor,
        // while "id" keeps the real value; "forward" is 1 when the name starts with the text.
        StringBuilder sb = new StringBuilder("select 0 as kind, _id as id, name, member_count, image_url, _id * -1 as _id, name like ? as forward from space_groups where space_key = ? and name like ? ");
        ArrayList<String> selectionArgs = new ArrayList<>(1);
        Collections.addAll(selectionArgs, prefix, spaceKey, emailNames);
        // A topicId below 0 means no saved topic, so membership filtering is skipped.
        if (topicId > -1) {
            sb.append("and not exists (select * from topic_members where topic_id = ? and _id = group_id ");
            selectionArgs.add(Long.toString(topicId));
            if (!removedGroupIds.isEmpty()) {
                sb.append("and group_id not in (");

                for (Long id : removedGroupIds) {
                    sb.append("?,");
                    selectionArgs.add(id.toString());
                }
                // Drops the trailing comma, turning "?,?," into "?,?".
                sb.deleteCharAt(sb.length() - 1).append(") ");
            }
            sb.append(") ");
        }
        if (!addedAccountIds.isEmpty()) {
            sb.append("and _id not in (");
            for (Long id : addedAccountIds) {
                sb.append("?,");
                selectionArgs.add(id.toString());
            }
            sb.deleteCharAt(sb.length() - 1).append(") ");
        }
        // Column names come from the first select, so for accounts "name" holds full_name and
        // "member_count" holds name.
        sb.append("union all select 1, _id, full_name, name, image_url, _id, name like ? from accounts a where exists (select * from space_accounts sa where a._id = sa.account_id and sa.space_key = ?) and (name like ? or full_name like ?)");

        // Arguments are appended in the same order as their placeholders appear.
        selectionArgs.add(prefix);
        selectionArgs.add(spaceKey);
        selectionArgs.add(emailNames);
        selectionArgs.add(emailNames);
        if (topicId > -1) {
            sb.append("and not exists (select * from topic_members where topic_id = ? and _id = account_id ");
            selectionArgs.add(Long.toString(topicId));
            if (!removedAccountIds.isEmpty()) {
                sb.append("and account_id not in (");

                for (Integer value : removedAccountIds){
                    sb.append("?,");
                    selectionArgs.add(value.toString());
                }
                sb.deleteCharAt(sb.length() - 1).append(") ");
            }
            sb.append(") ");
        }

        if (!invitedAccountIds.isEmpty()) {
            sb.append("and _id not in (");
            for (Integer value : invitedAccountIds){
                sb.append("?,");
                selectionArgs.add(value.toString());
            }
            sb.deleteCharAt(sb.length() - 1).append(") ");
        }
        sb.append("order by kind, forward desc, name");

        Cursor cursor = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery(sb.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
        return cursor;
    }
}
