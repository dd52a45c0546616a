/*
 * Shows an error message with an optional retry button inside this layout. Each child view is
 * looked up on first use and then kept. The retry button is only shown or hidden by showMessage
 * after setRetryOnClickListener has looked it up, so canRetry has an effect only when that method
 * was called first.
 */
package velvitor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import velvitor.android.R;

public class ErrorLayout extends LinearLayout {

    public TextView errorMessageText;
    public Button retryButton;

    public ErrorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the whole layout visible as well as setting the text.
     */
    public final void showMessage(CharSequence message, boolean canRetry) {
        if (errorMessageText == null) {
            errorMessageText = (TextView) findViewById(R.id.error_message_text);
        }
        errorMessageText.setText(message);
        // Skipped while retryButton is still null, leaving the button as the layout declares it.
        if (retryButton != null) {
            retryButton.setVisibility(canRetry ? VISIBLE : GONE);
        }
        setVisibility(VISIBLE);
    }

    public void setRetryOnClickListener(OnClickListener listener) {
        if (retryButton == null) {
            retryButton = (Button) findViewById(R.id.retry_button);
        }
        retryButton.setOnClickListener(listener);
    }
}
