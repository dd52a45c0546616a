package velvitor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import android.preference.PreferenceManager;

import app.api.VelvitorDatabaseHelper;
import app.main.CacheMigrationTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VelvitorAppTest {

    private static int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    @Test
    public void appOpensDatabaseWithTheTablesTheCodeQueries() {
        VelvitorApp app = (VelvitorApp) RuntimeEnvironment.getApplication();
        assertSame(app, VelvitorApp.instance);
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();
        db.execSQL("insert into accounts(_id, name, full_name, image_url) values (1, 'me', 'Me', '')");
        db.execSQL("insert into spaces(key, name, image_url) values ('s1', 'Space', '')");
        db.execSQL("insert into topics(_id, name, last_updated_at, space_key) values (10, 'Topic', 0, 's1')");
        db.execSQL("insert into posts(_id, topic_id, account_id, message, created_at, updated_at) values (100, 10, 1, 'hi', 0, 0)");
        db.execSQL("insert into post_links(post_id, no, url) values (100, 0, 'https://x.example/')");
        db.execSQL("insert or replace into links(url, content_type, title, description, image_url, twitter_html, embed) values ('https://x.example/', 'text/html', 't', 'd', null, null, null)");
        db.execSQL("insert into account_user_status(_id, account_id, space_key, emoji, message, clear_at, is_notification_disabled) values (5, 1, 's1', ':smile:', 'lunch', null, 0)");
        db.execSQL("insert into space_user_status(_id, space_key, emoji, message, clear_at, is_notification_disabled, created_at, updated_at) values (6, 's1', ':smile:', 'lunch', null, 1, 0, 0)");
        db.execSQL("insert or ignore into post_content_notification_nulab_id(post_id, nulab_id, no) values (100, 'n1', 0)");

        assertEquals(1, count(db, "select l.url, l.image_url, l.twitter_html, l.embed from post_links pl inner join links l on l.url = pl.url where pl.post_id = ?", "100"));
        assertEquals(1, count(db, "select a._id, us.emoji, us.message, us.clear_at, us.is_notification_disabled from accounts a left join account_user_status us on a._id = us.account_id and us.space_key = ?", "s1"));
        assertEquals(1, count(db, "select _id, space_key, emoji, message, clear_at, is_notification_disabled, created_at, updated_at from space_user_status where space_key = ?", "s1"));
        assertEquals(1, count(db, "select nulab_id from post_content_notification_nulab_id where post_id = ? order by nulab_id = ? desc, no asc", "100", "n1"));

        // Deleting the post cascades to its link rows and notification ids.
        db.execSQL("delete from posts where _id = 100");
        assertEquals(0, count(db, "select * from post_content_notification_nulab_id"));
    }

    @Test
    public void anOldCacheIsMigratedOnceAndRecordsItsNewVersion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance);
        prefs.edit().putInt("cache_ver", 6).putString("unread_count", "3").commit();
        new CacheMigrationTask().run();
        assertEquals(7, prefs.getInt("cache_ver", 0));
        assertFalse(prefs.contains("unread_count"));
    }

    @Test
    public void upgradeDropsAndRecreatesEveryCacheTable() {
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        db.execSQL("insert into accounts(_id, name, full_name, image_url) values (1, 'me', 'Me', '')");
        db.execSQL("insert into spaces(key, name, image_url) values ('s1', 'Space', '')");
        db.execSQL("insert into links(url) values ('https://x.example/')");
        db.execSQL("insert into space_user_status(space_key, emoji) values ('s1', ':smile:')");
        db.execSQL("insert into search_keywords(keyword) values ('kept')");

        VelvitorDatabaseHelper.recreateTables(db, 76, false);

        assertEquals(0, count(db, "select * from accounts"));
        assertEquals(0, count(db, "select * from links"));
        assertEquals(0, count(db, "select * from space_user_status"));
        assertEquals(1, count(db, "select * from search_keywords"));
    }
}
