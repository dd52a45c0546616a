/*
 * Reads and refreshes the signed-in user's account. The current account id is kept in default
 * shared preferences under my_account_id, and the account's details are kept as a row in the local
 * accounts table. Each getter first reads the id and then queries that row. syncMyAccount fills
 * both: it fetches the profile, saves the account in a transaction and only then stores the id.
 * getMyAccount returns null when no row matches the id.
 */
package app.db;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import app.api.VelvitorApi;
import app.chat.model.Account;
import app.main.AppUtils;

import account.AccountDao;

import java.util.Collections;

import org.json.JSONObject;

import app.util.CursorUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import velvitor.android.VelvitorApp;

public final class AccountStore {
    public static Account getMyAccount() {
        SQLiteDatabase readableDatabase = VelvitorApp.instance.dbHelper.getReadableDatabase();
        // -1 is the default when syncMyAccount has never stored an id.
        int myAccountId = getMyAccountId();
        Cursor rawQuery = readableDatabase.rawQuery("select name, full_name, image_url from accounts where _id = ?", new String[]{Integer.toString(myAccountId)});
        Account account = null;
        if (rawQuery.moveToFirst()) {
            Account loaded = new Account();
            loaded.id = myAccountId;
            loaded.name = rawQuery.getString(0);
            loaded.fullName = rawQuery.getString(1);
            loaded.imageUrl = rawQuery.getString(2);
            account = loaded;
        }
        rawQuery.close();
        return account;
    }

    public static String getMyFullName() {
        return CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(), "select full_name from accounts where _id = ?", new String[]{Integer.toString(getMyAccountId())});
    }

    public static int getMyAccountId() {
        return PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance).getInt("my_account_id", -1);
    }

    public static String getMyImageUrl() {
        return CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(), "select image_url from accounts where _id = ?", new String[]{Integer.toString(getMyAccountId())});
    }

    /**
     * Delegates to SpaceAccountQueries.searchAccounts. The caller owns the returned cursor and
     * must close it.
     */
    public static Cursor queryAccounts(String spaceKey, boolean friend, String slug) {
        return SpaceAccountQueries.searchAccounts(spaceKey, friend, slug);
    }

    public static String getAccountName(int accountId) {
        return CursorUtils.queryString(VelvitorApp.instance.dbHelper.getReadableDatabase(), "select name from accounts where _id = ?", new String[]{Integer.toString(accountId)});
    }

    public static void syncMyAccount() {
        try {
            JSONObject jsonObject = VelvitorApi.getJson("/api/v1/profile").getJSONObject("account");
            SQLiteDatabase writableDatabase = VelvitorApp.instance.dbHelper.getWritableDatabase();
            // The save has its own transaction. If it throws, the accounts table is rolled back
            // and the id, nulab id and crash user id below are never written.
            writableDatabase.beginTransaction();
            try {
                AccountDao.saveAccounts(writableDatabase, Collections.singletonList(jsonObject));
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
            int accountId = jsonObject.getInt("id");
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance).edit();
            edit.putInt("my_account_id", accountId);
            // commit() writes to disk before it returns, unlike apply().
            edit.commit();
            AppUtils.saveStringPreference("my_nulab_id", jsonObject.optString("nulabId", ""));
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(accountId));
        } catch (Throwable thrown) {
            // Like lombok's SneakyThrows: checked exceptions pass through undeclared.
            throw rethrow(thrown);
        }
    }

    // Throws any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so this unchecked cast lets the
        // original throwable be thrown unchanged. The return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
