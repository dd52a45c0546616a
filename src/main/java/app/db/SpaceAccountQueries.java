/*
 * Keeps a local, ordered copy of a space's accounts in step with the server and reads it back as
 * cursors. fetchAccounts calls VelvitorApi and hands the JSON to saveSpaceAccounts. That method
 * writes the accounts and a position per account into space_accounts in one transaction.
 * fetchAccounts then returns searchAccounts over the same rows. Two position columns are kept
 * apart: friend for the browse list and searched for text-search results. A value of -1 in either
 * column means the account is absent from that list.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import account.AccountDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.VelvitorApi;
import app.util.CursorUtils;
import dao.TopicDao;
import velvitor.android.VelvitorApp;

public final class SpaceAccountQueries {
    /**
     * searchKey is the space key and is always the first bound argument. With friend false, the
     * slug is ignored and rows come back in searched order.
     */
    public static Cursor searchAccounts(String searchKey, boolean friend, String slug) {
        VelvitorApp app = VelvitorApp.instance;
        SQLiteDatabase db = app.dbHelper.getReadableDatabase();

        StringBuilder sql = new StringBuilder();
        sql.append("select _id, name, full_name, image_url, a.is_bot, sa.friend from accounts a");
        sql.append(" inner join space_accounts sa on sa.account_id = a._id where sa.space_key = ?");
        ArrayList<Object> params = new ArrayList();
        params.add(searchKey);
        if (friend) {
            sql.append(" and sa.friend > -1");
            if (slug != null && slug.length() > 0) {
                String stem = "%" + slug + "%";
                // Only accounts whose name or full name contains the slug are returned, in friend
                // position order.
                sql.append(" and ( a.name like ? or a.full_name like ? ) order by sa.friend");
                params.add(stem);
                params.add(stem);
            } else {
                // Appends a placeholder row with _id -1 and friend -1. "order by 6" sorts on the
                // friend column, and the real rows all have friend above -1, so the placeholder
                // comes first.
                sql.append(" union all select -1 as _id, '', '', '', 0, -1 order by 6");
            }
        } else {
            sql.append(" and sa.searched > -1 order by sa.searched");
        }

        // Every parameter added above is a String, which rawQuery requires.
        return db.rawQuery(sql.toString(), params.toArray(new String[params.size()]));
    }

    public static Cursor fetchAccounts(int offset, String searchKey, String q) {
        try {
            // A non-empty q stores the server's search results in the searched column and returns
            // that list.
            if (q != null && q.length() != 0) {
                saveSpaceAccounts(offset, searchKey, VelvitorApi.searchFriends(offset, searchKey, q), true);
                return searchAccounts(searchKey, false, "");
            } else {
                // The first page of the plain list is posted straight to the search endpoint with
                // an empty query and a count of 100. Later pages go through searchFriends.
                if (offset == 0) {
                    JSONObject params = new JSONObject();
                    params.put("q", "");
                    params.put("count", 100);
                    saveSpaceAccounts(offset, searchKey, VelvitorApi.requestJson("POST", "/api/v5/spaces/" + searchKey + "/search/friends", params, VelvitorApi.jsonParser), false);
                } else {
                    saveSpaceAccounts(offset, searchKey, VelvitorApi.searchFriends(offset, searchKey, q), false);
                }
                return searchAccounts(searchKey, true, "");
            }
        } catch (Throwable throwable) {
            // Checked exceptions from JSON or the API calls leave this method unchecked through
            // rethrow.
            throw rethrow(throwable);
        }
    }

    /**
     * The searched flag selects which position column is written: searched or friend.
     */
    public static void saveSpaceAccounts(int offset, String searchKey, JSONObject result, boolean searched) throws JSONException {
        JSONArray accounts = result.getJSONArray("accounts");
        List<JSONObject> accountList = VelvitorApi.toAccountList(accounts);

        VelvitorApp app = VelvitorApp.instance;
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();

        SQLiteStatement insert = null;
        SQLiteStatement update = null;

        db.beginTransaction();
        try {
            TopicDao.ensureSpace(db, searchKey);
            AccountDao.saveAccounts(db, accountList);
            AccountDao.saveAccountStatusProfiles(db, VelvitorApi.toJsonObjectList(accounts));

            String column;
            if (searched) {
                column = "searched";
            } else {
                column = "friend";
            }

            // On a first page, every account of the space is first taken out of this list.
            // Accounts the server no longer returns therefore drop out, while later pages keep the
            // positions already written.
            if (offset == 0) {
                db.execSQL("update space_accounts set " + column + " = -1 where space_key = ?", new Object[]{searchKey});
            }

            // The set of ids already linked to the space decides whether each account is updated
            // or inserted.
            HashSet<Long> idSet = CursorUtils.queryLongSet(db, "select account_id from space_accounts where space_key = ?", new String[]{searchKey});
            for (JSONObject account : accountList) {
                int id = account.getInt("id");
                if (idSet.contains((long) id)) {
                    if (update == null) {
                        update = db.compileStatement("update space_accounts set " + column + " = ? where space_key = ? and account_id = ?");
                    }

                    // Positions continue from offset. With offset 20 and three accounts, they get
                    // 20, 21 and 22. offset is a local copy, so the caller's value is unchanged.
                    update.bindLong(1, (long) offset);
                    update.bindString(2, searchKey);
                    update.bindLong(3, (long) id);
                    update.executeUpdateDelete();
                    offset++;
                } else {
                    if (insert == null) {
                        // An inserted row sets only the chosen column, plus the space key and
                        // account id.
                        insert = db.compileStatement("insert into space_accounts(space_key, account_id, " + column + ") values(?, ?, ?)");
                    }

                    insert.bindString(1, searchKey);
                    insert.bindLong(2, (long) id);
                    insert.bindLong(3, (long) offset);
                    insert.executeInsert();
                    offset++;
                }
            }
            if (update != null) {
                update.close();
            }
            if (insert != null) {
                insert.close();
            }

            // Without this call, endTransaction rolls back everything, including the saved
            // accounts and profiles.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    // Throws any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException, so the original throwable is
        // thrown as it is. The return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
