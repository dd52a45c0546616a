package velvitor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.api.VelvitorApi;
import app.db.AccountStore;
import app.db.NotificationStatusRepository;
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

    /**
     * Lets the background loads a test started end while the server still answers, then stops it.
     * Their results stay on this test's main looper, which Robolectric clears: they reach neither
     * a closed screen nor the next test.
     */
    public static void stopServer() throws InterruptedException {
        awaitBackground();
        StubServer.stop();
    }

    /** Waits (at most 10 s) until the background pool has nothing running or queued, leaving the main looper as it is. */
    public static void awaitBackground() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until done holds (background work finishes on real threads), at most 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until it and the background tasks have been quiet for 100 ms (at most 10 s). */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        idleUntil(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
            && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) > 5);
    }

    /** The spaces as the app fetches them (NotificationStatusRepository), and the one the user picks in the drawer. */
    public static void pickSpace(String spaceKey) {
        new NotificationStatusRepository(VelvitorApp.instance.dbHelper).fetchNotificationStatus(true);
        AppUtils.putString("current_space_key", spaceKey);
    }

    /** The visible texts of every row a list shows, one line a row. */
    public static String shown(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), out);
            out.append('\n');
        }
        return out.toString();
    }

    /** Appends the texts a view shows, each followed by a space. */
    public static void texts(View view, StringBuilder out) {
        texts(view, out, ' ');
    }

    /** Appends the texts a view shows, each followed by the separator. */
    public static void texts(View view, StringBuilder out, char separator) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(separator);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out, separator);
            }
        }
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
