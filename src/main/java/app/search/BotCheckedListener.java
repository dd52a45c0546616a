/*
 * Bot-exclusion switch in the account filter dialog. It writes the flag into the shared filter
 * state and then re-runs the dialog's account query so the list reflects the change. If bots are
 * being excluded while a bot is the selected account, the selection falls back to the view model's
 * default account.
 */
package app.search;

import android.widget.CompoundButton;

import androidx.lifecycle.MutableLiveData;
import filter.FilterState;
import filter.FilterViewModel;

public final class BotCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final AccountFilterDialog fragment;

    public BotCheckedListener(AccountFilterDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AccountFilterDialog fragment = this.fragment;
        FilterViewModel viewModel = fragment.getViewModel();
        MutableLiveData<FilterState> filterState = viewModel.filterState;
        FilterState state = filterState.getValue();
        if (state != null) {
            // The state's account must be non-null with isBot set, since unboxing a null Boolean
            // throws.
            Boolean isBot = state.account.isBot;
            FilterState updated = null;
            // Only switching exclusion on with a bot selected resets the account; every other
            // combination keeps the current account and updates just the flag.
            if (isBot.booleanValue() && isChecked) {
                FilterState latest = filterState.getValue();
                if (latest != null) {
                    updated = latest.copy(latest.keyword, latest.topicId, viewModel.defaultAccount, isChecked, latest.hasAttachments, latest.to, latest.from);
                }
            } else {
                FilterState latest = filterState.getValue();
                if (latest != null) {
                    updated = latest.copy(latest.keyword, latest.topicId, latest.account, isChecked, latest.hasAttachments, latest.to, latest.from);
                }
            }
            filterState.setValue(updated);
        }
        // Runs even when the state was null, so the list is always re-queried after a toggle.
        fragment.runQuery();
    }
}
