/*
 * Queues a MemberRemoval for the stored index in the activity's edit state, with the callback's
 * Boolean result as its flag.
 */
package velvitor.android.edittopic;

import app.api.VelvitorApi;
import callback.ResultCallback;

public final class BooleanEntryConsumer implements ResultCallback {
    public final EditTopicActivity activity;
    public final int index;

    public BooleanEntryConsumer(EditTopicActivity activity, int index) {
        super();
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void accept(Object result) {
        // A null result throws when unboxed, and a non-Boolean one fails the cast.
        activity.editState.pendingMemberRemovals.add(new VelvitorApi.MemberRemoval(this.index, ((Boolean) result).booleanValue()));
    }
}
