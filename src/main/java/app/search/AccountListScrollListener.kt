/*
 * Requests the next page when the account list is scrolled to its last row. It does so only while
 * online, with at least 100 rows listed, and when the dialog's last result filled its page.
 */
package app.search

import android.widget.AbsListView
import app.main.AppUtils

internal class AccountListScrollListener(private val fragment: AccountFilterDialog) : AbsListView.OnScrollListener {
    override fun onScroll(
        view: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int,
    ) {
        if (!AppUtils.isOnline() || totalItemCount < 100) return
        if (fragment.hasMoreResults) {
            val lastItem = firstVisibleItem + visibleItemCount
            if (totalItemCount == lastItem) {
                // This is cleared before querying so that later scroll callbacks start no second
                // query until runQuery sets it again.
                fragment.hasMoreResults = false
                fragment.runQuery()
            }
        }
    }

    override fun onScrollStateChanged(
        view: AbsListView,
        scrollState: Int,
    ) {}
}
