package app.search;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import androidx.lifecycle.y_2;
import filter.FilterState;
import filter.FilterViewModel;
import app.chat.model.Account;
import n8.g_2;

/**
 * Copies the clicked cursor row into a new Account and stores it as the selected account in the
 * filter state.
 */
public final class AccountItemClickListener implements AdapterView.OnItemClickListener {

    public final AccountFilterDialog fragment;

    public final AccountFilterAdapter adapter;

    public AccountItemClickListener(AccountFilterDialog fragment, AccountFilterAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        int i = AccountFilterDialog.DEFAULT_OFFSET;
        AccountFilterDialog fragment = this.fragment;
        g_2.e(fragment, "this$0");
        AccountFilterAdapter adapter = this.adapter;
        g_2.e(adapter, "$adapter");
        FilterViewModel viewModel = fragment.getViewModel();
        Account account = new Account();
        Cursor cursor = adapter.getCursor();
        // If the position is out of range the account stays empty but is still stored.
        if (cursor.moveToPosition(position)) {
            account.id = cursor.getInt(0);
            account.screenName = cursor.getString(1);
            String allAccountsLabel = null;
            // Row id -1 is the synthetic "all accounts" row, which has no name column worth
            // showing, so the adapter's label is used.
            if (account.id == -1) {
                allAccountsLabel = adapter.allAccountsLabel;
            } else {
                allAccountsLabel = cursor.getString(2);
            }
            account.name = allAccountsLabel;
            account.imageUrl = cursor.getString(3);
            account.isBot = cursor.getInt(4) == 1;
        }
        y_2<FilterState> filterState = viewModel.filterState;
        FilterState current = filterState.d();
        // Only the account slot is replaced; a null current state stays null instead of creating
        // one.
        filterState.k(current != null ? FilterState.copy$default(current, null, 0L, account, false, false, null, null, 123) : null);
        Dialog dialog = fragment.dialog;
        if (dialog != null) {
            dialog.hide();
        }
    }
}
