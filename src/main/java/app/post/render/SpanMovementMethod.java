/*
 * Touch handling for message text. Taps on clickable spans run them, taps on loaded account icons
 * open the account dialog by id, and any other touch falls back to plain touch scrolling.
 * getInstance creates one shared instance on first use. The cursor is parked at the end of the
 * text on initialisation and on most focus changes.
 */
package app.post.render;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.db.AccountDao;
import app.db.CurrentSpace;

import velvitor.android.VelvitorApp;
import velvitor.android.view.AccountDialogLayout;

public final class SpanMovementMethod extends LinkMovementMethod {
    public static SpanMovementMethod getInstance() {
        if (instance == null) {
            instance = new SpanMovementMethod();
        }

        return instance;
    }

    public static SpanMovementMethod instance;

    @Override
    public boolean canSelectArbitrarily() {
        return true;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        Selection.setSelection(text, text.length());
    }

    @Override
    public void onTakeFocus(TextView view, Spannable text, int dir) {
        // Focus arriving forward or downward moves the cursor only while the view has no layout
        // yet; focus from any other direction always moves it to the end.
        if ((dir & (View.FOCUS_FORWARD | View.FOCUS_DOWN)) != 0) {
            if (view.getLayout() == null) {
                Selection.setSelection(text, text.length());
            }
        } else {
            Selection.setSelection(text, text.length());
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point into layout coordinates by removing padding and adding
            // scroll, then maps it to a character offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            CharacterStyle style = null;

            // Only spans covering that exact offset count, and when several match the first
            // returned is used.
            ClickableSpan[] clickables = buffer.getSpans(off, off, ClickableSpan.class);
            if (clickables.length != 0) {
                // ACTION_DOWN selects the span's range as a pressed highlight and ACTION_UP runs
                // the action. Both return true, so the touch is not also used for scrolling.
                if (action == MotionEvent.ACTION_UP) {
                    clickables[0].onClick(widget);
                }
                style = clickables[0];
            } else {
                // loaded account icons open the account dialog
                MessageFormatter.EmojiSpan[] links = buffer.getSpans(off, off, MessageFormatter.EmojiSpan.class);
                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        AccountDao accountDao = new AccountDao(VelvitorApp.instance.dbHelper, CurrentSpace.getCurrentSpaceKey());
                        AccountDialogLayout.show(widget.getContext(),
                                new AccountDialogLayout.AccountIdSource(accountDao, links[0].emojiName), null);

                    }
                    style = links[0];
                }
            }

            if (style != null) {
                if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(style),
                            buffer.getSpanEnd(style));
                }
                return true;
            }
        }

        // Moves, cancels, and touches away from any span go to the standard touch handling.
        return Touch.onTouchEvent(widget, buffer, event);
    }
}
