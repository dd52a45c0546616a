package app.search;

import android.widget.CompoundButton;

import androidx.lifecycle.y_2;
import filter.FilterState;
import filter.FilterViewModel;
import n8.g_2;

/**
 * Keeps the bot toggle and the selected account consistent, then re-runs the account query.
 */
public final class BotCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final AccountFilterDialog fragment;

    public BotCheckedListener(AccountFilterDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int i = AccountFilterDialog.DEFAULT_OFFSET;
        AccountFilterDialog fragment = this.fragment;
        g_2.e(fragment, "this$0");
        FilterViewModel viewModel = fragment.getViewModel();
        y_2<FilterState> filterState = viewModel.filterState;
        FilterState state = filterState.d();
        if (state != null) {
            Boolean isBot = state.account.isBot;
            g_2.d(isBot, "it.account.isBot");
            FilterState updated = null;
            // When a bot account is selected and bots are being included, the selection falls back
            // to the default account, since one bot alone makes no sense with the flag.
            if (isBot.booleanValue() && isChecked) {
                FilterState latest = filterState.d();
                if (latest != null) {
                    updated = FilterState.copy$default(latest, null, 0L, viewModel.defaultAccount, isChecked, false, null, null, 115);
                }
            } else {
                FilterState latest = filterState.d();
                if (latest != null) {
                    updated = FilterState.copy$default(latest, null, 0L, null, isChecked, false, null, null, 119);
                }
            }
            // Posts null if the state vanished between reads.
            filterState.k(updated);
        }
        fragment.runQuery();
    }
}
