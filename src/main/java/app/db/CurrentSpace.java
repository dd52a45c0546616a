/*
 * Returns the space the user has selected, or null. The key comes from the default shared
 * preferences under "current_space_key", and the matching row of the spaces table fills a MySpace.
 * VelvitorApp.instance and its dbHelper must already be set up.
 */
package app.db;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import app.chat.model.MySpace;
import velvitor.android.VelvitorApp;

public final class CurrentSpace {
    public static MySpace getCurrentSpace() {
        MySpace space;
        VelvitorApp app = VelvitorApp.instance;
        String currentSpaceKey = getCurrentSpaceKey();
        // When no key is stored, no space is selected and the database is never opened.
        if (currentSpaceKey == null)
            return null;
        SQLiteDatabase db = app.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select name, image_url, my_role from spaces where key = ?", new String[]{ currentSpaceKey });
        if (cursor.moveToFirst()) {
            space = new MySpace();
            space.key = currentSpaceKey;
            space.name = cursor.getString(0);
            space.imageUrl = cursor.getString(1);
            space.myRole = cursor.getString(2);
        } else {
            // A stored key with no matching row also yields null.
            space = null;
        }
        cursor.close();
        return space;
    }

    public static String getCurrentSpaceKey() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance);
        return pref.getString("current_space_key", null);
    }
}
