package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

import velvitor.android.VelvitorApp;

/**
 * Stand-in for Firebase Cloud Messaging's client, whose server can't be reached here: the device
 * token is made on this machine and kept in the app's preferences until deleted.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return VelvitorApp.instance.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE);
    }

    public Task<String> getToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "stand-in-" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        // This task is already complete, unlike Firebase's, whose token task completes later.
        return Tasks.forResult(token);
    }

    public Task<Void> deleteToken() {
        prefs().edit().remove("token").commit();
        return Tasks.forResult(null);
    }
}
