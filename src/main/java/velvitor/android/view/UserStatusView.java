package velvitor.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.chat.model.UserStatus;
import app.main.AppUtils;
import app.post.render.MessageFormatter;

/**
 * One line of a user's status in a list row: the emoji and message, shown while the status has
 * no clear time or it is still ahead (the rule of the profile dialog), hidden otherwise.
 */
public class UserStatusView extends AppCompatTextView {

    public UserStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent(UserStatus userStatus) {
        if (userStatus == null || (userStatus.clearAt != null && System.currentTimeMillis() >= userStatus.clearAt)) {
            setText(null);
            setVisibility(GONE);
            return;
        }
        String status = userStatus.message != null ? userStatus.emoji + " " + userStatus.message : userStatus.emoji;
        // bindText hides the view when the text is empty and shows it otherwise.
        MessageFormatter.bindText(this, AppUtils.toDisplayText(MessageFormatter.toSpannable(status, MessageFormatter.fullSource)));
    }
}
