package filter;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.chat.model.Account;

/**
 * The search screen's filter, shared by the activity, its option panel and the account filter
 * dialog (all get it from the activity's ViewModelProvider). Starts with no keyword, all topics
 * and all accounts.
 */
public final class FilterViewModel extends ViewModel {
    /** The "all accounts" choice; picking another topic or excluding bots falls back to it. */
    public final Account defaultAccount = new Account();
    public final MutableLiveData<FilterState> filterState;
    /** The text typed so far; only a submit puts a keyword into the filter. */
    public String lastInputKeyword;

    public FilterViewModel() {
        // -1 is the "all accounts" id that FilterState uses; it is set before the first state is
        // published.
        defaultAccount.id = -1;
        defaultAccount.isBot = false;
        // Given in the constructor, so observers receive a filter at once and getValue is not null
        // at first.
        filterState = new MutableLiveData<>(new FilterState("", -1, defaultAccount, false, false, null, null));
    }
}
