/*
 * Builds and maintains the app's local SQLite database through the platform's SQLiteOpenHelper. A
 * fresh file gets the full schema from createTables. A version upgrade runs recreateTables, which
 * drops tables and creates them again, so cached rows do not survive an upgrade. Only the three
 * tables created with IF NOT EXISTS can outlast it: recreateTables never drops the third, and
 * drops recently_used_emojis and search_keywords only when clearLocalSettings is true. onOpen
 * turns on foreign key enforcement for writable connections, which is what makes the ON DELETE
 * CASCADE and SET NULL clauses below take effect.
 */
package app.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class VelvitorDatabaseHelper extends SQLiteOpenHelper {
    public VelvitorDatabaseHelper(final Context context) {
        // SQLiteOpenHelper compares version 76 with the version stored in the file. A missing file
        // leads to onCreate and a lower stored version leads to onUpgrade. onDowngrade is not
        // overridden, so a file with a higher stored version gets the platform default, which
        // throws. The null argument selects the default cursor factory.
        super(context, "velvitor.db", null, 76);
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        // This runs on an empty file, so none of the plain CREATE TABLE statements in createTables
        // can meet an existing table.
        createTables(db);
    }

    @Override
    public final void onOpen(final SQLiteDatabase db) {
        if (!db.isReadOnly())
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int version, final int newVersion) {
        // The old version decides which drops run. Passing false keeps the emoji and keyword
        // history through the upgrade. newVersion is not used because createTables builds one
        // fixed schema.
        recreateTables(db, version, false);
    }

    // Drops the tables that exist in the given old schema version, then creates the current schema.
    public static void recreateTables(final SQLiteDatabase database, final int version, final boolean clearLocalSettings) {
        // Each gate runs its drop only when the old version is at or above its number, and ranges
        // such as 17 to 32 limit a drop to a band of versions; IF EXISTS keeps a drop harmless
        // when the table is absent. Example: from version 30, the gates numbered 30 and below run,
        // dropping topic_members, space_accounts, space_groups, links and, later, spaces. The
        // 17-to-32 team_invitations drop also runs, while the 20-to-29 topic_accounts_invites
        // drop, topic_groups at 56 and every gate above 30 are skipped.
        if (version >= 76)
            database.execSQL("DROP TABLE IF EXISTS my_plan");

        if (version >= 75)
            database.execSQL("DROP TABLE IF EXISTS my_plan");

        if (version >= 74)
            database.execSQL("DROP TABLE IF EXISTS my_plan");

        // These runs take their statement from the DROP_SQL constant of each schema class;
        // createTables later runs the CREATE_SQL constant of the same classes.
        if (version >= 73)
            database.execSQL(schema.TableAddedIn73.DROP_SQL);

        if (version >= 72)
            database.execSQL(schema.TableAddedIn72.DROP_SQL);

        if (version >= 71) {
            database.execSQL(schema.TableAddedIn71.DROP_SQL);
            database.execSQL(schema.SecondTableAddedIn71.DROP_SQL);
        }

        if (version >= 69)
            database.execSQL("DROP TABLE IF EXISTS post_mention_names");

        if (version >= 68)
            database.execSQL("DROP TABLE IF EXISTS post_contents_collapsed_topic_accounts");

        if (version >= 63) {
            database.execSQL("DROP TABLE IF EXISTS post_messages");
            database.execSQL("DROP TABLE IF EXISTS post_contents_fields");
        }

        if (version >= 52) {
            database.execSQL("DROP TABLE IF EXISTS sending_posts");
            database.execSQL("DROP TABLE IF EXISTS sending_attachments");
        }

        if (version >= 47)
            database.execSQL("DROP TABLE IF EXISTS mentions");

        if (version >= 41)
            database.execSQL("DROP TABLE IF EXISTS likes_activity");

        if (version >= 17 && version < 33)
            database.execSQL("DROP TABLE IF EXISTS team_invitations");

        if (version >= 30) {
            database.execSQL("DROP TABLE IF EXISTS topic_members");
            database.execSQL("DROP TABLE IF EXISTS space_accounts");
            database.execSQL("DROP TABLE IF EXISTS space_groups");
        }

        if (version >= 28)
            database.execSQL("DROP TABLE IF EXISTS links");

        if (version >= 25) {
            database.execSQL("DROP TABLE IF EXISTS post_attachment_thumbnails");
            database.execSQL("DROP TABLE IF EXISTS topic_auto_saved_attachments");
            database.execSQL("DROP TABLE IF EXISTS post_auto_saved_attachments");
        }

        if (version >= 22) {
            database.execSQL("DROP TABLE IF EXISTS talk_posts");
            database.execSQL("DROP TABLE IF EXISTS talks");
        }

        if (version >= 21)
            database.execSQL("DROP TABLE IF EXISTS team_accounts");

        if (version >= 20 && version < 30)
            database.execSQL("DROP TABLE IF EXISTS topic_accounts_invites");

        // The 17-to-47 band means notifications and topic_invitations are dropped only for old
        // versions in that range; version 48 or later skips both.
        if (version >= 17 && version < 48) {
            database.execSQL("DROP TABLE IF EXISTS notifications");
            database.execSQL("DROP TABLE IF EXISTS topic_invitations");
        }

        if (version >= 14)
            database.execSQL("DROP TABLE IF EXISTS post_links");

        if (version >= 12) {
            database.execSQL("DROP TABLE IF EXISTS backlog_projects");
            database.execSQL("DROP TABLE IF EXISTS backlog_spaces");
        }

        if (version >= 10)
            database.execSQL("DROP TABLE IF EXISTS etags");

        if (version >= 8) {
            database.execSQL("DROP TABLE IF EXISTS post_list");
            database.execSQL("DROP TABLE IF EXISTS post_likes");
        }

        if (version >= 7)
            database.execSQL("DROP TABLE IF EXISTS search_result");

        if (version >= 4)
            database.execSQL("DROP TABLE IF EXISTS topic_accounts");

        if (version >= 3)
            database.execSQL("DROP TABLE IF EXISTS post_mentions");

        if (version >= 2) {
            database.execSQL("DROP TABLE IF EXISTS post_attachments");
            database.execSQL("DROP TABLE IF EXISTS post_replies");
        }

        // posts and topics are dropped for every old version, and only after the tables above that
        // reference them, so no table they point at disappears first.
        database.execSQL("DROP TABLE IF EXISTS posts");
        database.execSQL("DROP TABLE IF EXISTS topics");

        // Skipped only for old versions 9 through 17: from version 12 teams is left in place,
        // while from 8 or 20 it is dropped.
        if (version < 9 || version >= 18)
            database.execSQL("DROP TABLE IF EXISTS teams");

        // topics rows reference topic_groups, so the groups table is dropped only once topics is
        // gone; spaces follows for the same reason.
        if (version >= 56)
            database.execSQL("DROP TABLE IF EXISTS topic_groups");

        if (version >= 30)
            database.execSQL("DROP TABLE IF EXISTS spaces");

        // accounts goes last because posts and post_likes reference it with no ON DELETE clause;
        // with foreign keys on, dropping it while those rows remained would fail.
        database.execSQL("DROP TABLE IF EXISTS accounts");

        // onUpgrade passes false; only a caller passing true also wipes the emoji and keyword
        // history.
        if (clearLocalSettings) {
            // Recently used emojis
            database.execSQL("DROP TABLE IF EXISTS recently_used_emojis");

            // Search keywords
            database.execSQL("DROP TABLE IF EXISTS search_keywords");
        }

        // Rebuilds the schema just dropped. Most statements in createTables lack IF NOT EXISTS, so
        // any table from that list still standing makes it throw an SQLException at that
        // statement.
        createTables(database);
    }

    /**
     * The caller must make sure no table from the plain CREATE TABLE statements exists; otherwise
     * the first clash throws and the statements after it do not run.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static void createTables(final SQLiteDatabase database) {
        // Emojis
        database.execSQL("CREATE TABLE IF NOT EXISTS recently_used_emojis (emoji TEXT PRIMARY KEY, used INTEGER DEFAULT CURRENT_TIMESTAMP)");
        // Each keyword is the primary key, so the table holds one row per keyword, and a second
        // insert of the same keyword conflicts unless the insert names a conflict policy.
        database.execSQL("CREATE TABLE IF NOT EXISTS search_keywords (keyword TEXT PRIMARY KEY, used INTEGER DEFAULT CURRENT_TIMESTAMP)");
        database.execSQL("CREATE TABLE IF NOT EXISTS topic_backlog_projects (topic_id INTEGER PRIMARY KEY, space_url TEXT NOT NULL, project_id INTEGER NOT NULL)");

        // accounts is referenced by topics, posts, post_likes, topic_accounts, space_accounts and
        // topic_members. Not all of these cascade, so while foreign keys are on, an account still
        // used by a post or like cannot be deleted.
        database.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, "
            + "name TEXT NOT NULL, full_name TEXT NOT NULL, image_url TEXT NOT NULL, "
            + "online INTEGER DEFAULT 0, is_bot INTEGER DEFAULT 0, nulab_id TEXT, email TEXT)");

        // Space
        database.execSQL("CREATE TABLE spaces (key TEXT PRIMARY KEY, name TEXT not null, image_url TEXT not null, plan_name TEXT, my_role TEXT, exceeds_user_limit INTEGER, enabled INTEGER, order_no INTEGER, "
            + "unread_my_topic_count INTEGER, unread_other_count INTEGER, unread_dm_count INTEGER, unread_notification_count INTEGER, "
            + "has_unread_like INTEGER, read_like_id INTEGER, list_mode TEXT)");

        // Topics list
        database.execSQL("CREATE TABLE topic_groups (_id INTEGER PRIMARY KEY, space_key TEXT NOT NULL REFERENCES spaces(key) ON DELETE CASCADE, "
            + "name TEXT NOT NULL, sort_type TEXT NOT NULL, is_muted INTEGER NOT NULL, "
            + "order_no INTEGER NOT NULL, is_opened INTEGER NOT NULL DEFAULT 1)");
        // space_key and topic_group_id both cascade, so deleting a space or the topic's group
        // removes the topic and, through posts.topic_id, its posts. ex_topic_group_id is only set
        // to NULL when its group is deleted, and dm_account_id cascades from accounts.
        database.execSQL("CREATE TABLE topics (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, description TEXT, last_updated_at INTEGER NOT NULL, "
            + "archived INTEGER NOT NULL DEFAULT 0, unread_count INTEGER NOT NULL DEFAULT 0, read_post_id INTEGER NOT NULL DEFAULT 0, "
            + "members_expires_at INTEGER, list_oldest_post_id INTEGER, list_has_older INTEGER NOT NULL DEFAULT 1, "
            + "auto_saved_message TEXT, "
            + "space_key TEXT REFERENCES spaces(key) ON DELETE CASCADE, "
            + "dm_account_id INTEGER REFERENCES accounts(_id) ON DELETE CASCADE,"
            + "is_onboarding INTEGER, enabled INTEGER NOT NULL DEFAULT 1, "
            + "my_topic_kind TEXT, topic_group_id INTEGER REFERENCES topic_groups(_id) ON DELETE CASCADE, ex_topic_group_id INTEGER REFERENCES topic_groups(_id) ON DELETE SET NULL, order_no INTEGER)");
        // Most post child tables below cascade from posts(_id), so one post delete clears its
        // replies, attachments, links, likes and mention rows.
        database.execSQL("CREATE TABLE posts (_id INTEGER PRIMARY KEY, topic_id INTEGER NOT NULL REFERENCES topics(_id) ON DELETE CASCADE, "
            + "account_id INTEGER NOT NULL REFERENCES accounts(_id), message TEXT NOT NULL, "
            + "contents_title TEXT, contents_text TEXT, "
            + "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, "
            + "auto_saved_reply_message TEXT, notification TEXT)");
        // Only descendant is a foreign key; deleting the ancestor post leaves rows whose ancestor
        // id no longer exists.
        database.execSQL("CREATE TABLE post_replies (descendant INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE, "
            + "ancestor INTEGER NOT NULL, PRIMARY KEY(descendant, ancestor))");
        // The key is (post_id, no), so no only needs to be unique within one post.
        database.execSQL("CREATE TABLE post_attachments (post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE, no INTEGER NOT NULL, "
            + "file_name TEXT NOT NULL, url TEXT NOT NULL, content_type TEXT, size INTEGER NOT NULL, is_image INTEGER, "
            + "PRIMARY KEY(post_id, no))");
        database.execSQL("CREATE TABLE post_mentions (_id INTEGER PRIMARY KEY, post_id INTEGER REFERENCES posts(_id) ON DELETE CASCADE, unread INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE mentions (space_key TEXT NOT NULL REFERENCES spaces(key) ON DELETE CASCADE, mention_id INTEGER, post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE, unread INTEGER NOT NULL, "
            + "PRIMARY KEY(space_key, mention_id))");
        database.execSQL("CREATE TABLE topic_accounts (topic_id INTEGER NOT NULL REFERENCES topics(_id) ON DELETE CASCADE, "
            + "account_id INTEGER NOT NULL REFERENCES accounts(_id) ON DELETE CASCADE, PRIMARY KEY(topic_id, account_id))");
        // search_result has no primary key, so the same post_id can appear more than once.
        database.execSQL("CREATE TABLE search_result (post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE)");
        database.execSQL("CREATE TABLE post_likes (_id INTEGER PRIMARY KEY, post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE, "
            + "account_id INTEGERR NOT NULL REFERENCES accounts(_id), comment TEXT)");

        // url is the primary key, so storing a second etag for the same URL must replace the first
        // row.
        database.execSQL("CREATE TABLE etags (url TEXT PRIMARY KEY, etag TEXT NOT NULL)");

        // Backlog items
        database.execSQL("CREATE TABLE backlog_spaces (id INTEGER PRIMARY KEY, url TEXT NULL)");
        // Projects are keyed per space id and are removed when their backlog_spaces row is
        // deleted.
        database.execSQL("CREATE TABLE backlog_projects (space_id INTEGER NOT NULL REFERENCES backlog_spaces(id) ON DELETE CASCADE, key TEXT NOT NULL, "
            + "PRIMARY KEY(space_id, key))");

        database.execSQL("CREATE TABLE post_links (post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE, "
            + "no INTEGER NOT NULL, url TEXT NOT NULL, PRIMARY KEY(post_id, no))");
        database.execSQL("CREATE TABLE talks (_id INTEGER PRIMARY KEY, topic_id INTEGER NOT NULL REFERENCES topics(_id) ON DELETE CASCADE, "
            + "name TEXT NOT NULL, updated_at INTEGER NOT NULL, list_oldest_post_id INTEGER, list_has_older INTEGER NOT NULL DEFAULT 1, backlog_space_url TEXT, backlog_issue_key TEXT)");
        // A link row goes when either its talk or its post is deleted, and talks themselves
        // cascade from topics.
        database.execSQL("CREATE TABLE talk_posts (talk_id INTEGER NOT NULL REFERENCES talks(_id) ON DELETE CASCADE, "
            + "post_id INTEGER REFERENCES posts(_id) ON DELETE CASCADE, PRIMARY KEY(talk_id, post_id))");
        // With the key (post_id, no, type), one (post_id, no) pair holds one row per type, each
        // with its own width and height.
        database.execSQL("CREATE TABLE post_attachment_thumbnails (post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE, "
            + "no INTEGER NOT NULL, type TEXT NOT NULL, width INTEGER NOT NULL, height INTEGER NOT NULL, PRIMARY KEY(post_id, no, type))");

        database.execSQL("CREATE TABLE topic_auto_saved_attachments (topic_id INTEGER NOT NULL REFERENCES topics(_id) ON DELETE CASCADE, "
            + "no INTEGER NOT NULL, uri TEXT NOT NULL, key TEXT, PRIMARY KEY(topic_id, no))");
        database.execSQL("CREATE TABLE post_auto_saved_attachments (post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE, "
            + "no INTEGER NOT NULL, uri TEXT NOT NULL, key TEXT, PRIMARY KEY(post_id, no))");

        database.execSQL(schema.TableAddedIn73.CREATE_SQL);

        database.execSQL("CREATE TABLE space_groups (_id INTEGER PRIMARY KEY, space_key TEXT REFERENCES spaces(key) ON DELETE CASCADE, "
            + "name TEXT, image_url TEXT, member_count INTEGER)");
        database.execSQL("CREATE TABLE space_accounts (space_key TEXT NOT NULL REFERENCES spaces(key) ON DELETE CASCADE, "
            + "account_id INTEGER REFERENCES accounts(_id) ON DELETE CASCADE, friend INTEGER DEFAULT -1, searched INTEGER DEFAULT -1, "
            + "PRIMARY KEY(space_key, account_id))");
        // There is no primary key here, and group_id and account_id may be NULL. Deleting a space
        // group, an account or the topic removes the matching rows.
        database.execSQL("CREATE TABLE topic_members (topic_id INTEGER NOT NULL REFERENCES topics(_id) ON DELETE CASCADE, "
            + "group_id INTEGER REFERENCES space_groups(_id) ON DELETE CASCADE, account_id INTEGER REFERENCES accounts(_id) ON DELETE CASCADE, "
            + "invite_id INTEGER, email_address TEXT)");

        // Holds one row per (space_key, kind, post_id), removed when either the space or the post
        // is deleted.
        database.execSQL("CREATE TABLE likes_activity (space_key TEXT NOT NULL REFERENCES spaces(key) ON DELETE CASCADE, kind INTEGER NOT NULL, "
            + "post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE, latest_liked_at INTEGER NOT NULL, "
            + "PRIMARY KEY(space_key, kind, post_id))");

        // AUTOINCREMENT stops SQLite from reusing the id of a deleted row, so ids only grow.
        // topic_id cascades from topics.
        database.execSQL("CREATE TABLE sending_posts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "topic_id INTEGER REFERENCES topics(_id) ON DELETE CASCADE, "
            + "message TEXT, replied_post_id INTEGER NOT NULL, has_talks INTEGER NOT NULL, failed INTEGER NOT NULL DEFAULT 0, json TEXT) ");

        // sending_post_id has no foreign key, so deleting a sending_posts row, directly or through
        // a topic cascade, leaves its attachment rows in place.
        database.execSQL("CREATE TABLE sending_attachments (sending_post_id INTEGER NOT NULL, "
            + "no INTEGER NOT NULL, uri TEXT NOT NULL, file_name TEXT NOT NULL, "
            + "width INTEGER, height INTEGER, file_key TEXT, failed INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(sending_post_id, no)) ");

        database.execSQL("CREATE TABLE post_contents_fields (post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE, "
            + "no INTEGER NOT NULL, title TEXT NOT NULL, value TEXT, PRIMARY KEY(post_id, no))");
        database.execSQL("CREATE TABLE post_messages (post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE,"
            + "no INTEGER NOT NULL, "
            + "kind TEXT NOT NULL, "
            + "message TEXT NOT NULL, "
            + "PRIMARY KEY(post_id, no))");
        // account_id has no foreign key; these rows go only when their topic is deleted.
        database.execSQL("CREATE TABLE post_contents_collapsed_topic_accounts (topic_id INTEGER NOT NULL REFERENCES topics(_id) ON DELETE CASCADE, "
            + "account_id INTEGER NOT NULL, PRIMARY KEY(topic_id, account_id))");

        database.execSQL("CREATE TABLE post_mention_names (post_id INTEGER NOT NULL REFERENCES posts(_id) ON DELETE CASCADE, "
            + "name TEXT NOT NULL, PRIMARY KEY(post_id, name))");

        // space_key alone is the primary key, so a space has at most one row here, and that row is
        // deleted with the space.
        database.execSQL("CREATE TABLE my_plan (space_key TEXT NOT NULL REFERENCES spaces(key) ON DELETE CASCADE, plan_key TEXT NOT NULL,"
            + "is_trial INTEGER NOT NULL, end_date INTEGER NOT NULL, enabled INTEGER NOT NULL, PRIMARY KEY(space_key))");

        // These CREATE_SQL constants run after all plain tables; recreateTables runs the matching
        // DROP_SQL constants before this method is called.
        database.execSQL(schema.TableAddedIn71.CREATE_SQL);
        database.execSQL(schema.SecondTableAddedIn71.CREATE_SQL);
        database.execSQL(schema.TableAddedIn72.CREATE_SQL);
    }
}
