package filter;

import java.util.Date;

import app.chat.model.Account;

/**
 * One search condition: keyword, topic (-1 = all), account (id -1 = all), bot exclusion,
 * attachment flag and the to/from dates. Immutable; every change publishes a copy, and the search
 * screen tells requests apart by the identity of the condition they ran with.
 */
public final class FilterState {
    /**
     * Empty, not null, in the starting filter.
     */
    public final String keyword;
    public final long topicId;
    public final Account account;
    public final boolean botExclusion;
    public final boolean hasAttachments;
    public final Date to;
    public final Date from;

    public FilterState(String keyword, long topicId, Account account, boolean botExclusion, boolean hasAttachments, Date to, Date from) {
        this.keyword = keyword;
        this.topicId = topicId;
        this.account = account;
        this.botExclusion = botExclusion;
        this.hasAttachments = hasAttachments;
        this.to = to;
        this.from = from;
    }

    /**
     * Takes all seven values and reads none from this instance; it always returns a new object,
     * which the search screen needs to tell requests apart.
     */
    public FilterState copy(String keyword, long topicId, Account account, boolean botExclusion, boolean hasAttachments, Date to, Date from) {
        return new FilterState(keyword, topicId, account, botExclusion, hasAttachments, to, from);
    }
}
