/*
 * A plain FrameLayout with the inflation constructor, holding one attachment's progress bar,
 * preview image and file name.
 */
package velvitor.android.newpost;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AttachmentItemLayout extends FrameLayout {
	public AttachmentItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
