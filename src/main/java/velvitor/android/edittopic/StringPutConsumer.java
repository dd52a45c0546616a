/*
 * Stores the callback's result as the role under the stored email key in the edit state.
 */
package velvitor.android.edittopic;

import callback.ResultCallback;

public final class StringPutConsumer implements ResultCallback {
    public final EditTopicActivity activity;
    public final String key;

    public StringPutConsumer(EditTopicActivity activity, String key) {
        super();
        this.activity = activity;
        this.key = key;
    }

    @Override
    public void accept(Object result) {
        // A non-String result fails the cast, while null passes it.
        activity.editState.emailRoles.put(key, (String) result);
    }
}
