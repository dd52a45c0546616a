package velvitor.android;

import android.app.Application;

import app.api.VelvitorDatabaseHelper;
import app.main.Session;

/**
 * The application: holds the one local database helper and the session every screen shares.
 */
public class VelvitorApp extends Application {
    public static VelvitorApp instance;

    public VelvitorDatabaseHelper dbHelper;
    public Session session;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dbHelper = new VelvitorDatabaseHelper(this);
        session = new Session(this);
    }
}
