/*
 * Spinner adapter that shows each ClearTime through label() instead of its toString, both in the
 * closed spinner and in its drop-down list; only the drop-down rows get a minimum width.
 */
package app.userstatus

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.main.AppUtils
import velvitor.android.R

class ClearTimeAdapter(context: Context, val items: List<ClearTime>) :
    ArrayAdapter<ClearTime>(context, android.R.layout.simple_spinner_item, items) {

    /**
     * Resolved once per adapter, so drop-down rows are at least this wide however short their
     * label is.
     */
    private val minWidth: Int = AppUtils.dimenToPixels(R.dimen.clear_at_label_min_width)

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        // The cast holds because both simple_spinner layouts used here are a single TextView.
        view as TextView

        view.minWidth = minWidth

        val item = getItem(position)
        if (item != null) {
            view.text = label(view.context, item)
        }

        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        view as TextView

        val item = getItem(position)
        if (item != null) {
            view.text = label(view.context, item)
        }

        return view
    }
}
