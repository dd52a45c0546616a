/*
 * Session state for the app: the access token and API base URL read from default shared
 * preferences, the token save after sign-in or refresh, and a set of CountDownLatch objects that
 * waiting threads can register. cancelPending clears the active flag and releases every registered
 * latch at once, so no waiter stays blocked. The base URL chosen here also decides the account
 * host in AppUtils.getAccountBaseUrl.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class Session {
    public final AtomicBoolean active = new AtomicBoolean();
    public final Context context;
    public final HashSet pendingLatches;
    public String tokenCache;

    public Session(Context context) {
        HashSet hashSet = new HashSet();
        this.pendingLatches = hashSet;
        this.context = context;
    }

    /**
     * Counting each latch down wakes any thread waiting on it. The set is then emptied, so a later
     * call does not release latches that belong to an earlier round.
     */
    public final void cancelPending() {
        this.active.set(false);
        HashSet hashSet = this.pendingLatches;
        Iterator it = hashSet.iterator();
        while (it.hasNext()) {
            ((CountDownLatch) it.next()).countDown();
        }
        hashSet.clear();
    }

    public final String getAccessToken() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString("access_token", "");
    }

    /**
     * With dev_mode off, the production URL is used. With dev_mode on, dev_other selects a custom
     * URL from dev_api_base_url, which falls back to production; otherwise the dev server is used.
     */
    public final String getApiBaseUrl() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        if (!defaultSharedPreferences.getBoolean("dev_mode", false)) {
            return "https://chat.example";
        }
        if (defaultSharedPreferences.getBoolean("dev_other", false)) {
            return defaultSharedPreferences.getString("dev_api_base_url", "https://chat.example");
        }
        return "https://dev.chat.example";
    }

    public final void saveTokens(JSONObject jSONObject, boolean isRefresh) {
        try {
            SharedPreferences.Editor editorEdit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            editorEdit.putString("access_token", jSONObject.getString("access_token"));
            // The expiry is moved 60 seconds early so the token is renewed before the server
            // rejects it. For expires_in 3600, expires is now plus 3540000 ms.
            editorEdit.putLong("expires", System.currentTimeMillis() + ((jSONObject.getInt("expires_in") - 60) * 1000L));
            editorEdit.putString("refresh_token", jSONObject.getString("refresh_token"));
            // client_id_ver is written only on a fresh sign-in. A refresh keeps whatever value was
            // stored.
            if (!isRefresh) {
                editorEdit.putInt("client_id_ver", 2);
            }
            editorEdit.commit();
        } catch (JSONException e) {
            // sneakyThrow rethrows the JSONException unchanged without a checked declaration; the
            // throw keyword ends this path because the method never returns.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
