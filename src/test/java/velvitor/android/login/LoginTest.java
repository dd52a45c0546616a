package velvitor.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.api.VelvitorApi;
import app.db.AccountStore;
import app.main.AppUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import stubserver.StubServer;
import velvitor.android.R;
import velvitor.android.VelvitorApp;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void pointAppAtStubServer() throws Exception {
        server = StubServer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance);
        prefs.edit().putBoolean("dev_mode", true).putBoolean("dev_other", true)
            .putString("dev_api_base_url", server.apiBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does what the browser does with the authorize page: follows it to the app's redirect. */
    static Uri browse(Uri authorizeUrl) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(authorizeUrl.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return Uri.parse(c.getHeaderField("Location"));
    }

    /** Signs in through the stub's pages the way the app does, without a screen. */
    static void signIn() throws Exception {
        Uri redirect = browse(Uri.parse(VelvitorApp.instance.getString(R.string.login_url, AppUtils.getAccountBaseUrl())));
        VelvitorApi.requestAccessToken("redirect_uri=velvitor%3A%2F%2Fandroid%2F&grant_type=authorization_code&code="
            + redirect.getQueryParameter("code"), null);
        AccountStore.syncMyAccount();
    }

    @Test
    public void signInSendsTheBrowserToTheAccountsPageAndTheRedirectSignsMeIn() throws Exception {
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = c.get();
            activity.findViewById(R.id.signInButton).performClick();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://127.0.0.1:18080/account-web/oauth2/authorize?"));

            c.newIntent(new Intent(Intent.ACTION_VIEW, browse(browser.getData())));
            idleUntil(activity::isFinishing);

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            String token = prefs.getString("access_token", "");
            assertTrue(server.accessTokens.containsKey(token));
            assertEquals("Alice Example", AccountStore.getMyFullName());
            assertEquals(1, AccountStore.getMyAccountId());
            assertTrue(server.devices.contains(FirebaseMessaging.getInstance().getToken().getResult()));
        }
    }

    @Test
    public void aRefusedCodeShowsTheErrorAndStaysOnTheSignInScreen() throws Exception {
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = c.get();
            c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velvitor://android/?code=not-a-code")));
            idleUntil(() -> ShadowToast.getLatestToast() != null);

            assertNotNull(ShadowToast.getLatestToast());
            assertFalse(activity.isFinishing());
            assertEquals("", prefs.getString("access_token", ""));
            assertEquals(-1, AccountStore.getMyAccountId());
        }
    }

    @Test
    public void signOutDropsTheTokensAndTheServerForgetsTheDevice() throws Exception {
        signIn();
        VelvitorApi.registerDevice(FirebaseMessaging.getInstance().getToken().getResult());
        assertEquals(1, server.devices.size());

        Intent logout = new Intent(VelvitorApp.instance, LoginActivity.class).putExtra("logout", true);
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, logout).setup()) {
            idleUntil(() -> server.devices.isEmpty() && !prefs.contains("access_token"));
        }
        assertTrue(server.devices.isEmpty());
        assertFalse(prefs.contains("access_token"));
        assertFalse(prefs.contains("refresh_token"));
        assertEquals(-1, AccountStore.getMyAccountId());
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheCall() throws Exception {
        signIn();
        String oldToken = prefs.getString("access_token", "");
        prefs.edit().putLong("expires", System.currentTimeMillis() - 1).commit();

        AccountStore.syncMyAccount();

        String newToken = prefs.getString("access_token", "");
        assertNotEquals(oldToken, newToken);
        assertTrue(server.accessTokens.containsKey(newToken));
        assertTrue(prefs.getLong("expires", 0) > System.currentTimeMillis());
    }

    @Test
    public void anUnauthorizedAnswerSendsTheUserToTheSignInScreen() throws Exception {
        signIn();
        server.accessTokens.clear();
        Exception failure = null;
        try {
            AccountStore.syncMyAccount();
        } catch (Exception e) {
            failure = e;
        }
        assertNotNull(failure);
        try (ActivityController<LoginSettingsActivity> c = Robolectric.buildActivity(LoginSettingsActivity.class).setup()) {
            AppUtils.handleError(failure, c.get(), false);
            Intent started = shadowOf(c.get()).getNextStartedActivityForResult().intent;
            assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
