/*
 * Clickable span for a mentioned account name. A tap opens the account dialog, looked up by name
 * in the current space, and passes the listener along; highlighted mentions are drawn differently.
 */
package app.post.render;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.db.AccountDao;
import app.db.CurrentSpace;
import app.main.AppUtils;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.view.AccountDialogLayout;

public final class MentionSpan extends ClickableSpan {

    public final String mentionName;
    public final boolean highlighted;
    public final AccountDialogLayout.MentionListener listener;

    public MentionSpan(String mentionName, boolean highlighted, AccountDialogLayout.MentionListener listener) {
        this.mentionName = mentionName;
        this.highlighted = highlighted;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        AccountDao accountDao = new AccountDao(VelvitorApp.instance.dbHelper, CurrentSpace.getCurrentSpaceKey());
        AccountDialogLayout.show(widget.getContext(), new AccountDialogLayout.AccountNameSource(accountDao, mentionName), listener);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // super has already applied link colour and underline. Highlighted mentions drop the
        // underline and get the mention background and fake bold; the others are underlined and
        // not bold. Bold is set in both branches so the look doesn't depend on the paint's earlier
        // state.
        if (highlighted) {
            ds.setUnderlineText(false);
            ds.bgColor = AppUtils.getColor(R.color.mentionBackground);
            ds.setFakeBoldText(true);
        } else {
            ds.setFakeBoldText(false);
            ds.setUnderlineText(true);
        }
    }
}
