/*
 * Static helpers built on the VelvitorApp.instance singleton: toasts and dialogs, account-site
 * URLs derived from the session's API base URL, preference writes, Glide image loading and
 * clearing, network checks, and one error dispatcher, showError, that turns exceptions into
 * toasts, dialogs or the login screen. Many public methods are thin aliases that only forward to
 * one implementation, for example getDimension, dimen and dimenToPixels to getDimensionPixelSize.
 * The sign-in lifecycle runs in order: onLogin or onLogout wipe the cache through deleteAllCache,
 * which must run off the main thread, and reloadCache then refills the spaces. Device notification
 * settings are read and written as JSON through VelvitorApi.
 */
package app.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.emoji2.text.EmojiCompat;

import account.OpenUrlClickListener;
import account.RequestAccessClickListener;

import app.suspension.SuspensionNotifier;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.Request;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.api.VelvitorApi;
import app.api.VelvitorDatabaseHelper;

import files.CacheDirectory;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import okhttp3.internal.http2.StreamResetException;

import org.json.JSONException;
import org.json.JSONObject;

import settings.NotificationSettings;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.common.VelvitorApiException;
import velvitor.android.edittopic.EditTopicActivity;
import velvitor.android.login.LoginActivity;
import velvitor.android.main.MainActivity;

import app.db.AccountStore;
import app.db.NotificationStatusRepository;
import model.NotificationMessageSettings;

/**
 * Static helpers that work through VelvitorApp.instance.
 */
public final class AppUtils {
    /**
     * Unit prefixes ordered by magnitude; index 0 is the empty prefix for plain values.
     */
    public static final String[] SIZE_UNITS = {"", "K", "M", "G", "T"};

    // Button listener that does nothing beyond the dialog's own dismissal.
    public static final DialogInterface.OnClickListener NO_OP_CLICK_LISTENER = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
        }
    };

    /**
     * A finishing activity gets no dialog, because showing one on a window that is going away can
     * fail. str is the space key used in the payment URL, and str2 is compared with "GUEST" to
     * decide whether the payment button appears.
     */
    public static void showSpaceDisabledDialog(final Activity activity, final String str, String str2) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.error_space_disabled_title);
        builder.setMessage(R.string.error_space_disabled_message);
        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton("OK", null);
        // Only a value other than "GUEST" adds the payment button. For key "abc" it opens the
        // account base URL followed by /payment/space/abc/payment in a viewer chosen by the
        // system.
        if (!"GUEST".equals(str2)) {
            builder.setPositiveButton(R.string.error_space_payment_label, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(AppUtils.getAccountBaseUrl());
                    sb.append("/payment/space/");
                    sb.append(str);
                    sb.append("/payment");
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(sb.toString())));
                }
            });
        }
        builder.show();
    }

    /**
     * Shows a single resource string with one OK button whose listener does nothing beyond the
     * dialog's own dismissal.
     */
    public static void showTextDialog(EditTopicActivity editTopicActivity, int textResId) {
        CharSequence text = editTopicActivity.getText(textResId);
        AlertDialog.Builder builder = new AlertDialog.Builder(editTopicActivity);
        builder.setMessage(text);
        builder.setPositiveButton(editTopicActivity.getText(R.string.button_ok), NO_OP_CLICK_LISTENER);
        builder.show();
    }

    /**
     * The application context is used, so a toast can be shown from code that holds no activity;
     * it stays up for the long duration.
     */
    public static void showToast(String str) {
        Toast.makeText(VelvitorApp.instance, str, Toast.LENGTH_LONG).show();
    }

    public static void toast(Activity activity, int textResId) {
        showToast(activity.getString(textResId));
    }

    /**
     * Builds the members page URL on the account site. For key "k" it is base/spaces/k/members,
     * and base/spaces/k/members/invite when invite is true.
     */
    public static void openSpaceMembers(AppCompatActivity activity, String spaceKey, boolean invite) {
        StringBuilder sb = new StringBuilder();
        sb.append(getAccountBaseUrl());
        sb.append("/spaces/");
        sb.append(spaceKey);
        sb.append("/members");
        sb.append(invite ? "/invite" : "");
        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(sb.toString())));
    }

    /**
     * setPackage limits the broadcast to receivers inside this app. Receivers read topicId and
     * prepare from the extras under those exact names.
     */
    public static void notifySendingPostsChanged(long topicId, boolean prepare) {
        Intent intent = new Intent("velvitor.android.send");
        intent.setPackage(VelvitorApp.instance.getPackageName());
        intent.putExtra("topicId", topicId);
        intent.putExtra("prepare", prepare);
        VelvitorApp.instance.sendBroadcast(intent);
    }

    /**
     * Every element must be a Long, or the cast throws ClassCastException. Each id is narrowed to
     * int and cancelled under the tag "post", so it matches only notifications posted with that
     * tag and the same narrowed id. For example, 4294967297L narrows to 1.
     */
    public static void cancelPostNotifications(ArrayList arrayList) {
        NotificationManagerCompat notifier = NotificationManagerCompat.from(VelvitorApp.instance);
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Long postId = (Long) it.next();
            notifier.cancel("post", (int) postId.longValue());
        }
    }

    public static void clearImage(View view) {
        clearImageRequest(view);
    }

    public static void recycleView(View view) {
        clearImageRequest(view);
    }

    /**
     * Glide keeps its Request in the view's tag. Clearing through the application-scoped
     * RequestManager cancels the request and frees the view for reuse.
     */
    public static void clearImageRequest(View view) {
        VelvitorApp velvitorApp = VelvitorApp.instance;
        RequestManager requestManager = Glide.with(velvitorApp);
        // Views without a Request tag only lose the tag; no image request is cleared.
        if (!(view.getTag() instanceof Request)) {
            view.setTag(null);
            return;
        }
        requestManager.clear(view);
    }

    /**
     * Wipes cached data for a fresh account state. It removes the current space preference, zeroes
     * the timestamps, clears Glide's disk cache, recreates the database tables in one transaction
     * and deletes the cache directory.
     */
    public static void deleteAllCache() {
        SharedPreferences.Editor editorEdit = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance).edit();
        editorEdit.remove("current_space_key");
        editorEdit.commit();
        VelvitorApp velvitorApp = VelvitorApp.instance;
        velvitorApp.cacheTimestamp = 0L;
        // The status fetch is no longer throttled, so the emptied space list is filled at once.
        velvitorApp.nextStatusFetchTime = 0L;
        Glide glide = Glide.get(velvitorApp);
        // Glide's clearDiskCache does blocking file I/O and must not run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException("You must call this method on a background thread");
        }
        glide.clearDiskCache();
        SQLiteDatabase writableDatabase = VelvitorApp.instance.dbHelper.getWritableDatabase();
        try {
            // Running the table recreation inside a transaction means a failure rolls back
            // everything, instead of leaving some tables dropped and others not.
            writableDatabase.beginTransaction();
            VelvitorDatabaseHelper.recreateTables(writableDatabase, writableDatabase.getVersion(), true);
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
        try {
            // The external cache directory is preferred. getExternalCacheDir returns null when
            // shared storage is unavailable, and then the internal cache directory is used.
            File externalCacheDir = velvitorApp.getExternalCacheDir();
            if (externalCacheDir == null) {
                externalCacheDir = velvitorApp.getCacheDir();
            }
            CacheDirectory.deleteRecursively(externalCacheDir);
        } catch (IOException e) {
            // A failed file delete is logged and swallowed, because the preferences and database
            // are already reset by this point.
            logError("deleteAllCache error", e);
        }
    }

    /**
     * Formats in the device's default locale and time zone, with the date at medium length and the
     * time at short length.
     */
    public static String formatDate(long timeMillis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timeMillis));
    }

    public static int getColor(int colorResId) {
        VelvitorApp velvitorApp = VelvitorApp.instance;
        return ContextCompat.getColor(velvitorApp, colorResId);
    }

    /**
     * Maps the API host to its account site. The two known API base URLs map to fixed account
     * hosts. Any other URL has its last ":8484" replaced by ":18080/account-web", because the
     * pattern matches greedily. For example, a base ending in host:8484 becomes
     * host:18080/account-web. A URL without ":8484" comes back unchanged.
     */
    public static String getAccountBaseUrl() {
        String apiBaseUrl = VelvitorApp.instance.session.getApiBaseUrl();
        if ("https://chat.example".equals(apiBaseUrl)) {
            return "https://accounts.example";
        }
        if ("https://dev.chat.example".equals(apiBaseUrl)) {
            return "https://dev.accounts.example";
        }
        return apiBaseUrl.replaceFirst("(.*):8484", "$1:18080/account-web");
    }

    public static int getDimensionPixelSize(int dimenResId) {
        return VelvitorApp.instance.getResources().getDimensionPixelSize(dimenResId);
    }

    public static int getDimension(int dimenResId) {
        return getDimensionPixelSize(dimenResId);
    }

    public static int dimen(int dimenResId) {
        return getDimensionPixelSize(dimenResId);
    }

    public static int dimenToPixels(int dimenResId) {
        return getDimensionPixelSize(dimenResId);
    }

    /**
     * The avatar URL is the account base URL followed by /account/<account>/photo/medium.
     */
    public static String getAvatarUrl(String account) {
        return getAccountBaseUrl() + "/account/" + account + "/photo/medium";
    }

    public static String getStringRes(int stringResId) {
        return VelvitorApp.instance.getString(stringResId);
    }

    public static String getString(int stringResId) {
        return getStringRes(stringResId);
    }

    /**
     * EmojiCompat.process may only be called after EmojiCompat has finished initializing. Until
     * EmojiInitializer sets emojiReady, text is returned as it came in.
     */
    public static CharSequence toDisplayText(CharSequence charSequence) {
        return VelvitorApp.instance.emojiReady ? EmojiCompat.get().process(charSequence) : charSequence;
    }

    public static CharSequence applyEmoji(CharSequence charSequence) {
        return toDisplayText(charSequence);
    }

    public static CharSequence prepareText(CharSequence charSequence) {
        return toDisplayText(charSequence);
    }

    public static CharSequence formatTitle(CharSequence charSequence) {
        return toDisplayText(charSequence);
    }

    public static CharSequence formatText(CharSequence charSequence) {
        return toDisplayText(charSequence);
    }

    /**
     * A null value becomes an empty sequence before processing, so callers always get a non-null
     * result.
     */
    public static CharSequence nonNullText(CharSequence charSequence) {
        return toDisplayText(charSequence == null ? "" : charSequence);
    }

    /**
     * A null or empty message is skipped so that Crashlytics gets no blank log line.
     */
    public static void logError(String str, Throwable th) {
        FirebaseCrashlytics dispatcher = FirebaseCrashlytics.getInstance();
        // The message is logged only when non-empty; the exception is always recorded.
        if (str != null && str.length() > 0) {
            dispatcher.log(str);
        }
        dispatcher.recordException(th);
    }

    /**
     * Returns epoch milliseconds. A string that Time.parse3339 cannot parse throws
     * android.util.TimeFormatException.
     */
    public static long parseRfc3339(String str) {
        Time time = new Time();
        time.parse3339(str);
        return time.toMillis(false);
    }

    public static long parseDate(String str) {
        return parseRfc3339(str);
    }

    /**
     * Progress equals max, so the bar reads as complete when shown again.
     */
    public static void hideView(ProgressBar progressBar) {
        resetProgressBar(progressBar);
    }

    public static void hideProgress(ProgressBar progressBar) {
        resetProgressBar(progressBar);
    }

    /**
     * Setting the layout width to 0 and the visibility to GONE removes the bar from layout. The
     * GONE change requests a new layout, so the width change takes effect as well.
     */
    public static void resetProgressBar(ProgressBar progressBar) {
        progressBar.getLayoutParams().width = 0;
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        progressBar.setMax(1);
        progressBar.setProgress(1);
    }

    public static void putString(String str, String str2) {
        saveStringPreference(str, str2);
    }

    public static void putPreference(String str, String str2) {
        saveStringPreference(str, str2);
    }

    /**
     * commit writes synchronously and blocks until the value is on disk. Calling it on the main
     * thread blocks that thread for the write.
     */
    public static void saveStringPreference(String str, String str2) {
        SharedPreferences.Editor editorEdit = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance).edit();
        editorEdit.putString(str, str2);
        editorEdit.commit();
    }

    /**
     * Glide refuses loads for a destroyed activity, so a finishing one is skipped before it
     * reaches that state. The image is cropped to a circle and reported to
     * VelvitorApi.imageListener.
     */
    public static void loadImage(String str, ImageView imageView) {
        Context context = imageView.getContext();
        if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
            return;
        }
        Glide.with(context).load(str).circleCrop().listener(VelvitorApi.imageListener).into(imageView);
    }

    public static boolean isOnline() {
        return isNetworkAvailable();
    }

    public static boolean isConnected() {
        return isNetworkAvailable();
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network. That case counts as
     * offline, as does a network that is present but not connected.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) VelvitorApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Treats transport-level failures as network errors: a reset HTTP/2 stream, a timeout, DNS
     * failure, socket errors and TLS errors. showError tests this first.
     */
    public static boolean isNetworkError(Exception exc) {
        // A VelvitorApiException with code -1 is also treated as a network failure.
        return (exc instanceof StreamResetException) || (exc instanceof SocketTimeoutException) || (exc instanceof UnknownHostException) || (exc instanceof SocketException) || (exc instanceof SSLException) || ((exc instanceof VelvitorApiException) && ((VelvitorApiException) exc).code == -1);
    }

    public static AnimatorSet createSlideAnimator(RelativeLayout relativeLayout) {
        return createShowAnimator(relativeLayout);
    }

    /**
     * Slides child 0 down from above by its own height while the whole layout fades in; both
     * animations run for 200 ms with deceleration. For height 120, translationY goes from -120 to
     * 0. A child not yet laid out has height 0 and only fades. The caller must start the returned
     * set.
     */
    public static AnimatorSet createShowAnimator(RelativeLayout relativeLayout) {
        View childAt = relativeLayout.getChildAt(0);
        int height = childAt.getHeight();
        float[] fArr = new float[2];
        fArr[0] = -height;
        fArr[1] = 0.0f;
        ObjectAnimator objectAnimatorOfFloat = ObjectAnimator.ofFloat(childAt, "translationY", fArr);
        objectAnimatorOfFloat.setInterpolator(new DecelerateInterpolator());
        objectAnimatorOfFloat.setDuration(200L);
        ObjectAnimator objectAnimatorOfFloat2 = ObjectAnimator.ofFloat(relativeLayout, "alpha", 0.0f, 1.0f);
        objectAnimatorOfFloat2.setInterpolator(new DecelerateInterpolator());
        objectAnimatorOfFloat2.setDuration(200L);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimatorOfFloat, objectAnimatorOfFloat2);
        return animatorSet;
    }

    /**
     * Inserts a colon at index 22. With the pattern yyyy-MM-dd'T'HH:mm:ssZ, an offset such as
     * +0900 occupies indices 19 to 23, so the colon turns it into +09:00. Output shorter than 22
     * characters throws StringIndexOutOfBoundsException.
     */
    public static String formatDate(SimpleDateFormat simpleDateFormat, Date date) {
        String str = simpleDateFormat.format(date);
        StringBuilder sb = new StringBuilder();
        sb.append(str.substring(0, 22));
        sb.append(":");
        sb.append(str.substring(22));
        return sb.toString();
    }

    /**
     * Check order matters: network errors first, so code -1 API errors get the network toast;
     * specific subclasses come before the generic VelvitorApiException branch. withoutDialog nulls
     * dialogActivity, which skips the maintenance dialog and the login screen.
     */
    public static void handleError(Exception exc, Activity activity, boolean withoutDialog) {
        showError(exc, activity, withoutDialog);
    }

    public static void showErrorDialog(Exception exc, Activity activity, boolean withoutDialog) {
        showError(exc, activity, withoutDialog);
    }

    /**
     * Toasts still appear when withoutDialog is set; only dialogs and the login screen depend on
     * dialogActivity. Errors without a specific branch are logged, with the activity's class name
     * as the message.
     */
    public static void showError(Exception exc, Activity activity, boolean withoutDialog) {
        Activity dialogActivity = withoutDialog ? null : activity;
        if (isNetworkError(exc)) {
            showToast(getStringRes(R.string.error_network));
            return;
        }
        // A SkipException is ignored with no toast, dialog or log.
        if (exc instanceof VelvitorApiException.SkipException) {
            return;
        }
        if (exc instanceof VelvitorApiException.UnderMaintenanceException) {
            if (dialogActivity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);
                builder.setTitle(R.string.title_error_http_503);
                String stringRes = getStringRes(R.string.error_http_503);
                builder.setMessage(stringRes);
                builder.setNegativeButton("OK", new app.mention.DismissDialogListener());
                builder.setPositiveButton(R.string.button_open_twitter, new TwitterLinkListener(dialogActivity));
                builder.show();
                return;
            }
            return;
        }
        // This branch checks activity, not dialogActivity, so the page opens even when
        // withoutDialog is set.
        if (exc instanceof VelvitorApiException.ServiceEndedException) {
            if (activity == null) {
                return;
            }
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.vendor.example")));
            return;
        }
        // startLogin ignores a null activity, so with withoutDialog set only the toast appears.
        if (exc instanceof VelvitorApiException.AuthenticationException) {
            showToast(getStringRes(R.string.error_http_401));
            startLogin(dialogActivity);
            return;
        }
        if (exc instanceof VelvitorApiException.SpaceDisabledException) {
            VelvitorApiException.SpaceDisabledException spaceDisabledException = (VelvitorApiException.SpaceDisabledException) exc;
            // Once the renewal cutoff has passed, no dialog is shown at all.
            if (SuspensionNotifier.SuspensionHelper.isRenewalCutoffPassed()) {
                return;
            }
            if (dialogActivity == null) {
                return;
            }
            showSpaceDisabledDialog(dialogActivity, spaceDisabledException.spaceKey, spaceDisabledException.spaceName);
            return;
        }
        if (exc instanceof VelvitorApiException.IPAccessDeniedException) {
            if (dialogActivity == null) {
                return;
            }
            String str = ((VelvitorApiException.IPAccessDeniedException) exc).ipAddress;
            AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);
            builder.setMessage(dialogActivity.getString(R.string.message_access_denied_ip, str));
            builder.setPositiveButton("OK", null);
            builder.show();
            return;
        }
        if (exc instanceof VelvitorApiException.AccessDeniedException) {
            showToast(getStringRes(R.string.message_access_denied));
            return;
        }
        if (exc instanceof VelvitorApiException.DeactivatedAccountException) {
            if (dialogActivity == null) {
                return;
            }
            VelvitorApiException.DeactivatedAccountException deactivatedAccountException = (VelvitorApiException.DeactivatedAccountException) exc;
            // The exception's accountName is used as the space key, both in the members URL and
            // for the request-access listener. Its accountEmail is compared with "ADMIN" to choose
            // the dialog.
            String spaceKey = deactivatedAccountException.accountName;
            String myRole = deactivatedAccountException.accountEmail;
            Context applicationContext = dialogActivity.getApplicationContext();
            SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(applicationContext);
            // -1 means no warning has ever been recorded. For a warning 30 minutes ago, 1800000 <
            // 3600000, so nothing is shown.
            long lastWarning = sharedPreferences.getLong("last_deactivated_account_warning", -1L);
            // The warning is shown at most once an hour.
            boolean recentlyWarned = lastWarning != -1 && System.currentTimeMillis() - lastWarning < 3600000;
            if (recentlyWarned) {
                return;
            }
            Context applicationContext2 = dialogActivity.getApplicationContext();
            SharedPreferences.Editor editorEdit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(applicationContext2).edit();
            // The time is stored before either dialog is built, so the admin dialog and the member
            // dialog both count toward the hourly limit.
            editorEdit.putLong("last_deactivated_account_warning", System.currentTimeMillis());
            editorEdit.apply();
            if ("ADMIN".equals(myRole)) {
                String membersUrl = getAccountBaseUrl() + "/spaces/" + spaceKey + "/members";
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);
                builder.setMessage(dialogActivity.getString(R.string.message_account_deactivated_admin));
                builder.setNegativeButton(dialogActivity.getString(R.string.close), null);
                builder.setPositiveButton(dialogActivity.getString(R.string.manage_members), new OpenUrlClickListener(dialogActivity, membersUrl));
                builder.show();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);
            builder.setMessage(dialogActivity.getString(R.string.message_account_deactivated));
            builder.setNegativeButton(dialogActivity.getString(R.string.close), null);
            builder.setPositiveButton(dialogActivity.getString(R.string.request_access), new RequestAccessClickListener(dialogActivity, spaceKey));
            builder.show();
            return;
        }
        // Must stay after every subclass check above, or those specific handlers would never be
        // reached.
        if (exc instanceof VelvitorApiException) {
            showToast(getStringRes(R.string.error_http));
            logError(activity != null ? activity.getLocalClassName() : "", exc);
            return;
        }
        // Any exception that is not a VelvitorApiException gets the generic message and is logged.
        showToast(getStringRes(R.string.error_other));
        logError(activity != null ? activity.getLocalClassName() : "", exc);
    }

    /**
     * Reads GET /api/v1/devices/settings into NotificationSettings. A missing required key, such
     * as "notification" or "alwaysMobile", throws JSONException.
     */
    public static NotificationSettings loadDeviceSettings() throws JSONException {
        JSONObject jSONObjectJsonGet = VelvitorApi.getJson("/api/v1/devices/settings");
        JSONObject jSONObject = jSONObjectJsonGet.getJSONObject("notification");
        NotificationSettings settings = new NotificationSettings();
        // isNull is also true when the key is absent. getString on a JSON null would return text
        // rather than null.
        settings.timezoneId = jSONObjectJsonGet.isNull("timezoneId") ? null : jSONObjectJsonGet.getString("timezoneId");
        settings.alwaysMobile = jSONObject.getBoolean("alwaysMobile");
        // Without a "mobile" object, the single favoriteTopicMobile flag drives the pinned,
        // recently joined and grouped settings. Other topics are then off and direct messages on.
        if (jSONObject.has("mobile")) {
            JSONObject jSONObject2 = jSONObject.getJSONObject("mobile");
            settings.pinnedTopics = jSONObject2.getBoolean("pinnedTopics");
            settings.recentlyJoinedTopics = jSONObject2.getBoolean("recentlyJoinedTopics");
            settings.groupedTopics = jSONObject2.getBoolean("groupedTopics");
            settings.otherTopics = jSONObject2.getBoolean("otherTopics");
            settings.directMessages = jSONObject2.getBoolean("directMessages");
        } else {
            boolean favoriteTopicMobile = jSONObject.getBoolean("favoriteTopicMobile");
            settings.pinnedTopics = favoriteTopicMobile;
            settings.recentlyJoinedTopics = favoriteTopicMobile;
            settings.groupedTopics = favoriteTopicMobile;
            settings.otherTopics = false;
            settings.directMessages = true;
        }
        // Without a "doNotDisturb" object, the schedule is disabled and runs from 00:00 to 00:00.
        if (jSONObject.has("doNotDisturb")) {
            JSONObject jSONObject3 = jSONObject.getJSONObject("doNotDisturb");
            JSONObject jSONObject4 = jSONObject3.getJSONObject("scheduled");
            settings.scheduledEnabled = jSONObject4.getBoolean("enabled");
            settings.scheduledStart = jSONObject4.getString("start");
            settings.scheduledEnd = jSONObject4.getString("end");
            JSONObject jSONObject5 = jSONObject3.getJSONObject("manual");
            // startAt plus minutes gives the end time; otherwise endAt is used, and a null startAt
            // counts as 0. For example, an end 90 minutes and a few milliseconds away yields 90.
            if (jSONObject5.getBoolean("enabled")) {
                // Remaining minutes of the manual do-not-disturb period; computed but not stored.
                int remainingMinutes = (int) ((jSONObject5.has("startAt") ? !jSONObject5.isNull("startAt") ? parseRfc3339(jSONObject5.getString("startAt")) + (jSONObject5.getInt("minutes") * 60000) : 0L : parseRfc3339(jSONObject5.getString("endAt"))) - new Date().getTime() - 1L) / 60000;
            }
        } else {
            settings.scheduledEnabled = false;
            settings.scheduledStart = "00:00";
            settings.scheduledEnd = "00:00";
        }
        return settings;
    }

    public static void goToLogin(Activity activity) {
        startLogin(activity);
    }

    public static void startLoginFlow(Activity activity) {
        startLogin(activity);
    }

    public static void requestLogin(Activity activity) {
        startLogin(activity);
    }

    /**
     * A null activity is ignored. The login result comes back in the caller's onActivityResult
     * with request code 20.
     */
    public static void startLogin(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), 20);
    }

    public static void showOfflineDialog(Activity activity, boolean finishOnOk) {
        showNetworkError(activity, finishOnOk);
    }

    public static void showNetworkDialog(Activity activity, boolean finishOnOk) {
        showNetworkError(activity, finishOnOk);
    }

    public static void showOfflineError(Activity activity, boolean finishOnOk) {
        showNetworkError(activity, finishOnOk);
    }

    public static void showConnectionError(Activity activity, boolean finishOnOk) {
        showNetworkError(activity, finishOnOk);
    }

    /**
     * With finishOnOk set, pressing OK also closes the activity. Dismissing the dialog another
     * way, such as with the back key, leaves the activity open.
     */
    public static void showNetworkError(final Activity activity, final boolean finishOnOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_error_outline);
        builder.setTitle(getStringRes(R.string.error_require_network_title));
        builder.setMessage(getStringRes(R.string.error_require_network_message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                if (finishOnOk) {
                    activity.finish();
                }
            }
        });
        builder.show();
    }

    public static void shareUrl(Activity activity, String str) {
        shareText(activity, str);
    }

    /**
     * Builds the same SEND intent that ShareCompat's builder would. It writes the calling package
     * and activity extras under both the androidx and the support-library keys, so targets reading
     * either key find them.
     */
    public static void shareText(final Activity activity, String str) {
        Intent intent = new Intent().setAction("android.intent.action.SEND");
        intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", activity.getPackageName());
        intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Unwrap context wrappers until an Activity is found.
        Context context = activity;
        Activity callingActivityFromActivity;
        // An Activity is itself a ContextWrapper, so with the given activity this loop stops on
        // its first pass.
        while (true) {
            if (!(context instanceof ContextWrapper)) {
                callingActivityFromActivity = null;
                break;
            }
            if (context instanceof Activity) {
                callingActivityFromActivity = (Activity) context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (callingActivityFromActivity != null) {
            ComponentName componentName = callingActivityFromActivity.getComponentName();
            intent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", componentName);
            intent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", componentName);
        }
        intent.setType("text/plain");
        // The cast picks the CharSequence overload of putExtra, so the text extra is stored as a
        // CharSequence.
        intent.putExtra("android.intent.extra.TEXT", (CharSequence) str);
        intent.setAction("android.intent.action.SEND");
        // STREAM and clip data are removed so only the plain text is shared.
        intent.removeExtra("android.intent.extra.STREAM");
        intent.setClipData(null);
        // The chooser always asks which app to use, with R.string.menu_share as its title.
        activity.startActivity(Intent.createChooser(intent, getStringRes(R.string.menu_share)));
    }

    /**
     * Signed in means an account id is stored: syncMyAccount stores it after sign-in and
     * onLogout removes it.
     */
    public static boolean isLoggedIn() {
        return AccountStore.getMyAccountId() != -1;
    }

    /**
     * Runs right after a sign-in stored the new tokens and before the account is synced: rows of
     * an account that signed in before are dropped. Call it off the main thread.
     */
    public static void onLogin() {
        deleteAllCache();
    }

    /**
     * Runs after sign-out: the tokens, the account id and the other per-account preferences go
     * first, so nothing reads as signed in even if clearing the cache then fails; then the cache
     * (current space, image cache, every cached table, cache files) is cleared. Call it off the
     * main thread.
     */
    public static void onLogout() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance).edit();
        editor.remove("access_token");
        editor.remove("expires");
        editor.remove("refresh_token");
        editor.remove("my_account_id");
        editor.remove("my_nulab_id");
        editor.remove("global_notification_settings");
        editor.remove("notification_message_type");
        // commit is synchronous, so the removals are on disk before the long cache wipe starts.
        editor.commit();
        deleteAllCache();
    }

    /**
     * Fills the emptied cache again after deleteAllCache and syncMyAccount: the spaces and their
     * unread state. Topics and posts load when their screens open. Runs off the main thread.
     */
    public static void reloadCache() {
        new NotificationStatusRepository(VelvitorApp.instance.dbHelper).fetchNotificationStatus(true);
    }

    /**
     * The message notification flags of my account, from the device settings ("notification" >
     * "message"). Runs off the main thread.
     */
    public static NotificationMessageSettings fetchNotificationMessageType() throws IOException, JSONException {
        // Any of the five flags missing throws JSONException instead of defaulting.
        JSONObject message = VelvitorApi.getJson("/api/v1/devices/settings").getJSONObject("notification").getJSONObject("message");
        return new NotificationMessageSettings(message.getBoolean("myTopicPost"), message.getBoolean("myTopicReply"),
                message.getBoolean("myTopicLike"), message.getBoolean("allTopicPost"), message.getBoolean("mention"));
    }

    /**
     * Stores the settings screen's message notification type (ALL, MY_TOPICS, DM_MENTIONS or NONE)
     * as the flags fetchNotificationMessageType reads back: ALL sets all five, MY_TOPICS all but
     * allTopicPost, DM_MENTIONS only mention, NONE none. Runs off the main thread.
     */
    public static void saveNotificationMessageType(String type) throws IOException, JSONException {
        // A value outside the four names, such as an empty string, yields mention only, the same
        // flags as DM_MENTIONS.
        boolean myTopics = "ALL".equals(type) || "MY_TOPICS".equals(type);
        JSONObject message = new JSONObject();
        message.put("myTopicPost", myTopics);
        message.put("myTopicReply", myTopics);
        message.put("myTopicLike", myTopics);
        message.put("allTopicPost", "ALL".equals(type));
        message.put("mention", !"NONE".equals(type));
        JSONObject notification = new JSONObject();
        notification.put("message", message);
        JSONObject settings = new JSONObject();
        settings.put("notification", notification);
        // Writes to the v2 settings endpoint, while the reads above use v1. Only the "message"
        // object is sent, and the response is ignored through VelvitorApi.ignoreResult.
        VelvitorApi.requestJson("PUT", "/api/v2/devices/settings", settings, VelvitorApi.ignoreResult);
    }

    /**
     * Starts the login screen; with finish set the calling activity is closed as well.
     */
    public static void startLogin(Activity activity, boolean finish) {
        startLogin(activity);
        if (finish && activity != null) {
            activity.finish();
        }
    }

    /**
     * Switches the app to the space: the main screen is restarted on top with the space key,
     * which it stores as the current space. The name is not needed for that.
     */
    public static void openSpace(Activity activity, String spaceKey, String name) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity in the task before the
        // intent reaches it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("spaceKey", spaceKey);
        activity.startActivity(intent);
    }
}
