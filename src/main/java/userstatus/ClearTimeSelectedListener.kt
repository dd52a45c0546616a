/*
 * Spinner listener that shows the custom date and time fields only while the selected clear time
 * is the custom option, and hides them for any other choice.
 */
package userstatus

import android.view.View
import android.widget.AdapterView
import app.userstatus.ClearTime

class ClearTimeSelectedListener(val form: UserStatusInputForm): AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(adapterView: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        form.apply {
            // Hiding first means switching away from the custom option collapses the fields again.
            customDateTimeContainer.visibility = View.GONE
            val item = parent.getItemAtPosition(position) as ClearTime
            if (item is ClearTime.Custom) {
                customDateTimeContainer.visibility = View.VISIBLE
            }
        }
    }
}
