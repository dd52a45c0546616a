/*
 * Cursor adapter for the account filter list. The base class inflates the row and sets the check
 * mark, and this class then fills in the account name, handle and avatar. It also holds the "all
 * accounts" label that the click listener reuses.
 */
package app.search;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import app.main.AppUtils;
import velvitor.android.R;

public final class AccountFilterAdapter extends FilterCursorAdapter {

    /**
     * Read once in the constructor. AccountItemClickListener copies it into the selected account's
     * full name when the "all accounts" row is tapped.
     */
    public final String allAccountsLabel;

    public AccountFilterAdapter(FragmentActivity activity) {
        super(activity);
        this.allAccountsLabel = activity.getString(R.string.label_search_all_accounts);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        // Runs first so that the check mark is set from column 0 before the row content is filled
        // in.
        super.bindView(view, context, cursor);
        FilterCursorAdapter.ViewHolder viewHolder = (FilterCursorAdapter.ViewHolder) view.getTag();
        int accountId = cursor.getInt(0);
        TextView nameText = viewHolder.nameText;
        // Id -1 marks the "all accounts" row; it shows only the label, with name line and avatar
        // hidden.
        if (accountId == -1) {
            nameText.setText(this.allAccountsLabel);
            viewHolder.secondaryNameText.setVisibility(View.GONE);
            viewHolder.accountImage.setVisibility(View.GONE);
            return;
        }
        // Column 2 is the main line and column 1 is the handle shown with a leading "@"; for
        // example, a value "ann" in column 1 shows as "@ann".
        nameText.setText(cursor.getString(2));
        viewHolder.secondaryNameText.setVisibility(View.VISIBLE);
        TextView secondaryNameText = viewHolder.secondaryNameText;
        secondaryNameText.setText("@" + cursor.getString(1));
        // Visibility is restored explicitly because a recycled row may have been the "all
        // accounts" row, which hid these views.
        viewHolder.accountImage.setVisibility(View.VISIBLE);
        AppUtils.loadImage(cursor.getString(3), viewHolder.accountImage);
    }
}
