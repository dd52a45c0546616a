/*
 * Builds the main settings screen from XML and wires up its preferences: license and tracking
 * handlers, the notification and clear-cache categories, account deletion, the version title, and
 * the account name and avatar. The notification and clear-cache categories get their activity and
 * child preferences assigned here, so code in those categories can use those fields only after
 * onCreatePreferences has run. The avatar is fetched through Glide and handed to
 * AccountIconTarget, which puts it on accountPreference.
 */
package app.mention;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app.api.AppRequestManager;
import app.api.VelvitorApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import app.main.AppUtils;

import app.db.AccountStore;

import dialogs.DeleteAccountClickListener;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import velvitor.android.settings.ClearCacheClickListener;
import velvitor.android.settings.ClearCachePreferenceCategory;
import velvitor.android.settings.NotificationPreferenceCategory;

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Assigned in onCreatePreferences and read by AccountIconTarget when the avatar arrives.
     */
    public Preference accountPreference;
    public NotificationPreferenceCategory notificationCategory;

    public MentionSettingsPreference mentionPreference;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preference XML must be loaded first; every findPreference(...) lookup below depends on it.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        FragmentActivity activity = getActivity();
        this.accountPreference = findPreference("account");
        this.mentionPreference = new MentionSettingsPreference(this);
        findPreference("license").setOnPreferenceClickListener(new LicenseClickListener(this));
        // Changing the checkbox switches Mixpanel tracking at once; returning true lets the
        // preference keep the new value.
        findPreference("opt_out_tracking").setOnPreferenceChangeListener((pref, newValue) -> {
            // Checked opts out of analytics tracking; unchecked opts back in.
            if ((Boolean) newValue) {
                VelvitorApp.instance.analytics.getMixpanel().optOutTracking();
            } else {
                VelvitorApp.instance.analytics.getMixpanel().optInTracking();
            }
            return true;
        });
        this.notificationCategory = findPreference("category_notification");
        NotificationPreferenceCategory notificationPreferenceCategory = this.notificationCategory;
        // The category's fields are filled in from here, not by the category itself;
        // findPreference on the category looks only among its own children.
        notificationPreferenceCategory.activity = activity;
        notificationPreferenceCategory.alwaysPreference = notificationPreferenceCategory.findPreference("notification_always");
        notificationPreferenceCategory.messagePreference = notificationPreferenceCategory.findPreference("notification_message");
        notificationPreferenceCategory.everyPostPreference = notificationPreferenceCategory.findPreference("notification_every_post");
        notificationPreferenceCategory.doNotDisturbPreference =
                notificationPreferenceCategory.findPreference("notification_do_not_disturb_scheduled_screen");
        Preference alwaysPreference = notificationPreferenceCategory.alwaysPreference;
        // Only the always and message switches get the shared change listener; every-post and
        // do-not-disturb get none here.
        alwaysPreference.setOnPreferenceChangeListener(notificationPreferenceCategory.changeListener);
        notificationPreferenceCategory.messagePreference.setOnPreferenceChangeListener(notificationPreferenceCategory.changeListener);
        // Each child is removed after its listener is set; they are added back once the device
        // settings are loaded.
        notificationPreferenceCategory.removePreference(alwaysPreference);
        notificationPreferenceCategory.removePreference(notificationPreferenceCategory.messagePreference);
        notificationPreferenceCategory.removePreference(notificationPreferenceCategory.everyPostPreference);
        notificationPreferenceCategory.removePreference(notificationPreferenceCategory.doNotDisturbPreference);
        Preference preference = this.accountPreference;
        String myFullName = AccountStore.getMyFullName();
        // setTitle is skipped when the stored full name already matches the title.
        if (!TextUtils.equals(myFullName, preference.getTitle())) {
            preference.setTitle(myFullName);
        }
        ClearCachePreferenceCategory clearCacheCategory =
                findPreference("category_clear_cache");
        clearCacheCategory.activity = activity;
        clearCacheCategory.clearCacheItem = clearCacheCategory.findPreference("clear_cache");
        clearCacheCategory.clearingItem = clearCacheCategory.findPreference("clear_cache_progressbar");
        // ClearCacheClickListener receives the category whose activity and items were assigned
        // just above.
        clearCacheCategory.clearCacheItem.setOnPreferenceClickListener(new ClearCacheClickListener(clearCacheCategory));
        // The progress item is removed up front; the clear callback later switches state back.
        clearCacheCategory.removePreference(clearCacheCategory.clearingItem);
        PreferenceGroup deleteAccountCategory = findPreference("category_manage_account");
        Preference deleteAccountPreference = deleteAccountCategory.findPreference("delete_account");
        // The delete item may be missing from the XML, so its listener is attached only when the
        // item is found.
        if (deleteAccountPreference != null) {
            deleteAccountPreference.setOnPreferenceClickListener(new DeleteAccountClickListener(deleteAccountCategory, activity));
        }
        // The beta section is always taken off this screen.
        getPreferenceScreen().removePreference(findPreference("for_beta"));
        try {
            PackageManager packageManager = activity.getPackageManager();
            // The title gets a space and the versionName appended; if the package lookup fails,
            // the error is logged and the title stays as defined in the XML.
            String versionName = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            Preference preference2 = findPreference("version");
            String str = preference2.getTitle() + " " + versionName;
            if (!TextUtils.equals(str, preference2.getTitle())) {
                preference2.setTitle(str);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.logError("couldn't get version", e);
        }
        // 50 dp converted to pixels and truncated: a density of 2.625 gives 131.25, so 131 px for
        // both sides.
        int iconSize = (int) (getResources().getDisplayMetrics().density * 50.0f);
        // Loads follow this fragment's lifecycle, so they stop with it.
        RequestManager requestManager = Glide.with(this);
        // The cast requires Glide.with to return the app's AppRequestManager. The image is resized
        // to the square icon size, cropped to a circle and reported to VelvitorApi.imageListener.
        RequestBuilder builder = ((AppRequestManager) requestManager)
                .loadDrawable(AccountStore.getMyImageUrl())
                .override(iconSize, iconSize)
                .circleCrop()
                .listener(VelvitorApi.imageListener);
        // AccountIconTarget sets the result on accountPreference, which is assigned at the start
        // of this method.
        builder.into(new AccountIconTarget(this));
    }
}
