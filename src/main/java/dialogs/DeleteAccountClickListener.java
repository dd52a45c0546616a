package dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import app.topics.ui.DialogClickListener;

import velvitor.android.R;

/**
 * The settings entry "delete_account": asks first; Yes signs out and opens the account page where
 * the account is deleted (LoginActivity with "deletion"), closing every screen of the app.
 */
public final class DeleteAccountClickListener implements Preference.OnPreferenceClickListener {

    /**
     * Stored with the activity when the listener is created.
     */
    public final PreferenceGroup category;
    public final Activity activity;

    public DeleteAccountClickListener(PreferenceGroup category, Activity activity) {
        this.category = category;
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(preference.getTitle());
        builder.setMessage(R.string.message_confirm_delete_account);
        // Yes hands its work to DialogClickListener with 1 and the activity; No passes null, so it
        // only closes the dialog.
        builder.setPositiveButton(R.string.button_yes, new DialogClickListener(1, activity));
        builder.setNegativeButton(R.string.button_no, null);
        builder.show();
        // Returning true marks the click as handled.
        return true;
    }
}
