/*
 * Reads one account together with its optional user status from a cursor, and saves an account
 * profile response. readAccount maps the first cursor row to an AccountStatusProfile using the
 * index fields at the bottom, so those indexes must follow the column order of whatever select
 * produced the cursor. saveProfile writes the account, its status profile and its user status
 * through shared helpers, then sets the email and, when given, the external id on the accounts
 * row. All of these writes run in one transaction.
 */
package app.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.api.VelvitorApi
import app.api.VelvitorDatabaseHelper
import app.chat.model.AccountStatusProfile
import app.chat.model.UserStatus
import account.AccountDao as DbUtils
import app.util.CursorUtils
import org.json.JSONException

/**
 * saveProfile takes its own spaceKey argument and does not read the spaceKey field.
 */
class AccountDao(@JvmField val dbHelper: VelvitorDatabaseHelper, @JvmField val spaceKey: String) {
    /**
     * This getter asks the helper for the database on every access instead of storing it.
     */
    val writeableDB: SQLiteDatabase
        get() = dbHelper.writableDatabase

    /**
     * Reads only the first row and moves the cursor there itself; returns null when the cursor is
     * empty.
     */
    fun readAccount(cursor: Cursor): AccountStatusProfile? {
        if (!cursor.moveToFirst()) {
            return null
        }
        // A NULL email column becomes an empty string, so the profile never holds a null email.
        val email = if (cursor.isNull(emailIndex)) "" else cursor.getString(emailIndex)
        // Column 0 is the account id and is also used as the status's account id. The active flag
        // is true only for the value 1. The status is built only when the status id column is not
        // NULL; otherwise the profile gets a null status. The last two status fields are always 0.
        return AccountStatusProfile(
            cursor.getInt(0), cursor.getString(NAME_INDEX),
            cursor.getString(FULL_NAME_INDEX),
            cursor.getString(IMAGE_URL_INDEX),
            cursor.getInt(activeIndex) == 1, email,
            if (cursor.isNull(statusIdIndex)) null else UserStatus(
                cursor.getInt(statusIdIndex),
                cursor.getInt(0),
                cursor.getString(spaceKeyIndex),
                cursor.getString(emojiIndex),
                if (cursor.isNull(messageIndex)) null else cursor.getString(
                    messageIndex
                ),
                if (cursor.isNull(clearAtIndex)) null else cursor.getLong(
                    clearAtIndex
                ),
                cursor.getInt(notificationDisabledIndex) == 1, 0L, 0L
            )
        )
    }

    /**
     * Returns false without writing anything when the response is not modified. It throws
     * JSONException when "account", "mailAddress" or "id" is missing.
     */
    @Throws(JSONException::class)
    fun saveProfile(result: VelvitorApi.ApiResult, externalId: String?, spaceKey: String): Boolean {
        if (result.isNotModified) {
            return false
        }
        val body = result.body
        val account = body.getJSONObject("account")
        val db = writeableDB
        // If any helper or a JSON lookup throws, endTransaction runs without
        // setTransactionSuccessful and every write in the block is rolled back.
        db.beginTransaction()
        try {
            DbUtils.saveAccounts(writeableDB, listOf(account))
            DbUtils.saveAccountStatusProfiles(writeableDB, listOf(body))
            CursorUtils.saveUserStatus(writeableDB, spaceKey, body)
            // With an external id, that id and the email are written in one update; otherwise only
            // the email changes. Both updates match the row on the account's "id".
            if (externalId != null) {
                writeableDB.execSQL(
                    "update accounts set nulab_id = ?, email = ? where _id = ?",
                    arrayOf<Any>(externalId, account.getString("mailAddress"), account.getInt("id"))
                )
            } else {
                writeableDB.execSQL(
                    "update accounts set email = ? where _id = ?",
                    arrayOf<Any>(account.getString("mailAddress"), account.getInt("id"))
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return true
    }

    private val NAME_INDEX = 1
    private val FULL_NAME_INDEX = 2
    private val IMAGE_URL_INDEX = 3
    private val activeIndex = 4
    private val emailIndex = 5
    private val statusIdIndex = 6
    /**
     * Status columns follow the status id at fixed offsets: emoji 7, message 8, clear_at 9, space
     * key 10, notification-disabled flag 11.
     */
    private val emojiIndex = statusIdIndex + 1
    private val messageIndex = statusIdIndex + 2
    private val clearAtIndex = statusIdIndex + 3
    private val spaceKeyIndex = statusIdIndex + 4
    private val notificationDisabledIndex = statusIdIndex + 5
}
