package app.mention;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.t_2;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app.api.AppRequestManager;
import app.api.VelvitorApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.LifecycleRequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerRetriever;

import app.main.AppUtils;

import app.db.AccountStore;

import dialogs.DeleteAccountClickListener;

import listeners.SwitchChangeListener;

import velvitor.android.R;
import velvitor.android.settings.ClearCacheClickListener;
import velvitor.android.settings.ClearCachePreferenceCategory;
import velvitor.android.settings.DeleteAccountPreferenceCategory;
import velvitor.android.settings.NotificationPreferenceCategory;

import util.Executors;
import util.Util;

/**
 * Main settings screen: wires preference listeners and loads account name, version and icon.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    public static final int DEFAULT_VALUE = 0;

    public Preference accountPreference;
    public NotificationPreferenceCategory notificationCategory;

    public MentionSettingsPreference accountListener;

    @Override
    public final void N(View view, Bundle savedInstanceState) {
        super.N(view, savedInstanceState);
    }

    @Override
    public final void Y(String rootKey) {
        // The preference XML must be loaded first; every a(...) lookup below depends on it.
        a0(rootKey, R.xml.preferences);
        FragmentActivity activity = j();
        this.accountPreference = a("account");
        this.accountListener = new MentionSettingsPreference(this);
        a("license").m = new LicenseClickListener(this);
        a("opt_out_tracking").l = new SwitchChangeListener(12);
        this.notificationCategory = (NotificationPreferenceCategory) a("category_notification");
        NotificationPreferenceCategory notificationPreferenceCategory = this.notificationCategory;
        // The notification category gets its activity and child preferences before listeners are
        // attached.
        notificationPreferenceCategory.activity = activity;
        notificationPreferenceCategory.alwaysPreference = notificationPreferenceCategory.D("notification_always");
        NotificationPreferenceCategory notificationPreferenceCategory2 = this.notificationCategory;
        notificationPreferenceCategory2.messagePreference = (ListPreference) notificationPreferenceCategory2.D("notification_message");
        NotificationPreferenceCategory notificationPreferenceCategory3 = this.notificationCategory;
        notificationPreferenceCategory3.everyPostPreference = notificationPreferenceCategory3.D("notification_every_post");
        NotificationPreferenceCategory notificationPreferenceCategory4 = this.notificationCategory;
        notificationPreferenceCategory4.doNotDisturbPreference =
                notificationPreferenceCategory4.D("notification_do_not_disturb_scheduled_screen");
        Preference alwaysPreference = notificationPreferenceCategory.alwaysPreference;
        alwaysPreference.l = notificationPreferenceCategory.changeListener;
        notificationPreferenceCategory.messagePreference.l = notificationPreferenceCategory.changeListener;
        // Each child is passed to G after its listener is set, so the order of wiring stays fixed.
        notificationPreferenceCategory.G(alwaysPreference);
        notificationPreferenceCategory.G(notificationPreferenceCategory.messagePreference);
        notificationPreferenceCategory.G(notificationPreferenceCategory.everyPostPreference);
        notificationPreferenceCategory.G(notificationPreferenceCategory.doNotDisturbPreference);
        Preference preference = this.accountPreference;
        String myFullName = AccountStore.getMyFullName();
        // The summary is only refreshed when the name actually changed, avoiding needless redraws.
        if (!TextUtils.equals(myFullName, preference.o)) {
            preference.o = myFullName;
            preference.i();
        }
        ClearCachePreferenceCategory clearCacheCategory =
                (ClearCachePreferenceCategory) a("category_clear_cache");
        clearCacheCategory.activity = activity;
        clearCacheCategory.clearCacheItem = clearCacheCategory.D("clear_cache");
        clearCacheCategory.clearingItem = clearCacheCategory.D("clear_cache_progressbar");
        clearCacheCategory.clearCacheItem.m = new ClearCacheClickListener(clearCacheCategory);
        // The progress item is passed to G up front; the clear callback later switches state back.
        clearCacheCategory.G(clearCacheCategory.clearingItem);
        PreferenceGroup deleteAccountCategory = (DeleteAccountPreferenceCategory) a("category_manage_account");
        Preference deleteAccountPreference = deleteAccountCategory.D("delete_account");
        // The delete-account entry may be absent from the layout, so its listener is only set when
        // found.
        if (deleteAccountPreference != null) {
            deleteAccountPreference.m = new DeleteAccountClickListener(deleteAccountCategory, activity);
        }
        this.d0.g.G(a("for_beta"));
        try {
            PackageManager packageManager = activity.getPackageManager();
            String versionName = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            Preference preference2 = a("version");
            // Appends the version to the existing summary, e.g. "Version" becomes "Version 2.1"; a
            // missing package only logs.
            String str = preference2.o + " " + versionName;
            if (!TextUtils.equals(str, preference2.o)) {
                preference2.o = str;
                preference2.i();
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.logError("couldn't get version", e);
        }
        // The icon is 50dp in pixels, e.g. 150 px at density 3.0.
        int iconSize = (int) (q().getDisplayMetrics().density * 50.0f);
        RequestManagerRetriever retriever = Glide.b(l());
        // Loading needs an attached context; a detached fragment fails here with a clear message.
        if (l() == null) {
            throw new NullPointerException("You cannot start a load on a fragment before it is attached or after it is destroyed");
        }
        // read only; the value is not used
        char[] utilTable = Util.a;
        RequestManager requestManager;
        // Off the main thread the app-wide request manager is used, so the load is not tied to
        // this fragment's lifecycle.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            requestManager = retriever.b(l().getApplicationContext());
        } else {
            if (j() != null) {
                j();
                retriever.f.c();
            }
            FragmentManager childFragmentManager = k();
            Context context = l();
            Glide glide = Glide.a(context.getApplicationContext());
            LifecycleRequestManagerRetriever lifecycleRetriever = retriever.g;
            t_2 lifecycle = U;
            View view;
            boolean visible;
            // Visible only when added, not hidden, and the view is attached and shown; 0 is
            // View.VISIBLE.
            if (u() && !w() && (view = L) != null && view.getWindowToken() != null && L.getVisibility() == 0) {
                visible = true;
            } else {
                visible = false;
            }
            // On the main thread the request manager follows this fragment's lifecycle, so loads
            // stop with it.
            requestManager = lifecycleRetriever.a(context, glide, lifecycle, childFragmentManager, visible);
        }
        RequestBuilder builder = ((AppRequestManager) requestManager)
                .loadDrawable(AccountStore.getMyImageUrl())
                .m(iconSize, iconSize)
                .J()
                .E(VelvitorApi.imageListener);
        // Results are delivered on the main thread, where AccountIconTarget updates the
        // preference.
        builder.D(new AccountIconTarget(this), null, builder, Executors.MAIN_THREAD_EXECUTOR);
    }
}
