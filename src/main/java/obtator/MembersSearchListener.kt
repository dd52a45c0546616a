/*
 * Passes each change to the search text into the filter of the members activity's list adapter,
 * and skips it while that adapter is null; on submit it returns false, so the SearchView handles
 * the query itself.
 */
package obtator

import androidx.appcompat.widget.SearchView

import velvitor.android.topic.obtator.MembersActivity

class MembersSearchListener(val activity: MembersActivity) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        val adapter = activity.listAdapter
        if (adapter != null) {
            adapter.filter.filter(newText)
        }
        return true
    }
}
