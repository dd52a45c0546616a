/*
 * Restarts the account query from the first page, through resetResults, whenever the search text
 * changes or is submitted.
 */
package app.search

import androidx.appcompat.widget.SearchView

internal class AccountQueryListener(private val fragment: AccountFilterDialog) : SearchView.OnQueryTextListener {
    override fun onQueryTextChange(newText: String?): Boolean {
        AccountFilterDialog.resetResults(fragment)
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning true marks the submit as handled, so SearchView runs no default action.
        AccountFilterDialog.resetResults(fragment)
        return true
    }
}
