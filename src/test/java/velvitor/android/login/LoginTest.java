/*
 * Robolectric tests of sign-in, sign-out, token refresh and unauthorized answers against a stub
 * server, which is started before each test and stopped after it; a sign-in is made only where a
 * test calls TestSupport.signIn. Tokens and their expiry are read back from the default shared
 * preferences, and the account from AccountStore, where -1 is the signed-out account id. The
 * server's accessTokens map and devices collection show what it issued and which devices it knows.
 */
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
import android.preference.PreferenceManager;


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
import velvitor.android.TestSupport;
import velvitor.android.VelvitorApp;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void pointAppAtStubServer() throws Exception {
        server = TestSupport.startServer();
        // The preferences the app stores access_token, refresh_token and expires in.
        prefs = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance);
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    @Test
    public void signInSendsTheBrowserToTheAccountsPageAndTheRedirectSignsMeIn() throws Exception {
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = c.get();
            activity.findViewById(R.id.signInButton).performClick();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The tap starts a VIEW intent whose address begins with the stub server's authorize
            // path.
            assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://127.0.0.1:18080/account-web/oauth2/authorize?"));

            // The Uri that TestSupport.browse returns for that address reaches the screen as a new
            // VIEW intent, as a browser redirect would.
            c.newIntent(new Intent(Intent.ACTION_VIEW, TestSupport.browse(browser.getData())));
            TestSupport.idleUntil(activity::isFinishing);

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            String token = prefs.getString("access_token", "");
            // The stored access token must be one the stub server issued.
            assertTrue(server.accessTokens.containsKey(token));
            assertEquals("Alice Example", AccountStore.getMyFullName());
            assertEquals(1, AccountStore.getMyAccountId());
            // Sign-in also registers the device's messaging token with the server.
            assertTrue(server.devices.contains(FirebaseMessaging.getInstance().getToken().getResult()));
        }
    }

    @Test
    public void aRefusedCodeShowsTheErrorAndStaysOnTheSignInScreen() throws Exception {
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = c.get();
            // The code in this redirect is one the stub server refuses.
            c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velvitor://android/?code=not-a-code")));
            TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);

            assertNotNull(ShadowToast.getLatestToast());
            assertFalse(activity.isFinishing());
            assertEquals("", prefs.getString("access_token", ""));
            // No token is stored, and the account id stays at -1.
            assertEquals(-1, AccountStore.getMyAccountId());
        }
    }

    @Test
    public void signOutDropsTheTokensAndTheServerForgetsTheDevice() throws Exception {
        TestSupport.signIn();
        // A device is registered first, so the sign-out has a device for the server to forget.
        VelvitorApi.registerDevice(FirebaseMessaging.getInstance().getToken().getResult());
        assertEquals(1, server.devices.size());

        Intent logout = new Intent(VelvitorApp.instance, LoginActivity.class).putExtra("logout", true);
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, logout).setup()) {
            // The screen opened with the logout extra is expected to forget the device on the
            // server and to remove the token; the test waits for both.
            TestSupport.idleUntil(() -> server.devices.isEmpty() && !prefs.contains("access_token"));
        }
        assertTrue(server.devices.isEmpty());
        assertFalse(prefs.contains("access_token"));
        assertFalse(prefs.contains("refresh_token"));
        assertEquals(-1, AccountStore.getMyAccountId());
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheCall() throws Exception {
        TestSupport.signIn();
        String oldToken = prefs.getString("access_token", "");
        // An expiry one millisecond in the past; commit writes at once, so the next call sees the
        // token as expired.
        prefs.edit().putLong("expires", System.currentTimeMillis() - 1).commit();

        // Runs on the test thread, so the refresh has finished by the time it returns.
        AccountStore.syncMyAccount();

        String newToken = prefs.getString("access_token", "");
        assertNotEquals(oldToken, newToken);
        assertTrue(server.accessTokens.containsKey(newToken));
        // The refresh also stores a new expiry that lies in the future.
        assertTrue(prefs.getLong("expires", 0) > System.currentTimeMillis());
    }

    @Test
    public void anUnauthorizedAnswerSendsTheUserToTheSignInScreen() throws Exception {
        TestSupport.signIn();
        // Without its tokens the server refuses the stored one, so syncMyAccount throws and the
        // exception is kept for handleError.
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
            // The error handler is expected to start the sign-in screen for a result from the
            // settings screen.
            Intent started = shadowOf(c.get()).getNextStartedActivityForResult().intent;
            assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
