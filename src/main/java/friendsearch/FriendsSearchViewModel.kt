/*
 * Holds the friend search state as a StateFlow and fills it from the space's account query on the
 * IO dispatcher. searchFriends resets paging for a new query, and loadNextPage reruns the stored
 * query from the current loadedCount. Both write loading and friends back through copy().
 * Exceptions in either coroutine go to SearchExceptionHandler, which clears loading and stores the
 * error. loadedCount, query and hasMore are shared by these calls and are updated inside
 * getFriends.
 */
package friendsearch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.model.Account
import app.db.CurrentSpace
import app.db.SpaceAccountQueries
import app.main.AppUtils
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class FriendsSearchViewModel : ViewModel() {

    /**
     * Passed to each launch, so a failed query ends the spinner and puts the error into state
     * instead of reaching the scope as an uncaught exception.
     */
    inner class SearchExceptionHandler : CoroutineExceptionHandler, AbstractCoroutineContextElement(
        CoroutineExceptionHandler
    ) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            mutableState.value = mutableState.value.copy(loading = false, error = exception)
        }
    }

    data class UIState(
        val loading: Boolean = false,
        val error: Throwable? = null,
        val displayingSuggestions: Boolean = false,
        val queryChanged: Boolean = false,
        val friends: List<Account> = listOf()
    )

    private var loadedCount = 0
    private var query: String? = null
    /**
     * Read by the scroll listener to decide whether another page is fetched.
     */
    var hasMore = false

    private val errorHandler = SearchExceptionHandler()
    private val mutableState = MutableStateFlow(UIState())
    val state = mutableState.asStateFlow()


    fun setDisplayingSuggestions(displayingSuggestions: Boolean) {
        mutableState.value = mutableState.value.copy(displayingSuggestions = displayingSuggestions)
    }

    fun searchFriends(query: String?) {
        // A repeat of the same query, including null twice in a row, is ignored, so nothing
        // reloads.
        if (query == this.query) return

        this.loadedCount = 0
        this.hasMore = false
        this.query = query
        mutableState.value = mutableState.value.copy(loading = true)
        viewModelScope.launch(errorHandler) {
            val friends = getFriends(query)

            // queryChanged = true marks a fresh result, so the UI scrolls back to the top after
            // this list is submitted.
            mutableState.value = mutableState.value.copy(
                loading = false,
                queryChanged = true,
                friends = friends
            )
        }
    }

    fun loadNextPage() {
        viewModelScope.launch(errorHandler) {
            mutableState.value = mutableState.value.copy(loading = true)

            val friends = getFriends(query)

            mutableState.value = mutableState.value.copy(
                loading = false, queryChanged = false, friends = friends
            )
        }
    }

    private suspend fun getFriends(query: String?): List<Account> {
        return withContext(Dispatchers.IO) {
            @Suppress("KotlinConstantConditions")
            if (!AppUtils.isLoggedIn()) return@withContext listOf()

            val spaceAccounts = SpaceAccountQueries.fetchAccounts(
                loadedCount, CurrentSpace.getCurrentSpaceKey(), query
            )
            val res = mutableListOf<Account>()
            while (spaceAccounts.moveToNext()) {
                // Rows whose id column is -1 are skipped and never become accounts.
                if (spaceAccounts.getInt(0) == -1) continue

                val account = Account()
                account.id = spaceAccounts.getInt(0)
                account.name = spaceAccounts.getString(1)
                account.fullName = spaceAccounts.getString(2)
                // A value of -1 in column 5 means not a friend; 0 or higher marks the account as a
                // friend.
                account.isFriend = spaceAccounts.getInt(5) > -1
                account.imageUrl = spaceAccounts.getString(3)
                res.add(account)
            }
            spaceAccounts.close()
            // Counted without the -1 placeholder row. A result that fills a further page of 100
            // means more rows may follow
            hasMore = res.size >= loadedCount + 100
            // Example: with loadedCount 0 and 100 rows returned, hasMore becomes true and
            // loadedCount becomes 100. A next call made with 100 that returns 150 rows sets
            // hasMore to false, because 150 < 200.
            loadedCount = res.size
            res
        }
    }
}
