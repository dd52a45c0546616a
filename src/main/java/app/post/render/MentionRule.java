package app.post.render;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chat.model.MentionUser;
import velvitor.android.view.AccountDialogLayout;

/**
 * The mention rule of a post: "@name" of an account the post mentions becomes a MentionSpan
 * labelled "@" + the account's display label; a mention of my own account is highlighted. Names
 * the post does not mention stay plain text. A mention starts the text or follows whitespace or a
 * non-ASCII character, as where the message editor recognises one.
 */
public final class MentionRule extends MessageFormatter.SpanRule {
    public final String myAccountName;
    public final AccountDialogLayout.MentionListener listener;
    public Map<String, MentionUser> mentions = new HashMap<>();

    public MentionRule(String myAccountName, AccountDialogLayout.MentionListener listener) {
        // Group 2 may end in '+', and that '+' becomes part of the name that is looked up.
        super(Pattern.compile("(^|\\s|[^\\x00-\\x7f])@([A-Za-z0-9_\\-]+\\+?)"));
        this.myAccountName = myAccountName;
        this.listener = listener;
    }

    /**
     * The accounts mentioned by the post about to be rendered.
     */
    public void setMentions(Set<MentionUser> users) {
        // A fresh map replaces the old one, so names from the previous post no longer match. When
        // a name repeats, the last user wins.
        Map<String, MentionUser> byName = new HashMap<>();
        for (MentionUser user : users) {
            byName.put(user.name, user);
        }
        mentions = byName;
    }

    @Override
    public void apply(SpannableStringBuilder result, Matcher match) {
        // Group 1 is the character before the mention, consumed by the match.
        result.append(match.group(1));
        MentionUser user = mentions.get(match.group(2));
        if (user == null) {
            // The mention is rebuilt from the match, so the text stays as written for names the
            // post does not mention.
            result.append("@").append(match.group(2));
            return;
        }
        int start = result.length();
        // The visible text becomes the display label, while the span keeps the account name for
        // the tap and the own-account check.
        result.append("@").append(user.displayLabel);
        result.setSpan(new MentionSpan(user.name, user.name.equals(myAccountName), listener),
                start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
