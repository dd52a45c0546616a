/*
 * Wraps a fixed list of span rules as a SpanSource; getRules returns that same list every time.
 */
package app.post.render;

import java.util.List;

public final class ListSpanSource implements MessageFormatter.SpanSource {
    public final List rules;

    public ListSpanSource(List rules) {
        this.rules = rules;
    }

    @Override
    public List<MessageFormatter.SpanRule> getRules() {
        return rules;
    }
}
