package app.post.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.TypefaceSpan;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.model.MentionUser;
import app.post.render.MessageFormatter.LineStyle;
import velvitor.android.VelvitorApp;

/** The markup rules every message list renders with. */
@RunWith(RobolectricTestRunner.class)
public class MessageFormatterTest {

    @Test
    public void aMessageSplitsIntoTextCodeAndQuoteBlocksAndAListStaysText() {
        List<Pair<LineStyle, String>> blocks = MessageFormatter.parseBlocks(
            "Steps:\n- build\n- ship\n```java\nint x = 1;\n```\n> looks good\n> to me\nthanks");
        assertEquals(Arrays.asList(Pair.create(LineStyle.NORMAL, "Steps:\n- build\n- ship"), Pair.create(LineStyle.CODE_BLOCK, "int x = 1;"),
            Pair.create(LineStyle.QUOTE, "looks good\nto me"), Pair.create(LineStyle.NORMAL, "thanks")), blocks);
    }

    @Test
    public void linksInlineCodeAndEmojiNamesBecomeSpansAndUnknownNamesStayText() {
        SpannableStringBuilder text = MessageFormatter.toSpannable(
            "[docs](https://x.example/a) or https://y.example `run it` :smile: :thumbsup::skin-tone-3: :no_such_emoji:", MessageFormatter.fullSource);

        assertEquals("docs or https://y.example run it \uD83D\uDE04 \uD83D\uDC4D\uD83C\uDFFC :no_such_emoji:", text.toString());
        MessageFormatter.LinkSpan[] links = text.getSpans(0, text.length(), MessageFormatter.LinkSpan.class);
        assertEquals(2, links.length);
        assertEquals("https://x.example/a", links[0].getURL());
        assertEquals("docs", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("https://y.example", links[1].getURL());
        TypefaceSpan code = text.getSpans(0, text.length(), TypefaceSpan.class)[0];
        assertEquals("run it", text.subSequence(text.getSpanStart(code), text.getSpanEnd(code)).toString());
    }

    @Test
    public void onlyTheAccountsThePostMentionsBecomeMentionsAndMineIsHighlighted() {
        MessageFormatter.PostSpanSource source = new MessageFormatter.PostSpanSource("alice", null);
        source.mentionRule.setMentions(Set.of(new MentionUser(2, "bob", "Bob Example", "Bob Example", false),
            new MentionUser(1, "alice", "Alice Example", "alice", false)));

        SpannableStringBuilder text = MessageFormatter.toSpannable("@bob and @alice, not @carol or mail@bob", source);

        assertEquals("@Bob Example and @alice, not @carol or mail@bob", text.toString());
        MentionSpan[] mentions = text.getSpans(0, text.length(), MentionSpan.class);
        assertEquals(2, mentions.length);
        assertEquals("bob", mentions[0].mentionName);
        assertFalse(mentions[0].highlighted);
        assertEquals("alice", mentions[1].mentionName);
        assertTrue(mentions[1].highlighted);
    }

    @Test
    public void aLineReusedAfterACodeBlockGetsTheTextFontBack() {
        TextView line = new TextView(VelvitorApp.instance);
        line.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        LineStyle.CODE_BLOCK.render(line, 14, "int x = 1;");
        assertEquals(Typeface.MONOSPACE, line.getTypeface());
        LineStyle.NORMAL.render(line, 14, new SpannableStringBuilder("thanks"));
        assertEquals(Typeface.DEFAULT, line.getTypeface());
    }
}
