/*
 * Mirrors the backlog spaces and projects returned by the server into two local tables. refresh
 * sends an ETag-aware request and does nothing when the server reports no change. Otherwise it
 * empties both tables and refills them inside one transaction, so a JSON or SQL failure rolls back
 * to the previous rows.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.api.VelvitorApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.VelvitorApp;

public final class BacklogStore {
    public static void refresh() throws JSONException {
        VelvitorApi.ApiResult withEtag = VelvitorApi.getWithEtag("/api/v1/backlog/projects");
        if (!withEtag.isNotModified()) {
            JSONArray spaces = withEtag.getBody().getJSONArray("spaces");
            SQLiteDatabase writableDatabase = VelvitorApp.instance.dbHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                writableDatabase.execSQL("delete from backlog_projects");
                writableDatabase.execSQL("delete from backlog_spaces");
                // An empty spaces array leaves both tables empty.
                if (spaces.length() > 0) {
                    insertBacklogRows(writableDatabase, spaces);
                }
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * Space ids are array positions, not server ids, and each project row points at its space by
     * that position. For example, the second space gets id 1 and its projects get space_id 1. A
     * space without spaceUrl is skipped along with its projects, which leaves a gap in the ids.
     */
    public static void insertBacklogRows(SQLiteDatabase database, JSONArray spaces) throws JSONException {
        SQLiteStatement compileStatement = database.compileStatement("insert into backlog_spaces(id, url) values(?, ?)");
        SQLiteStatement compileStatement2 = database.compileStatement("insert into backlog_projects(space_id, key) values(?, ?)");
        int length = spaces.length();
        for (int i = 0; i < length; i++) {
            JSONObject space = spaces.getJSONObject(i);
            if (space.has("spaceUrl")) {
                String spaceUrl = space.getString("spaceUrl");
                compileStatement.bindLong(1, (long) i);
                compileStatement.bindString(2, spaceUrl);
                compileStatement.executeInsert();
                JSONArray projects = space.getJSONArray("projects");
                int projectCount = projects.length();
                for (int j = 0; j < projectCount; j++) {
                    String projectKey = projects.getJSONObject(j).getString("projectKey");
                    compileStatement2.bindLong(1, (long) i);
                    compileStatement2.bindString(2, projectKey);
                    compileStatement2.executeInsert();
                }
            }
        }
    }
}
