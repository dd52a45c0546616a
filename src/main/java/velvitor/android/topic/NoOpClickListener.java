/*
 * Click listener whose onClick does nothing, so taps on a view stop at that view.
 */
package velvitor.android.topic;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
    }
}
