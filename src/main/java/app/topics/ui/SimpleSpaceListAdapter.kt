/*
 * Binds spaces to rows showing only name and image, without padding, filter or dot logic, and
 * reports the clicked space to listener. Callers replace spaces and must notify the adapter
 * themselves.
 */
package app.topics.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.api.AppRequestManager
import app.api.VelvitorApi
import app.chat.model.Space
import callback.ResultCallback

import velvitor.android.R

class SimpleSpaceListAdapter(
    val glideRequest: AppRequestManager,
    val listener: ResultCallback<Space>
) : RecyclerView.Adapter<SimpleSpaceListAdapter.SimpleSpaceViewHolder>() {

    var spaces: List<Space> = emptyList()

    override fun getItemCount(): Int {
        return spaces.size
    }

    override fun onBindViewHolder(holder: SimpleSpaceViewHolder, position: Int) {
        val existing = spaces[position]
        holder.nameText.run {
            text = existing.name
        }
        glideRequest.loadDrawable(existing.imageUrl)
            .listener(VelvitorApi.imageListener)
            .into(holder.image)
        holder.nameText.requestLayout()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleSpaceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // This uses the same space_list_item layout as SpaceListAdapter, but its dot view is never
        // looked up here, so the dot keeps whatever state the layout gives it.
        val view = inflater.inflate(R.layout.space_list_item, parent, false)

        val holder = SimpleSpaceViewHolder(view)
        // The space is looked up at click time by the holder's current position, so a rebound
        // holder reports its new row.
        view.setOnClickListener { listener.accept(spaces[holder.adapterPosition]) }
        return holder
    }

    class SimpleSpaceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.space_name_text)
        val image: ImageView = view.findViewById(R.id.space_image)
    }
}
