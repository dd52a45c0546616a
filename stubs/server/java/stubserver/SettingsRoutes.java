package stubserver;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's routes for device and notification settings, mention settings.
 *
 * <p>The device settings are kept whole in data "deviceSettings" (the shape GET answers; MainRoutes
 * reads its "notification" for the status answer's notificationSettings). A new account gets the
 * defaults below, with the time zone of its seed account ("timezoneId", absent = none set). Each
 * PUT body is a partial of the same shape and is merged in. The mention setting is kept in data
 * "mention" as {"useFullName": bool}.
 */
public final class SettingsRoutes {
    SettingsRoutes(StubServer s) {
        s.route("GET", "/api/v1/devices/settings", true, r -> deviceSettings(s));
        s.route("PUT", "/api/v2/devices/settings", true, r -> {
            JSONObject body = r.json();
            if (!(body.opt("notification") instanceof JSONObject)) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "notification is required."));
            }
            JSONObject settings = deviceSettings(s);
            merge(settings.getJSONObject("notification"), body.getJSONObject("notification"));
            return settings;
        });
        s.route("POST", "/api/v1/mention/settings", true, r -> {
            String useFullName = r.form().get("useFullName");
            if (!"true".equals(useFullName) && !"false".equals(useFullName)) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "useFullName must be true or false."));
            }
            JSONObject mention = new JSONObject().put("useFullName", Boolean.parseBoolean(useFullName));
            s.data.put("mention", mention);
            return new JSONObject().put("mention", mention);
        });
    }

    /** A test's own call: the account's time zone as set on the web (null: none set), until the server is reset. */
    public static void setTimezone(StubServer s, String timezoneId) throws JSONException {
        deviceSettings(s).put("timezoneId", timezoneId == null ? JSONObject.NULL : timezoneId);
    }

    /** The stored settings, made on first use: notifications on for my topics, do not disturb off. */
    static JSONObject deviceSettings(StubServer s) throws JSONException {
        Object stored = s.data.get("deviceSettings");
        if (stored instanceof JSONObject) {
            return (JSONObject) stored;
        }
        JSONObject me = s.accountsById.get(s.me);
        JSONObject settings = new JSONObject()
            .put("timezoneId", me.has("timezoneId") ? me.get("timezoneId") : JSONObject.NULL)
            .put("notification", new JSONObject()
                .put("alwaysMobile", true)
                .put("mobile", new JSONObject().put("pinnedTopics", true).put("recentlyJoinedTopics", true)
                    .put("groupedTopics", true).put("otherTopics", false).put("directMessages", true))
                .put("message", new JSONObject().put("myTopicPost", true).put("myTopicReply", true)
                    .put("myTopicLike", true).put("allTopicPost", false).put("mention", true))
                .put("doNotDisturb", new JSONObject()
                    .put("scheduled", new JSONObject().put("enabled", false).put("start", "22:00").put("end", "08:00"))
                    .put("manual", new JSONObject().put("enabled", false))));
        s.data.put("deviceSettings", settings);
        return settings;
    }

    /** Puts every value of from into into, object members merged key by key. */
    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = from.get(key);
            if (value instanceof JSONObject && into.opt(key) instanceof JSONObject) {
                merge(into.getJSONObject(key), (JSONObject) value);
            } else {
                into.put(key, value);
            }
        }
    }
}
