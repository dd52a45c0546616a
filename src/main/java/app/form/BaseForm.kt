package app.form

import android.view.View

/**
 * A form embedded in a screen: the screen adds rootView to its own layout.
 */
abstract class BaseForm {
    /**
     * The screen adds this view to its layout, so the view must not already have a parent.
     */
    abstract val rootView: View
}
