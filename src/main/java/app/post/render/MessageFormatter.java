/*
 * Turns message text into styled Android text in two stages. parseBlocks splits raw text into
 * normal, fenced code and quote blocks, and toSpannable runs a piece through an ordered rule list
 * that turns links, issue keys, icon markers and emoji into spans or replacement text. The
 * predefined sources differ only in which rules they include and in what order. LineStyle.render
 * applies one block's look to a TextView and may pass the text to bindText. bindText shows or
 * hides the view and starts avatar loads whose results later replace placeholder spans in the
 * view's own text.
 */
package app.post.render;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import app.emoji.Emoji;
import app.emoji.Emojis;
import app.api.VelvitorApi;
import app.main.AppUtils;
import app.util.CursorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.view.AccountDialogLayout;

public final class MessageFormatter {
    /**
     * Matches markers such as [icon:abc]; group 1, made of ASCII letters and digits only, is the
     * account name used to fetch the avatar.
     */
    public static final Pattern iconPattern = Pattern.compile("\\[icon:([A-Za-z0-9]+)\\]");

    /**
     * The first alternative matches a fenced block: an opening ``` with an optional word, one or
     * more complete lines captured in group 1, then a closing ```. The second captures in group 2
     * a run of lines beginning with >. Without MULTILINE, ^ matches only at the very start, so a
     * later quote is found through its preceding line break, which is captured and trimmed away
     * afterwards.
     */
    public static final Pattern codeBlockPattern = Pattern.compile(
            "```(?:.+?)?\\r?\\n((?:.*?\\r?\\n)+?)```" + // code block
            "|((?:(?:^|\\r?\\n)>[^\\r\\n]*)+)"); // quote

    /**
     * Read once at class load; the QUOTE and CODE_BLOCK constants are built from this value.
     */
    public static final int marginSize = AppUtils.getDimension(R.dimen.margin);

    /**
     * Shows text in a view and starts avatar loads for its account icon spans. Loads started for
     * the view's previous text are cleared first, so a reused view doesn't receive avatars meant
     * for earlier content. Null or empty text hides the view and leaves its old text in place.
     */
    public static void bindText(TextView textView, CharSequence text) {
        CharSequence oldText = textView.getText();
        if (oldText instanceof Spannable) {
            AccountIconSpan[] prevIconSpans = ((Spannable) oldText).getSpans(0, oldText.length(), AccountIconSpan.class);
            for (AccountIconSpan span : prevIconSpans) {
                // request stays null until Glide has handed the target a request through
                // setRequest.
                if (span.request != null) {
                    span.request.clear();
                }
            }
        }
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            // The SPANNABLE buffer is what lets onResourceReady cast view.getText() to Spannable
            // and swap spans in place.
            textView.setText(text, TextView.BufferType.SPANNABLE);
            textView.setVisibility(View.VISIBLE);
            if (text instanceof Spannable) {
                AccountIconSpan[] iconSpans = ((Spannable) text).getSpans(0, text.length(), AccountIconSpan.class);
                for (AccountIconSpan span : iconSpans) {
                    // A weak reference, so a pending load does not keep the view alive;
                    // onResourceReady does nothing once the view is gone.
                    span.viewRef = new WeakReference<>(textView);
                    RequestBuilder<Drawable> request = Glide.
                            with(textView.getContext()).load(AppUtils.getAvatarUrl(span.accountName));
                    // The override gives the request its size directly, because imageTarget's
                    // getSize never invokes its callback. circleCrop makes the avatar round.
                    RequestBuilder<Drawable> builder = request.override(AccountIconSpan.iconSize, AccountIconSpan.iconSize)
                            .circleCrop().listener(VelvitorApi.imageListener);
                    builder.into(span.imageTarget);
                }
            }
        }
    }

    /**
     * Null text gives null rather than an empty builder, which bindText treats as empty and hides.
     */
    public static SpannableStringBuilder toSpannable(String text, SpanSource source) {
        if (text == null) {
            return null;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        applyRules(builder, text, source.getRules());

        return builder;
    }

    // Applies the first rule to the text and the remaining rules to the parts between its matches.
    public static void applyRules(SpannableStringBuilder result, CharSequence text,
                                  List<SpanRule> rules) {
        // Base case: with no rules left, the piece is copied unchanged. Empty pieces, such as the
        // gap between two adjacent matches, append nothing.
        if (rules.isEmpty()) {
            result.append(text);
        } else {
            SpanRule head = rules.get(0);
            // rest is a view over the same list, so each level recurses with one rule fewer
            // without copying.
            List<SpanRule> rest = rules.subList(1, rules.size());
            Matcher matcher = head.pattern.matcher(text);
            int lastMatch = 0;
            // Example with [linkRule, emojiRule] on "a :x: [b](https…) d": linkRule finds the
            // link, so "a :x: " goes to emojiRule alone, then "b" is appended with a LinkSpan,
            // then " d" goes to emojiRule. Text produced by a rule is never seen by later rules,
            // so list order decides precedence.
            while (matcher.find()) {
                applyRules(result, text.subSequence(lastMatch, matcher.start()), rest);
                head.apply(result, matcher);
                lastMatch = matcher.end();
            }
            // Handles the tail after the last match, or the whole text if the head rule never
            // matched.
            applyRules(result, text.subSequence(lastMatch, text.length()), rest);
        }
    }

    /**
     * Example: "hi\n```java\nx\n```\nbye" yields NORMAL "hi", CODE_BLOCK "x" and NORMAL "bye".
     * Block order follows the text, and null input gives an empty list.
     */
    public static List<Pair<LineStyle, String>> parseBlocks(String text) {
        if (text == null) {
            return Collections.emptyList();
        }
        Matcher codeMatch = codeBlockPattern.matcher(text);
        List<Pair<LineStyle, String>> blocks = new ArrayList<>();
        int lastMatch = 0;
        while (codeMatch.find()) {
            // Gaps between blocks that are only whitespace are dropped.
            if (codeMatch.start() > lastMatch) {
                String before = text.substring(lastMatch, codeMatch.start()).trim();
                if (before.length() > 0) {
                    blocks.add(Pair.create(LineStyle.NORMAL, before));
                }
            }
            // Group 1 is non-null only when the fenced-code alternative matched; otherwise group 2
            // holds the quote.
            String codeGroup = codeMatch.group(1);
            if (codeGroup != null) {
                blocks.add(Pair.create(LineStyle.CODE_BLOCK, codeGroup.trim()));
            } else {
                // Strips the > and following spaces from each line start, so "> a\n>  b" becomes
                // "a\nb".
                blocks.add(Pair.create(LineStyle.QUOTE, codeMatch.group(2).replaceAll("(^|\\r?\\n)> *", "$1").trim()));
            }
            lastMatch = codeMatch.end();
        }
        if (lastMatch < text.length()) {
            String afterCode = text.substring(lastMatch).trim();
            if (afterCode.length() > 0) {
                blocks.add(Pair.create(LineStyle.NORMAL, afterCode));
            }
        }

        return blocks;
    }

    /**
     * Handles [icon:name] markers. When skipIcons is set, a marker is dropped from the output
     * entirely.
     */
    public static final class IconRule extends SpanRule {
        public final boolean skipIcons;

        public IconRule(boolean skipIcons) {
            super(iconPattern);
            this.skipIcons = skipIcons;
        }

        @Override
        public void apply(SpannableStringBuilder result, Matcher match) {
            if (!skipIcons) {
                String matchedText = match.group(0);
                int start = result.length();
                // The marker text stays as the span's underlying characters; the ImageSpan draws
                // the placeholder over them until bindText's load replaces it.
                result.append(matchedText);
                result.setSpan(new MessageFormatter.AccountIconSpan(match.group(1)),
                        start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * URL span drawn without an underline; super still applies the link colour.
     */
    public static class LinkSpan extends URLSpan {
        public LinkSpan(String url) {
            super(url);
        }

        @Override
        public final void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Stores the issue key as the span's URL and builds the full address on demand. For example,
     * key ABC-12 with base B gives B/view/ABC-12, which URLSpan's click handling opens.
     */
    public static final class IssueLinkSpan extends LinkSpan {
        public final String baseUrl;

        public IssueLinkSpan(String issueKey, String baseUrl) {
            super(issueKey);
            this.baseUrl = baseUrl;
        }

        @Override
        public String getURL() {
            return baseUrl + "/view/" + super.getURL();
        }
    }

    /**
     * An image span that carries a name. In this code it is created only for loaded account icons,
     * with the account name, and SpanMovementMethod uses that name to open the account dialog.
     */
    public static final class EmojiSpan extends ImageSpan {
        public final String emojiName;

        public EmojiSpan(Drawable d, String emojiName) {
            super(d);
            this.emojiName = emojiName;
        }
    }

    /**
     * Shows a placeholder image until bindText's avatar load finishes. It keeps the Glide request
     * so a later bindText on the same view can clear it.
     */
    public static final class AccountIconSpan extends ImageSpan {
        public static final int iconSize = AppUtils.getDimension(R.dimen.small_account_icon);

        /**
         * Shared by every span. The bounds are set once to an iconSize square because ImageSpan
         * takes its size from the drawable's bounds.
         */
        public static final Drawable placeholder;
        static {
            VelvitorApp app = VelvitorApp.instance;
            placeholder = ContextCompat.getDrawable(app, R.drawable.circle_filled_gray_small);
            placeholder.setBounds(0, 0, iconSize, iconSize);
        }

        public WeakReference<TextView> viewRef;

        /**
         * Set by Glide through imageTarget.setRequest and read back through getRequest.
         */
        public Request request;

        public final String accountName;

        public AccountIconSpan(String accountName) {
            super(placeholder);
            this.accountName = accountName;
        }

        /**
         * Minimal Glide target: only onResourceReady and the request accessors do anything.
         * getSize never reports a size, which is why bindText sets an override.
         */
        public final Target<Drawable> imageTarget = new Target<Drawable>() {

            @Override
            public void getSize(SizeReadyCallback cb) {
            }

            @Override
            public void onLoadStarted(Drawable placeholder) {
            }

            // Replaces the placeholder span with one showing the loaded icon.
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // The view may have been collected, or rebound to other text, by the time the
                // avatar arrives.
                TextView view = viewRef.get();
                if (view != null) {
                    Spannable text = (Spannable) view.getText();
                    Drawable image = resource;
                    int start = text.getSpanStart(AccountIconSpan.this);
                    int end = text.getSpanEnd(AccountIconSpan.this);
                    // Both offsets are -1 when this span is no longer in the view's text, for
                    // example after a rebind, so nothing is swapped.
                    if (start > -1 && end > -1) {
                        text.removeSpan(AccountIconSpan.this);
                        // Without bounds the new ImageSpan would have no size to draw at.
                        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                        // The EmojiSpan keeps the account name, so taps on the loaded icon can be
                        // resolved by SpanMovementMethod.
                        text.setSpan(new EmojiSpan(image, accountName), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            @Override
            public void onLoadFailed(Drawable error) {
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            @Override
            public void removeCallback(SizeReadyCallback cb) {
            }

            @Override
            public void onDestroy() {

            }

            @Override
            public Request getRequest() {
                return request;
            }

            @Override
            public void setRequest(Request request) {
                AccountIconSpan.this.request = request;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        };
    }

    /**
     * Supplies the ordered rule list for applyRules; an earlier rule claims text before any later
     * one sees it.
     */
    public interface SpanSource {
        List<SpanRule> getRules();
    }

    /**
     * applyRules finds the pattern and calls apply once per match. apply must append the output
     * for that match to the end of result; matched text it doesn't append is lost.
     */
    public abstract static class SpanRule {
        public final Pattern pattern;

        public SpanRule(Pattern pattern) {
            this.pattern = pattern;
        }

        public abstract void apply(SpannableStringBuilder result, Matcher match);
    }

    /**
     * Visual settings for each block type that parseBlocks produces. renderMarkdown decides
     * whether the text goes through bindText or a plain setText.
     */
    public enum LineStyle {
        // @formatter:off
        NORMAL     (false, 0, 0, 0, 0, 0, true),
        /**
         * Code blocks use monospace one size smaller, with padding and the source background.
         */
        CODE_BLOCK (true, -1, marginSize, marginSize, R.color.source_background, 0, false),
        /**
         * Quotes get double-margin start padding, a five-margin start margin and the quote
         * background.
         */
        QUOTE      (false, 0, marginSize * 2, 0, R.drawable.quote_background, marginSize * 5, true);
        // @formatter:on

        public final Boolean monospace;
        public final int textSizeDelta;
        public final int paddingStart;
        public final int paddingVertical;
        /**
         * 0 for NORMAL; setBackgroundResource(0) removes any background left on a reused view.
         */
        public final int backgroundRes;
        public final int marginStart;
        public final boolean renderMarkdown;

        LineStyle(Boolean monospace, int textSizeDelta, int paddingStart, int paddingVertical, int backgroundRes, int marginStart, boolean renderMarkdown) {
            this.monospace = monospace;
            this.textSizeDelta = textSizeDelta;
            this.paddingStart = paddingStart;
            this.paddingVertical = paddingVertical;
            this.backgroundRes = backgroundRes;
            this.marginStart = marginStart;
            this.renderMarkdown = renderMarkdown;
        }

        /**
         * The view's layout params must be MarginLayoutParams, or the margin cast fails.
         */
        public void render(TextView textView, int baseSize, CharSequence content) {
            // Child views are reused across styles, so the typeface is set either way.
            textView.setTypeface(monospace ? Typeface.MONOSPACE : Typeface.DEFAULT);
            // For example, base size 14 gives 13 for CODE_BLOCK and 14 otherwise.
            textView.setTextSize(baseSize + textSizeDelta);
            // The left edge gets paddingStart; the top, right and bottom edges all get
            // paddingVertical.
            textView.setPadding(paddingStart, paddingVertical, paddingVertical, paddingVertical);
            textView.setBackgroundResource(backgroundRes);
            ((ViewGroup.MarginLayoutParams) textView.getLayoutParams()).setMarginStart(marginStart);
            if (renderMarkdown) {
                bindText(textView, AppUtils.prepareText(content));
            } else {
                textView.setText(AppUtils.prepareText(content));
                // A reused view may have been hidden by bindText for empty text.
                textView.setVisibility(View.VISIBLE);
            }
            textView.invalidate();
        }
    }

    /**
     * Markdown-style [label](url "title"). Group 1 is the label, which may contain bracketed
     * parts; group 2 is the URL, which must start with http and may contain one parenthesised
     * part; the optional group 3 title is ignored. Only the label is appended, so [docs](https…)
     * shows "docs" as a link.
     */
    public static final SpanRule linkRule = new SpanRule(Pattern.compile("\\[((?:\\[[^\\]]*]|[^\\[\\]])*)]\\(((?=https?)[^()]+?(?:\\(.*?\\))?[^()]*?)\\s*(?:\"(.*)\")?\\)")) {
        @Override
        public void apply(SpannableStringBuilder result, Matcher match) {
            int start = result.length();
            result.append(match.group(1));
            result.setSpan(new LinkSpan(match.group(2)), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    };

    /**
     * Matches :name: with an optional :skin-tone-N: suffix for N from 2 to 6. Unknown names keep
     * the original text, so :nope: stays visible.
     */
    public static final SpanRule emojiRule = new SpanRule(Pattern.compile(":([\\d\\w+-_]+?):(?::(skin-tone-[2-6]):)?")) {
        @Override
        public void apply(SpannableStringBuilder result, Matcher match) {
            String value = resolveEmoji(match.group(1),  match.group(2));
            if (value == null) {
                result.append(match.group());
            } else {
                result.append(value);
            }
        }
    };

    // Returns the emoji text for the name, combined with the skin tone if one is given, or null if the name is unknown.
    private static String resolveEmoji(String name, String skinTone) {
        HashMap<String, Emoji> emojis = Emojis.byName;
        // The emoji table is loaded on first use.
        if (emojis.isEmpty()) {
            Emojis.load();
        }
        Emoji emoji = emojis.get(name);
        if (emoji == null) {
            return null;
        }
        int[] codePoints = emoji.codePoints;
        // For emoji that support skin tones, a known tone is merged in. Without a usable tone, the
        // base code points come back unchanged.
        if (emoji.hasSkinTones) {
            if (skinTone != null && skinTone.length() != 0) {
                Emoji tone = emojis.get(skinTone);
                if (tone != null) {
                    int[] toneCodePoints = tone.codePoints;
                    if (toneCodePoints != null) {
                        // position of the zero width joiner
                        int joinerIndex = -1;
                        for (int index = 0; index < codePoints.length; index++) {
                            if (codePoints[index] == 8205) {
                                joinerIndex = index;
                                break;
                            }
                        }
                        // Example: base [A, 8205, B] with tone [T] gives [A, T, 8205, B]; base [A]
                        // with no joiner gives [A, T].
                        int[] combined = new int[codePoints.length + toneCodePoints.length];
                        if (joinerIndex < 0) {
                            System.arraycopy(codePoints, 0, combined, 0, codePoints.length);
                            System.arraycopy(toneCodePoints, 0, combined, codePoints.length, toneCodePoints.length);
                        } else {
                            // the skin tone goes in front of the joiner
                            System.arraycopy(codePoints, 0, combined, 0, joinerIndex);
                            System.arraycopy(toneCodePoints, 0, combined, joinerIndex, toneCodePoints.length);
                            System.arraycopy(codePoints, joinerIndex, combined, joinerIndex + toneCodePoints.length,
                                    codePoints.length - joinerIndex);
                        }
                        codePoints = combined;
                    }
                }
            }
            return new String(codePoints, 0, codePoints.length);
        }
        String text = new String(codePoints, 0, codePoints.length);
        // Emoji without skin-tone support still get a known tone appended after them.
        if (skinTone != null) {
            Emoji tone = emojis.get(skinTone);
            if (tone != null) {
                int[] toneCodePoints = tone.codePoints;
                text = text.concat(new String(toneCodePoints, 0, toneCodePoints.length));
            }
        }
        return text;
    }

    /**
     * Three alternatives: an issue key such as ABC-12 with an optional #comment-N (groups 2 and
     * 3), a bare http or https URL (group 4), or single-backtick inline code not adjoining ```
     * (group 5). Group 1 is the character before an issue key; it is consumed by the match and
     * therefore appended again.
     */
    public static final SpanRule issueRule = new SpanRule(Pattern.compile("(^|\\s|[^\\x00-\\x7f])(([A-Z0-9_]+)-\\d+(?:#comment-\\d+)?)|(https?:\\/\\/(?:[-_\\.!~\\*'\\(\\)a-zA-Z0-9;\\/\\?:\\@&=\\+\\$,%#]+))|`(?!``)(.+?)`(?!``)")) {
        @Override
        public void apply(SpannableStringBuilder result, Matcher match) {
            String leading = match.group(1);
            if (leading != null) {
                result.append(leading);
            }

            String issueKey = match.group(2);
            if (issueKey != null) {
                int start = result.length();
                result.append(issueKey);
                String projectKey = match.group(3);
                // Looks up the URL of the stored space that holds a project with this key; for
                // "ABC-12" the key is "ABC".
                String backlogUrl = CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(),
                        "select s.url from backlog_spaces s " +
                                "where exists (select space_id from backlog_projects where space_id = s.id " +
                                "and key = ?)",
                        new String[]{projectKey});
                // When the query yields an empty string, the issue key stays as plain text.
                if (backlogUrl.length() > 0) {
                    result.setSpan(new IssueLinkSpan(issueKey, backlogUrl), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                // link
                String rawUrl = match.group(4);
                if (rawUrl != null) {
                    int start = result.length();
                    result.append(rawUrl);
                    result.setSpan(new LinkSpan(rawUrl), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String sourceCode = match.group(5);
                    if (sourceCode != null) {
                        sourceCode = sourceCode.trim();
                        // Code that is only whitespace appends nothing and disappears from the
                        // output.
                        if (sourceCode.length() > 0) {
                            int start = result.length();
                            result.append(sourceCode);
                            result.setSpan(new BackgroundColorSpan(AppUtils.getColor(R.color.source_background)), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            result.setSpan(new TypefaceSpan("monospace"), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
    };

    /**
     * One shared instance, used by fullSource, iconSource and every PostSpanSource.
     */
    public static final IconRule iconRule = new IconRule(false);

    /**
     * Removes icon markers, since skipIcons is true, and resolves emoji.
     */
    public static final ListSpanSource iconEmojiSource = new ListSpanSource(Arrays.asList(new SpanRule[]{new IconRule(true), emojiRule}));

    public static final ListSpanSource linkEmojiSource = new ListSpanSource(Arrays.asList(new SpanRule[]{linkRule, emojiRule}));

    /**
     * linkRule comes first so that a link's label and URL are not matched by issueRule's URL or
     * issue-key alternatives.
     */
    public static final ListSpanSource fullSource = new ListSpanSource(Arrays.asList(new SpanRule[]{linkRule, issueRule, iconRule, emojiRule}));

    public static final ListSpanSource iconSource = new ListSpanSource(Arrays.asList(new SpanRule[]{iconRule}));

    public static final List<SpanRule> IconSpanLoader = iconSource.rules;

    public static final ListSpanSource emojiSource = new ListSpanSource(Arrays.asList(new SpanRule[]{emojiRule}));

    /**
     * Rules for post text. The mention rule is built per instance from the given account name and
     * listener, and it runs after icons and before emoji.
     */
    public static final class PostSpanSource implements SpanSource {
        public final MentionRule mentionRule;
        public final List<SpanRule> rules;

        public PostSpanSource(String myAccountName, AccountDialogLayout.MentionListener listener) {
            this.mentionRule = new MentionRule(myAccountName, listener);
            this.rules = Arrays.asList(new SpanRule[]{linkRule, issueRule, iconRule, mentionRule, emojiRule});
        }

        @Override
        public List<SpanRule> getRules() {
            return rules;
        }
    }
}
