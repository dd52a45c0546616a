package app.core;

import android.os.Bundle;
import android.util.Log;

import b2.x_2;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.chat.model.MyPlan;
import app.chat.model.RoleNames;
import app.db.MyPlanDao;

/**
 * Each method casts value to the type it expects. Calling a method on an instance built by a
 * different constructor throws ClassCastException.
 */
public final class AnalyticsTracker implements s6.a_2 {

    // Holds a different kind of state depending on the constructor used
    public Object  value;

    public AnalyticsTracker(TimeUnit tu) {
        n8.g_2.e(tu, "timeUnit");
        value = new h9.i_2(g9.d_2.h, tu);
    }

    public final w7.f_2 getMixpanel() {
        w7.f_2 mp = (w7.f_2) value;
        if (mp != null) {
            return mp;
        }
        n8.g_2.i("mixpanel");
        // If n8.g_2.i returns, throw null raises a NullPointerException.
        throw null;
    }

    public final JSONObject readCachedSettings() {
        // Level 3 is Log.DEBUG and level 2 is Log.VERBOSE.
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", (Throwable)null);
        }

        JSONObject settings = null;
        FileInputStream stream = null;

        try {
            File file = (File)value;
            if (!file.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", (Throwable)null);
                }

                // A missing file returns null quietly. A read or parse failure is logged and also
                // returns null.
                return null;
            }

            stream = new FileInputStream(file);
            settings = new JSONObject(u6.f_2.l(stream));
        } catch (Exception e) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", (Throwable)e);
        } finally {
            // Runs on every path, including the early return where stream is still null.
            u6.f_2.a(stream, "Error while closing settings cache file.");
        }

        return settings;
    }



    public final void trackSpace(RoleNames space) {
        n8.g_2.e(space, "space");
        w7.f_2 mixpanel = getMixpanel();
        String spaceKey = space.key;
        n8.g_2.d(spaceKey, "space.key");
        // Nothing is registered for a space without a stored plan.
        MyPlan plan = MyPlanDao.findPlan(spaceKey);
        if (plan == null) {
            return;
        }

        String planKey = plan.planKey;
        // Any plan key other than "velvitor.free" counts as paid.
        boolean paidPlan = n8.g_2.a(planKey, "velvitor.free") ^ true;
        e8.b_2 properties = new e8.b_2<>();
        String role = space.role;
        String member = "Member";
        String roleName = member;
        if (role != null) {
            // The hash picks a case and equals() guards against collisions. Null or any other role
            // stays "Member".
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
        // Only a non-free plan that is not on trial reports "true". A free plan gets "false" and
        // no "Trial" key.
        properties.put("Paid", String.valueOf(paidPlan && !trial));
        properties.put("Space Key", space.key);
        if (paidPlan) {
            properties.put("Trial", Boolean.valueOf(trial));
        }

        properties.c();
        properties.s = true;
        // Registration is skipped whenever mixpanel.e() returns true.
        if (!mixpanel.e()) {
            try {
                mixpanel.i(new JSONObject(properties));
            } catch (NullPointerException e) {
                x_2.k0("MixpanelAPI.API", "Can't have null keys in the properties of registerSuperPropertiesMap");
            }
        }

    }

    @Override
    public final void h(Bundle bundle) {
        ((m6.a_2) value).b();
    }

    public AnalyticsTracker(p.c_2 source) {
        value = source;
    }

    public AnalyticsTracker(h9.i_2 pool) {
        value = pool;
    }

    public AnalyticsTracker(z6.d_2 files) {
        value = new File(files.b, "com.crashlytics.settings.json");
    }

    /**
     * Kind 6 creates a pool in minutes, 7 a LinkedHashSet, 8 leaves value null, and any other kind
     * an ArrayDeque.
     */
    public AnalyticsTracker(int kind) {
        switch (kind) {
            case 6:
                value = new h9.i_2(g9.d_2.h, TimeUnit.MINUTES);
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
