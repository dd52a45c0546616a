/*
 * Holds a single Object in value, and each constructor fills it with something different: an
 * OkHttp RealConnectionPool, the settings File, a LinkedHashSet, an ArrayDeque, null, or any
 * object passed in. Each method casts value to the type it needs: a MixpanelAPI for getMixpanel,
 * setCurrentSpace and track, a File for readCachedSettings, and a Runnable for h. A caller must
 * therefore pair a method with a constructor that stored the matching type, or the cast throws
 * ClassCastException. setCurrentSpace looks up the space's plan and registers role and plan
 * super-properties, and track sends an event with its serialized fields.
 */
package app.core;

import android.os.Bundle;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.MPLog;

import kotlin.collections.builders.MapBuilder;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.connection.RealConnectionPool;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import kotlinx.serialization.json.Json;
import velvitor.android.analytics.AppEvent;

import app.chat.model.MyPlan;
import app.chat.model.MySpace;
import app.db.MyPlanDao;

public final class AnalyticsTracker {

    // Holds a different kind of state depending on the constructor used
    public Object  value;

    /**
     * The arguments 5 and 5L are the idle-connection limit and the keep-alive duration, measured
     * in tu.
     */
    public AnalyticsTracker(TimeUnit tu) {
        Intrinsics.checkNotNullParameter(tu, "timeUnit");
        value = new RealConnectionPool(TaskRunner.INSTANCE, 5, 5L, tu);
    }

    /**
     * value must hold a MixpanelAPI; a null value throws an UninitializedPropertyAccessException
     * naming "mixpanel".
     */
    public final MixpanelAPI getMixpanel() {
        MixpanelAPI mp = (MixpanelAPI) value;
        if (mp != null) {
            return mp;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mixpanel");
        // If throwUninitializedPropertyAccessException returns, throw null raises a NullPointerException.
        throw null;
    }

    /**
     * Returns the parsed settings file, or null when the file is missing, empty or not valid JSON;
     * read and parse failures are logged, not thrown.
     */
    public final JSONObject readCachedSettings() {
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null);
        }

        JSONObject settings = null;
        FileInputStream stream = null;

        try {
            File file = (File)value;
            if (!file.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null);
                }

                return null;
            }

            stream = new FileInputStream(file);
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // file as one string; an empty file makes next() throw, and the catch turns that into
            // null.
            settings = new JSONObject(new Scanner(stream).useDelimiter("\\A").next());
        } catch (Exception e) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e);
        } finally {
            // Closing happens in finally so the stream is released on every path, including the
            // early return for a missing file.
            try { if (stream != null) stream.close(); } catch (Exception e) { Log.e("FirebaseCrashlytics", "Error while closing settings cache file.", e); }
        }

        return settings;
    }



    public final void setCurrentSpace(MySpace space) {
        Intrinsics.checkNotNullParameter(space, "space");
        MixpanelAPI mixpanel = getMixpanel();
        String spaceKey = space.key;
        Intrinsics.checkNotNullExpressionValue(spaceKey, "space.key");
        MyPlan plan = MyPlanDao.findPlan(spaceKey);
        // A space with no stored plan registers nothing.
        if (plan == null) {
            return;
        }

        String planKey = plan.planKey;
        // Any plan key other than "velvitor.free" counts as paid.
        boolean paidPlan = Intrinsics.areEqual(planKey, "velvitor.free") ^ true;
        MapBuilder<String, Object> properties = new MapBuilder<>();
        String role = space.myRole;
        String member = "Member";
        String roleName = member;
        // Any role other than "ADMIN" or "GUEST", including null, is reported as "Member".
        if (role != null) {
            switch(role.hashCode()) {
                case 62130991:
                    if (role.equals("ADMIN")) {
                        roleName = "Administrator";
                    }
                    break;
                case 68171192:
                    if (role.equals("GUEST")) {
                        roleName = "Guest";
                    }
                    break;
                default:
                    roleName = member;
            }
        }

        properties.put("Role", roleName);
        properties.put("Plan Type", planKey);
        boolean trial = plan.trial;
        // Paid is the string "true" only for a non-free plan that is not a trial, and Trial is
        // added only for non-free plans; "velvitor.free" gives Paid "false" and no Trial key.
        properties.put("Paid", String.valueOf(paidPlan && !trial));
        properties.put("Space Key", space.key);
        if (paidPlan) {
            properties.put("Trial", Boolean.valueOf(trial));
        }

        properties.build();
        // Registration is skipped whenever mixpanel.hasOptedOutTracking() returns true.
        if (!mixpanel.hasOptedOutTracking()) {
            try {
                mixpanel.registerSuperProperties(new JSONObject(properties));
            } catch (NullPointerException e) {
                MPLog.w("MixpanelAPI.API", "Can't have null keys in the properties of registerSuperPropertiesMap");
            }
        }

    }

    /**
     * Sends the event to Mixpanel: the event's class name in words ("UserStatusSaved" is "User
     * Status Saved") with its serialized fields as properties. Mixpanel drops it while tracking
     * is opted out.
     */
    public final void track(AppEvent event) {
        JSONObject properties;
        try {
            // A JSON parse failure of the serialized event surfaces as IllegalStateException.
            properties = new JSONObject(Json.Default.encodeToString(AppEvent.Companion.serializer(), event));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The sealed-class discriminator names the Kotlin class, not a property of the event.
        properties.remove("type");
        // A space goes only between a lowercase letter and the uppercase letter after it, so
        // "HTTPErrorShown" becomes "HTTPError Shown".
        String name = event.getClass().getSimpleName().replaceAll("(?<=[a-z])(?=[A-Z])", " ");
        getMixpanel().track(name, properties);
    }

    /**
     * Ignores bundle and runs value, which must hold a Runnable.
     */
    public final void h(Bundle bundle) {
        ((Runnable) value).run();
    }

    public AnalyticsTracker(Object source) {
        value = source;
    }

    public AnalyticsTracker(RealConnectionPool pool) {
        value = pool;
    }

    public AnalyticsTracker(File filesDir) {
        // The settings file read by readCachedSettings lives directly under filesDir.
        value = new File(filesDir, "com.crashlytics.settings.json");
    }

    /**
     * kind 6 builds a pool with a five-minute keep-alive, 7 a LinkedHashSet, and 8 leaves value
     * null; any other kind gives an empty ArrayDeque.
     */
    public AnalyticsTracker(int kind) {
        switch (kind) {
            case 6:
                value = new RealConnectionPool(TaskRunner.INSTANCE, 5, 5L, TimeUnit.MINUTES);
                break;
            case 7:
                value = new LinkedHashSet<>();
                break;
            case 8:
                break;
            default:
                value = new ArrayDeque<>();
        }
    }
}
