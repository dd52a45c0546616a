/*
 * Passes an account picked in the mention dialog to the post screen's composer, prefixing the name
 * with '@' and toggling that mention in the new post layout.
 */
package app.ui;

import velvitor.android.post.PostActivity;
import velvitor.android.view.AccountDialogLayout;

public final class AccountSelectListener implements AccountDialogLayout.MentionListener {
    public final PostActivity activity;

    public AccountSelectListener(PostActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMention(String name) {
        PostActivity getter = this.activity;
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(name);
        // For the name "abc" the string passed is "@abc".
        getter.newPostLayout.toggleMention(sb.toString());
    }
}
