/*
 * Shows one account's profile in an alert dialog. show inflates the layout, starts a
 * FetchAccountTask with the layout's callback, shows the dialog and then binds the view fields.
 * The task reports the stored profile as progress and, after a server fetch, the reloaded profile
 * as success, and both go through applyAccount into setData. setData reads the view fields and
 * dialog that show assigns. An AccountSource subclass decides how the account row is found (by
 * name or by nulab id) and how the server profile is requested.
 */
package velvitor.android.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import app.chat.model.AccountStatusProfile;
import app.chat.model.UserStatus;

import app.db.AccountDao;
import app.db.AccountStore;

import app.main.AppUtils;

import app.post.render.MessageFormatter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

import velvitor.android.R;
import velvitor.android.topic.TopicActivity;

/**
 * Root view of the account_dialog layout, also owning the dialog that hosts it and the callback
 * that fills it in.
 */
public class AccountDialogLayout extends RelativeLayout {

    public final Activity activity;
    /**
     * When null, setData leaves the mention button unconfigured.
     */
    public MentionListener mentionListener;
    public AlertDialog dialog;
    public ImageView accountImage;
    public ImageView statusImage;
    public TextView fullNameText;
    public TextView nameText;
    public TextView emailText;
    public TextView userStatusText;
    public TextView clearAtText;
    public View botText;
    public Button mentionButton;
    public Button dmButton;
    public Button emailButton;

    /**
     * activity stays null when the inflating context is not an Activity, which later hides the DM
     * button.
     */
    public AccountDialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = context instanceof Activity ? (Activity) context : null;
        loadCallback = new WeakAsyncTask.Callback(activity, false) {
            @Override
            public void onProgress(WeakAsyncTask task, Object member) {
                applyAccount(AccountDialogLayout.this, (AccountStatusProfile) member);
            }

            @Override
            public void onSuccess(WeakAsyncTask task, Object member) {
                applyAccount(AccountDialogLayout.this, (AccountStatusProfile) member);
            }

            @Override
            public void onError(WeakAsyncTask task, Exception error) {
                // The superclass handles the error first, then the dialog is closed instead of
                // staying half filled.
                super.onError(task, error);
                dialog.dismiss();
            }
        };
    }

    /**
     * Static bridge used by the callback so both progress and success take the same path into
     * setData.
     */
    public static void applyAccount(final AccountDialogLayout layout, AccountStatusProfile account) {
        layout.setData(account);
    }

    public static void show(Context context, AccountSource source, MentionListener mentionListener) {
        final AccountDialogLayout layout =
                (AccountDialogLayout) LayoutInflater.from(context).inflate(R.layout.account_dialog, null);
        // The fetch starts before the dialog is built, so the network request overlaps with
        // showing the dialog.
        new FetchAccountTask(source, layout.loadCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new Void[0]);

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setView(layout);
        // builder.show returns the dialog, kept so every button handler and the error callback can
        // dismiss it.
        layout.dialog = builder.show();

        layout.accountImage = ((ImageView) layout.findViewById(R.id.account_image));
        layout.statusImage = ((ImageView) layout.findViewById(R.id.status_image));
        layout.fullNameText = ((TextView) layout.findViewById(R.id.full_name_text));
        layout.nameText = ((TextView) layout.findViewById(R.id.name_text));
        layout.emailText = ((TextView) layout.findViewById(R.id.email_text));
        layout.userStatusText = ((TextView) layout.findViewById(R.id.userstatus_text));
        layout.clearAtText = ((TextView) layout.findViewById(R.id.userstatus_clearat_view));
        layout.botText = layout.findViewById(R.id.bot_text);
        layout.mentionButton = ((Button) layout.findViewById(R.id.mention_button));
        layout.dmButton = ((Button) layout.findViewById(R.id.dm_button));
        layout.emailButton = ((Button) layout.findViewById(R.id.email_button));
        layout.mentionListener = mentionListener;

        // Only AccountIdSource yields a URL here; for a name lookup the avatar waits until setData
        // has the stored image URL.
        String imageUrl = source.getImageUrl();
        if (imageUrl != null) {
            AppUtils.loadImage(imageUrl, layout.accountImage);
        }
    }

    /**
     * Can run twice for one dialog (progress, then success), so every view it may show is set
     * again on each call.
     */
    private void setData(AccountStatusProfile profile) {
        // Null comes from a success with no update, or when no account was read.
        if (profile == null) {
            return;
        }

        // A profile named "bob" is shown as "@bob".
        this.nameText.setText("@" + profile.name);
        this.fullNameText.setText(AppUtils.toDisplayText(profile.fullName));
        AppUtils.loadImage(profile.imageUrl, this.accountImage);

        // ボットと通常アカウントで表示内容を切り替える
        if (profile.name.endsWith("+")) {
            // ボットの場合
            this.botText.setVisibility(View.VISIBLE);
        } else {
            // 通常アカウントの場合
            this.statusImage.setVisibility(View.VISIBLE);
            // The online flag picks the online or offline drawable.
            this.statusImage.setImageResource(profile.online ? R.drawable.online_white : R.drawable.offline_white);
            this.emailText.setVisibility(View.VISIBLE);
            emailText.setText(profile.email);

            // Hidden before the checks so a second call can clear status text left by the first.
            this.userStatusText.setVisibility(GONE);
            this.clearAtText.setVisibility(GONE);
            UserStatus userStatus = profile.userStatus;
            // The status is shown when it exists and either never expires or its clearAt time in
            // milliseconds is still in the future.
            boolean withinClearAt = userStatus != null && (userStatus.clearAt == null || System.currentTimeMillis() < userStatus.clearAt);
            if (withinClearAt) {
                this.userStatusText.setVisibility(VISIBLE);

                String emoji = userStatus.emoji;
                // With a message, emoji and message are joined by one space; without one, only the
                // emoji is shown.
                String status = userStatus.message != null ? emoji + " " + userStatus.message : emoji;
                CharSequence userStatusMessage =
                        AppUtils.toDisplayText(MessageFormatter.toSpannable(status, MessageFormatter.fullSource));
                MessageFormatter.bindText(userStatusText, userStatusMessage);

                // 当日かどうかで表示内容を変えます
                String deadlineText = "";
                if (userStatus.clearAt != null) {
                    // A deadline later today is shown as a short time of day only.
                    if (DateUtils.isToday(userStatus.clearAt)) {
                        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                        deadlineText = timeFormat.format(new Date(userStatus.clearAt));
                    } else {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(userStatus.clearAt);
                        int targetYear = cal.get(Calendar.YEAR);
                        int targetMonth = cal.get(Calendar.MONTH);
                        int targetDay = cal.get(Calendar.DAY_OF_MONTH);
                        int targetHour = cal.get(Calendar.HOUR_OF_DAY);
                        int targetMinute = cal.get(Calendar.MINUTE);
                        // 0時前後の場合の対策
                        cal.setTimeInMillis(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
                        int tomorrowYear = cal.get(Calendar.YEAR);
                        int tomorrowMonth = cal.get(Calendar.MONTH);
                        int tomorrowDay = cal.get(Calendar.DAY_OF_MONTH);
                        // A deadline of exactly 00:00 on tomorrow's date marks the end of today,
                        // so it reads as the today label; e.g. at 15:00, a clearAt of 00:00 next
                        // day gives label_today, while 00:30 next day goes to formatDate.
                        if (tomorrowYear == targetYear && tomorrowMonth == targetMonth &&
                                tomorrowDay == targetDay &&targetHour == 0 && targetMinute == 0) {
                            deadlineText = getResources().getString(R.string.label_today);
                        } else {
                            deadlineText = AppUtils.formatDate(userStatus.clearAt);
                        }
                    }
                }
                // Stays empty when clearAt is null, so a status with no expiry shows no deadline
                // line.
                if (!deadlineText.isEmpty()) {
                    this.clearAtText.setVisibility(VISIBLE);
                    this.clearAtText.setText(getResources().getString(R.string.until_clearat_alt, deadlineText));
                }
            }

            // Direct messages need an Activity to start from and are not offered for the user's
            // own account.
            if (activity != null && AccountStore.getMyAccountId() != profile.userId) {
                dmButton.setVisibility(VISIBLE);
                dmButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // DMを開く
                        Intent intent = new Intent(getContext(), TopicActivity.class);
                        // TopicActivity receives the account name under the "accountName" extra.
                        intent.putExtra("accountName", profile.name);
                        activity.startActivity(intent);
                    }
                });
            }

            emailButton.setVisibility(VISIBLE);
            // Copies the account's email to the clipboard under an empty label, closes the dialog
            // and confirms with a long toast.
            emailButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getContext();
                    ClipboardManager clip =
                            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setPrimaryClip(ClipData.newPlainText("", profile.email));
                    dialog.dismiss();
                    Toast.makeText(context, context.getText(R.string.account_message_copied_email),
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        // Set for bots and normal accounts alike; the listener gets the bare name without the "@"
        // prefix.
        if (mentionListener != null) {
            mentionButton.setVisibility(View.VISIBLE);
            mentionButton.setOnClickListener(v -> {
                mentionListener.onMention(profile.name);
                dialog.dismiss();
            });
        }

    }

    /**
     * Carries an AccountSource and reports its results through the callback given by show.
     */
    public static final class FetchAccountTask extends WeakAsyncTask {

        public final AccountSource source;

        public FetchAccountTask(AccountSource source, WeakAsyncTask.Callback callback) {
            super(callback);
            this.source = source;
        }

        // Shows the stored account first, then reloads it if the server profile was saved
        @Override
        public final Object computeResult()
                throws UnsupportedEncodingException, JSONException {
            // Publishes the stored profile first so the dialog fills before the server answers.
            notifyProgress(source.loadAccount());
            // The source returns true only when it saved a profile; otherwise null is returned and
            // the progress result stays shown.
            boolean updated = source.fetchProfile();
            if (updated) {
                return source.loadAccount();
            } else {
                return null;
            }
        }

    }

    /**
     * Built in the constructor and handed to each FetchAccountTask that show starts.
     */
    public final WeakAsyncTask.Callback loadCallback;

    /**
     * loadAccount reads the stored profile, fetchProfile requests and saves the server profile and
     * tells whether something was saved, and getImageUrl may give an avatar to load before either
     * call.
     */
    public abstract static class AccountSource {
        public abstract AccountStatusProfile loadAccount();

        public abstract boolean fetchProfile()
                throws UnsupportedEncodingException, JSONException;

        public abstract String getImageUrl();
    }

    /**
     * Looks an account up by its name in the client's current space.
     */
    public static final class AccountNameSource extends AccountSource {
        public final String accountName;
        public final AccountDao client;

        public AccountNameSource(AccountDao client, String accountName) {
            this.accountName = accountName;
            this.client = client;
        }

        @Override
        public AccountStatusProfile loadAccount() {
            // The left join keeps accounts with no status row for the current space, whose status
            // alone it joins.
            try (Cursor cursor = client.dbHelper.getReadableDatabase()
                    .rawQuery("select a._id, a.name, a.full_name, a.image_url, a.online, a.email, \nus._id, us.emoji, us.message, us.clear_at, us.space_key, us.is_notification_disabled \nfrom accounts a\nleft join account_user_status us on a._id = us.account_id and us.space_key = ?\nwhere a.name = ?",
                            new String[]{client.spaceKey, accountName})) {
                // readAccount turns the joined row into the profile; the cursor closes when the
                // try block ends.
                return client.readAccount(cursor);
            }
        }

        @Override
        public boolean fetchProfile() throws UnsupportedEncodingException, JSONException {
            // Names ending in "+" are the ones setData treats as bots; they are not fetched, so
            // only the stored data is shown.
            if (accountName.endsWith("+")) {
                return false;
            }
            String spaceKey = client.spaceKey;
            // The name is URL-encoded for the query, and saveProfile gets null where
            // AccountIdSource passes its id.
            return client.saveProfile(VelvitorApi.get("/api/v2/spaces/" + spaceKey + "/profile?accountName="
                    + URLEncoder.encode(accountName, "UTF-8")), null, spaceKey);
        }

        @Override
        public String getImageUrl() {
            // No URL is known before the database read, so show loads no image up front.
            return null;
        }
    }

    /**
     * Looks an account up by nulab id in the client's current space.
     */
    public static final class AccountIdSource extends AccountSource {
        public final String nulabId;
        public final AccountDao client;

        public AccountIdSource(AccountDao client, String nulabId) {
            this.nulabId = nulabId;
            this.client = client;
        }

        @Override
        public AccountStatusProfile loadAccount() {
            try (Cursor cursor = client.dbHelper.getReadableDatabase()
                    .rawQuery("select a._id, a.name, a.full_name, a.image_url, a.online, a.email, \nus._id, us.emoji, us.message, us.clear_at, us.space_key, us.is_notification_disabled \nfrom accounts a \nleft join account_user_status us on a._id = us.account_id and us.space_key = ? \nwhere a.nulab_id = ?",
                            new String[]{client.spaceKey, nulabId})) {
                return client.readAccount(cursor);
            }
        }

        @Override
        public boolean fetchProfile() throws UnsupportedEncodingException, JSONException {
            String spaceKey = client.spaceKey;
            // Passes the nulab id to saveProfile alongside the space key.
            return client.saveProfile(VelvitorApi.get("/api/v2/spaces/" + spaceKey + "/profile?nulabId="
                    + URLEncoder.encode(nulabId, "UTF-8")), nulabId, spaceKey);
        }

        @Override
        public String getImageUrl() {
            // The avatar URL comes from the id alone, so show can load it before any data arrives.
            return AppUtils.getAvatarUrl(nulabId);
        }
    }

    public interface MentionListener {
        void onMention(String accountName);
    }
}
