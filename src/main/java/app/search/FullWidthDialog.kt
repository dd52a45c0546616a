/*
 * Dialog for AccountFilterDialog that stretches to full width once shown and only hides on Back.
 */
package app.search

import android.app.Dialog
import android.content.Context
import android.view.WindowManager

internal class FullWidthDialog(
    private val fragment: AccountFilterDialog,
    context: Context,
    theme: Int,
) : Dialog(context, theme) {
    override fun onBackPressed() {
        // Hiding rather than dismissing keeps the dialog and its list alive.
        fragment.dialog?.hide()
    }

    override fun show() {
        super.show()
        // The size is applied after super.show(). If the fragment has no dialog window, the
        // attributes stay null and nothing changes.
        val attributes = fragment.dialog?.window?.attributes
        attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes?.height = WindowManager.LayoutParams.WRAP_CONTENT
        fragment.dialog?.window?.attributes = attributes
    }
}
