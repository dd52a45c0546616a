package account;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CursorUtils;

/**
 * Static writer of the accounts table and of the rows kept per account. Callers hold the
 * transaction. accounts is referenced with ON DELETE CASCADE, so rows are updated in place and
 * inserted only when missing, never replaced.
 */
public final class AccountDao {
    private AccountDao() {
    }

    /**
     * Upserts accounts from their JSON {id, name, fullName, imageUrl, isBot, nulabId?}. A missing
     * nulabId keeps the stored one; online and email are left as they are.
     */
    public static void saveAccounts(SQLiteDatabase db, List<JSONObject> accounts) throws JSONException {
        // Compiled once and rebound for each account. Every index is bound on each pass, so no
        // value carries over from the previous account.
        SQLiteStatement update = db.compileStatement(
                "update accounts set name = ?, full_name = ?, image_url = ?, is_bot = ?, nulab_id = coalesce(?, nulab_id) where _id = ?");
        // Compiled only when the first unknown account turns up, so a batch of known accounts
        // never compiles it.
        SQLiteStatement insert = null;
        for (JSONObject account : accounts) {
            // id, name, fullName and imageUrl are required: a missing one throws JSONException
            // mid-loop, and whether the rows already written stay is up to the caller's
            // transaction.
            long id = account.getLong("id");
            String name = account.getString("name");
            String fullName = account.getString("fullName");
            String imageUrl = account.getString("imageUrl");
            boolean isBot = account.optBoolean("isBot", false);
            // isNull is true for an absent key as well as for JSON null. Either way SQL NULL is
            // bound, and coalesce then keeps the stored value.
            String nulabId = account.isNull("nulabId") ? null : account.getString("nulabId");
            update.bindString(1, name);
            update.bindString(2, fullName);
            update.bindString(3, imageUrl);
            bindBoolean(update, 4, isBot);
            // bindString does not take null, so a missing value has to go through bindNull.
            if (nulabId == null) {
                update.bindNull(5);
            } else {
                update.bindString(5, nulabId);
            }
            update.bindLong(6, id);
            // No row changed means no account with this id is stored yet. Updating first, instead
            // of insert-or-replace, keeps the rows that ON DELETE CASCADE would drop with a
            // replaced account.
            if (update.executeUpdateDelete() == 0) {
                if (insert == null) {
                    insert = db.compileStatement(
                            "insert into accounts(_id, name, full_name, image_url, is_bot, nulab_id) values(?, ?, ?, ?, ?, ?)");
                }
                insert.bindLong(1, id);
                insert.bindString(2, name);
                insert.bindString(3, fullName);
                insert.bindString(4, imageUrl);
                bindBoolean(insert, 5, isBot);
                if (nulabId == null) {
                    insert.bindNull(6);
                } else {
                    insert.bindString(6, nulabId);
                }
                // online and email are not listed, so a new row takes the column defaults for
                // them.
                insert.executeInsert();
            }
        }
    }

    /**
     * Stores what the account wrappers {account{id}, online?, userStatus?} say about each account
     * beyond its profile: the online flag, when the wrapper has one. The per-space user status
     * is stored by CursorUtils.saveUserStatus.
     */
    public static void saveAccountStatusProfiles(SQLiteDatabase db, List<JSONObject> wrappers) throws JSONException {
        SQLiteStatement update = null;
        for (JSONObject wrapper : wrappers) {
            // An absent or null flag leaves the stored value as it is.
            if (wrapper.isNull("online")) {
                continue;
            }
            if (update == null) {
                // Compiled lazily, so a list without any online flag compiles nothing.
                update = db.compileStatement("update accounts set online = ? where _id = ?");
            }
            bindBoolean(update, 1, wrapper.getBoolean("online"));
            update.bindLong(2, wrapper.getJSONObject("account").getLong("id"));
            // An account with no stored row changes nothing here, and no row is inserted.
            update.executeUpdateDelete();
        }
    }

    /**
     * Marks the given mentions (mentions.mention_id) read.
     */
    public static void markMentionsRead(SQLiteDatabase db, List<Long> mentionIds) {
        // With no ids there is nothing to update and no placeholder to build.
        if (mentionIds.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("update mentions set unread = 0 where mention_id in (");
        // Must append exactly one placeholder per id, because execSQL binds the ids in list order.
        // The count is bounded by SQLite's limit on bound parameters.
        CursorUtils.appendPlaceholders(sql, mentionIds.size());
        db.execSQL(sql.append(")").toString(), mentionIds.toArray());
    }

    /**
     * Binds true as 1 and false as 0.
     */
    public static void bindBoolean(SQLiteStatement statement, int index, boolean value) {
        statement.bindLong(index, value ? 1 : 0);
    }
}
