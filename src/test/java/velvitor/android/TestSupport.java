package velvitor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import app.api.VelvitorApi;
import app.db.AccountStore;
import app.main.AppUtils;
import stubserver.StubServer;

/** What the tests share: the stub server behind the app's API-URL setting, sign-in, waiting. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stub server (reset to its seed) and points the app's API-URL setting at it. */
    public static StubServer startServer() throws Exception {
        StubServer server = StubServer.start();
        PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance).edit()
            .putBoolean("dev_mode", true).putBoolean("dev_other", true)
            .putString("dev_api_base_url", server.apiBaseUrl()).commit();
        return server;
    }

    /** Runs the main looper until done holds (background work finishes on real threads), at most 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does what the browser does with the authorize page: follows it to the app's redirect. */
    public static Uri browse(Uri authorizeUrl) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(authorizeUrl.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return Uri.parse(c.getHeaderField("Location"));
    }

    /** Signs in through the stub's pages the way the sign-in screen does, without the screen. */
    public static void signIn() throws Exception {
        Uri redirect = browse(Uri.parse(VelvitorApp.instance.getString(R.string.login_url, AppUtils.getAccountBaseUrl())));
        VelvitorApi.requestAccessToken("redirect_uri=velvitor%3A%2F%2Fandroid%2F&grant_type=authorization_code&code="
            + redirect.getQueryParameter("code"), null);
        AccountStore.syncMyAccount();
    }
}
