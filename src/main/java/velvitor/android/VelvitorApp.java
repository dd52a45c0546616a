package velvitor.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.emoji2.text.EmojiCompat;
import androidx.work.Configuration;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import app.api.VelvitorDatabaseHelper;
import app.core.AnalyticsTracker;
import app.main.CacheMigrationTask;
import app.main.EmojiInitializer;
import app.main.Session;

/**
 * The application: holds the one local database helper, the session and the analytics tracker
 * that every screen shares.
 */
public class VelvitorApp extends Application implements Configuration.Provider {
    public static VelvitorApp instance;

    public VelvitorDatabaseHelper dbHelper;
    public Session session;
    public AnalyticsTracker analytics;
    public Environment environment;
    public final AccountSettings accountSettings = new AccountSettings();
    public final ApiConfig apiConfig = new ApiConfig();
    /** The earliest time the notification status may be fetched again. */
    public long nextStatusFetchTime;
    /** Set once EmojiCompat is ready to process text. */
    public volatile boolean emojiReady;
    public long cacheTimestamp;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set first, so anything below that reads VelvitorApp.instance sees this app.
        instance = this;
        AndroidThreeTen.init(this);
        dbHelper = new VelvitorDatabaseHelper(this);
        session = new Session(this);
        // The token comes from resources; false leaves tracking opted in by default.
        analytics = new AnalyticsTracker(MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token), false));
        // Cache layout migration and the notification channels (mention, dm, favorite) the pushes use.
        new CacheMigrationTask().run();
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without a package version, the user agent has an empty version part.
            version = "";
        }
        // The form is "Velvitor/<versionName> (Android <release>)".
        environment = new Environment("Velvitor/" + version + " (Android " + Build.VERSION.RELEASE + ")");
        // EmojiCompat needs a font provider; without one on the device, text stays as it is.
        EmojiCompat emojiCompat = EmojiCompat.init(this);
        if (emojiCompat != null) {
            emojiCompat.registerInitCallback(new EmojiInitializer());
        }
    }

    /** WorkManager starts on demand with this configuration (PostsCleanUpWorker). */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /** What the app tells servers about itself. */
    public static final class Environment {
        public final String userAgent;

        Environment(String userAgent) {
            this.userAgent = userAgent;
        }
    }

    /** Flags kept on this device for each account that signed in here. */
    public final class AccountSettings {
        /**
         * Every Flags writes to the one "account_settings" file, whichever account is current.
         */
        public Flags current() {
            return new Flags();
        }
    }

    public final class Flags {
        public void setFlag(String key, Boolean value) {
            // apply changes the in-memory value at once and writes to disk later. A null value
            // throws when unboxed.
            getSharedPreferences("account_settings", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
        }
    }

    /** Where the app's web pages live: the same host as the API. */
    public final class ApiConfig {
        public String getWebUrl() {
            // session must already be set, which happens in onCreate.
            return session.getApiBaseUrl();
        }
    }
}
