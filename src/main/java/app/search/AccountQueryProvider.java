/*
 * Supplies cursors for type-ahead account filtering in two places, picked by the kind field. For
 * the account filter dialog, it reads the current filter state and searches either the whole
 * current space or one topic's accounts. For the members screen, it searches that screen's topic
 * through the activity's DAO.
 */
package app.search;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import app.db.TopicAccountDao;
import app.db.CurrentSpace;
import app.db.SpaceAccountQueries;
import app.db.TopicAccountStore;
import filter.FilterState;
import kotlin.jvm.internal.Intrinsics;

import velvitor.android.topic.obtator.MembersActivity;

public final class AccountQueryProvider implements FilterQueryProvider {
    // 0: owner is the account filter dialog; otherwise the members screen
    public final int kind;
    public final Object owner;

    public AccountQueryProvider(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Cursor runQuery(CharSequence constraint) {
        int kind = this.kind;
        Cursor cursor = null;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                AccountFilterDialog dialog = (AccountFilterDialog) owner;
                FilterState filterState = dialog.getViewModel().filterState.getValue();
                // With no filter state yet, the cursor stays null and a null cursor is returned.
                if (filterState != null) {
                    long topicId = filterState.topicId;
                    // Topic ids below 1 mean no single topic is chosen; the "all topics" row sets
                    // id -1 through OptionItemClickListener, so the search then covers every
                    // account in the current space.
                    if (topicId < 1L) {
                        cursor = SpaceAccountQueries.searchAccounts(CurrentSpace.getCurrentSpaceKey(), true, constraint.toString());
                    } else {
                        // A real topic restricts the search to its accounts and passes on the
                        // bot-exclusion flag from the state.
                        cursor = TopicAccountStore.queryTopicAccounts(topicId, constraint.toString(), filterState.botExclusion);
                    }
                }
                return cursor;
            default:
                MembersActivity activity = (MembersActivity) owner;
                TopicAccountDao topicAccountDao = activity.topicAccountsDao;
                if (topicAccountDao != null) {
                    return topicAccountDao.searchAccounts(activity.topicId, constraint);
                }
                // The Kotlin helper always throws, so a members screen whose DAO was never set
                // fails here; the following throw only closes the branch for Java's flow rules.
                Intrinsics.throwUninitializedPropertyAccessException("topicAccountsDao");
                throw null;
        }
    }
}
