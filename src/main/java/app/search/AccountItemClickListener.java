/*
 * Handles a tap on a row of the account filter dialog. It rebuilds an Account from the tapped
 * cursor row and puts it into the view model's filter state, keeping every other filter field,
 * then hides the dialog. The cursor columns read here are the ones AccountFilterAdapter displays.
 */
package app.search;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import androidx.lifecycle.MutableLiveData;
import filter.FilterState;
import filter.FilterViewModel;
import app.chat.model.Account;

public final class AccountItemClickListener implements AdapterView.OnItemClickListener {

    public final AccountFilterDialog fragment;

    public final AccountFilterAdapter adapter;

    public AccountItemClickListener(AccountFilterDialog fragment, AccountFilterAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        AccountFilterDialog fragment = this.fragment;
        AccountFilterAdapter adapter = this.adapter;
        FilterViewModel viewModel = fragment.getViewModel();
        Account account = new Account();
        Cursor cursor = adapter.getCursor();
        // If the cursor cannot move to the position, the Account stays freshly constructed and is
        // still stored in the filter state.
        if (cursor.moveToPosition(position)) {
            account.id = cursor.getInt(0);
            account.name = cursor.getString(1);
            String allAccountsLabel = null;
            // The "all accounts" row (id -1) gets the adapter's label as its full name, matching
            // what the list displays for that row.
            if (account.id == -1) {
                allAccountsLabel = adapter.allAccountsLabel;
            } else {
                allAccountsLabel = cursor.getString(2);
            }
            account.fullName = allAccountsLabel;
            account.imageUrl = cursor.getString(3);
            // Column 4 holds 1 for bots; any other value counts as not a bot.
            account.isBot = cursor.getInt(4) == 1;
        }
        MutableLiveData<FilterState> filterState = viewModel.filterState;
        FilterState current = filterState.getValue();
        // A null state is set again as null, which still notifies the LiveData observers.
        filterState.setValue(current != null ? current.copy(current.keyword, current.topicId, account, current.botExclusion, current.hasAttachments, current.to, current.from) : null);
        Dialog dialog = fragment.getDialog();
        if (dialog != null) {
            // The dialog is hidden rather than dismissed, so it stays attached to the fragment.
            dialog.hide();
        }
    }
}
