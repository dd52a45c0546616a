/*
 * Keeps local space data in step with a notification-status response and reads unread flags back.
 * fetchNotificationStatus throttles calls through a next-fetch time shared on the application
 * instance and requests the status with an ETag. When the body has changed, it hands it to
 * updateStatusList inside one transaction. updateStatusList inserts or updates each space and its
 * my_plan row, writes unread counts and display order, stores the global notification settings as
 * a preference, and deletes spaces the response no longer lists.
 */
package app.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import app.api.VelvitorApi
import app.api.VelvitorDatabaseHelper
import app.chat.model.SpaceNotificationStatus
import account.AccountDao as DbUtils
import app.main.AppUtils
import app.model.NotificationStatus
import app.session.UserStatusStore
import app.util.CursorUtils
import velvitor.android.VelvitorApp

class NotificationStatusRepository(private val dbHelper: VelvitorDatabaseHelper) {
    /**
     * Throttle window of 15 seconds (15000 ms).
     */
    private val MINIMUM_INTERVAL_MS = (15 * 1000).toLong()

    /**
     * スペースの未読状態を取得する。
     */
    fun findSpaceNotificationStatus(spaceKey: String): SpaceNotificationStatus {
        // When no space row matches, the SpaceNotificationStatus is returned with its default
        // values.
        val db = dbHelper.readableDatabase
        val sql = "select list_mode, unread_my_topic_count, unread_other_count, unread_notification_count, unread_dm_count, has_unread_like from spaces where key = ?"
        val cursor = db.rawQuery(sql, arrayOf<String>(spaceKey))
        val status = SpaceNotificationStatus()
        if (cursor.moveToFirst()) {
            // Unread topics are flagged for own-topic unreads, or for other unreads only in "all"
            // list mode. Example: own 0, other 4 gives true in "all" mode and false in any other
            // mode.
            val isFullListMode = "all" == cursor.getString(0)
            val hasUnreadMyTopic = cursor.getInt(1) > 0
            status.hasUnreadTopic = hasUnreadMyTopic || isFullListMode && cursor.getInt(2) > 0
            status.hasUnreadNotification = cursor.getInt(3) > 0
            status.hasUnreadDm = cursor.getInt(4) > 0
            status.hasUnreadLike = CursorUtils.getBoolean(cursor, 5)
        }
        cursor.close()
        return status
    }

    /**
     * 一定の間隔にしたがってアカウント情報を取得する。
     */
    fun fetchNotificationStatus(forcible: Boolean): Boolean {
        // Throttling applies only when not forced and a space is chosen; without one the fetch
        // always runs.
        if (!forcible && UserStatusStore.current() != null &&
            VelvitorApp.instance.nextStatusFetchTime > System.currentTimeMillis()
        ) {
            // A throttled call returns false and touches neither the network nor the tables.
            return false
        }
        // The next fetch time is set before the request, so a not-modified response or a throw
        // still starts the wait. Example: now 100000 gives a next fetch time of 115000.
        VelvitorApp.instance.nextStatusFetchTime = System.currentTimeMillis() + MINIMUM_INTERVAL_MS
        val result = VelvitorApi.getWithEtag("/api/v7/notifications/status")
        // Not modified means the server data is unchanged, so the tables are left as they are and
        // the method returns false.
        if (result.isNotModified) {
            return false
        }
        val body = result.body
        val status = NotificationStatus(body)
        val db = dbHelper.writableDatabase
        // If updateStatusList throws, the transaction ends without being marked successful and all
        // its writes roll back.
        db.beginTransaction()
        try {
            updateStatusList(db, status)
            dbHelper.writableDatabase.setTransactionSuccessful()
        } finally {
            dbHelper.writableDatabase.endTransaction()
        }
        // True means the tables were rewritten from a new response.
        return true
    }

    companion object {
        /**
         * Opens no transaction itself; fetchNotificationStatus wraps it in one.
         */
        fun updateStatusList(db: SQLiteDatabase, status: NotificationStatus) {
            // Holds the space keys that existed before this sync. Each key seen in the response is
            // removed, and the keys left at the end are deleted.
            val existingKeys = CursorUtils.queryStringSet(
                db,
                "select key from spaces", null
            )

            // Status
            var insertSpaceStatement: SQLiteStatement? = null
            // Both statements are compiled only when first needed and then reused for later
            // spaces.
            var updateSpaceStatement: SQLiteStatement? = null
            val spaceList = status.statuses.value.map { it.space.value }
            for (data in spaceList) {
                val space = data.space.value
                val myPlanInfo = data.myPlan.value
                val planInfo = myPlanInfo.plan.value
                // Decides between updating an existing space row and inserting a new one.
                val hasSpace = existingKeys.contains(space.key)
                val roleKey = data.myRole
                val numUsers = myPlanInfo.numberOfUsers
                val enabled = myPlanInfo.enabled
                val imageUrl = space.imageUrl
                val name = space.name
                val key = space.key

                if (hasSpace) {
                    if (updateSpaceStatement == null) {
                        updateSpaceStatement = db.compileStatement(
                            "update spaces set name = ?, image_url = ?, plan_name = ?, my_role = ?, exceeds_user_limit = ?, enabled = ? where key = ?"
                        )
                    }
                    if (updateSpaceStatement != null) {
                        updateSpaceStatement.bindString(1, name)
                        updateSpaceStatement.bindString(2, imageUrl)
                        updateSpaceStatement.bindString(3, planInfo.planName)
                        updateSpaceStatement.bindString(4, roleKey)
                        // The limit is exceeded only when the user count is strictly greater: 11
                        // users with a limit of 10 is true, 10 is false.
                        DbUtils.bindBoolean(updateSpaceStatement, 5, numUsers > planInfo.userLimit)
                        DbUtils.bindBoolean(updateSpaceStatement, 6, enabled)
                        updateSpaceStatement.bindString(7, key)
                        updateSpaceStatement.executeUpdateDelete()
                    }
                } else {
                    if (insertSpaceStatement == null) {
                        insertSpaceStatement = db.compileStatement(
                            "insert into spaces(key, name, image_url, plan_name, my_role, exceeds_user_limit, enabled) values(?, ?, ?, ?, ?, ?, ?)"
                        )
                    }
                    if (insertSpaceStatement != null) {
                        insertSpaceStatement.bindString(1, key)
                        insertSpaceStatement.bindString(2, name)
                        insertSpaceStatement.bindString(3, imageUrl)
                        insertSpaceStatement.bindString(4, planInfo.planName)
                        insertSpaceStatement.bindString(5, roleKey)
                        DbUtils.bindBoolean(insertSpaceStatement, 6, numUsers > planInfo.userLimit)
                        DbUtils.bindBoolean(insertSpaceStatement, 7, enabled)
                        insertSpaceStatement.executeInsert()
                    }
                }
                // These my_plan queries and writes go through the application's helper rather than
                // the db parameter. They update the space's existing plan row or insert one when
                // none exists.
                val cursor = VelvitorApp.instance.dbHelper.readableDatabase
                    .rawQuery("SELECT EXISTS(SELECT 1 FROM my_plan WHERE space_key = ?)", arrayOf(key))
                val isExistsPlan = cursor.use {
                    it.moveToFirst() && it.getInt(0) > 0
                }
                if (isExistsPlan) {
                    VelvitorApp.instance.dbHelper.writableDatabase
                        .execSQL(
                            "UPDATE my_plan set plan_key = ?, is_trial = ?, end_date = ?, enabled = ? WHERE space_key = ?",
                            arrayOf<Any>(
                                planInfo.planKey,
                                (if (myPlanInfo.trial.value != null) 1 else 0).toString(),
                                AppUtils.parseRfc3339(myPlanInfo.endDate).toString(),
                                (if (myPlanInfo.enabled) 1 else 0).toString(),
                                key
                            )
                        )
                } else {
                    // The insert path binds the same values as the update, but as typed booleans
                    // and a long.
                    val statement = VelvitorApp.instance.dbHelper.readableDatabase
                        .compileStatement("INSERT INTO my_plan(space_key, plan_key, is_trial, end_date, enabled) VALUES (?, ?, ?, ?, ?)")
                    statement.bindString(1, key)
                    statement.bindString(2, planInfo.planKey)
                    DbUtils.bindBoolean(statement, 3, myPlanInfo.trial.value != null)
                    statement.bindLong(4, AppUtils.parseRfc3339(myPlanInfo.endDate))
                    DbUtils.bindBoolean(statement, 5, myPlanInfo.enabled)
                    statement.executeInsert()
                }
            }

            // Receive
            val readStatement = db.compileStatement(
                "update spaces set order_no = ?, unread_my_topic_count = ?, unread_other_count = ?, unread_notification_count = ?, unread_dm_count = ?, has_unread_like = ?, read_like_id = ? where key = ?"
            )
            val globalNotificationSettings = status.notificationSettings
            // Each sync overwrites the stored global notification settings with the response's
            // JSON string.
            AppUtils.saveStringPreference("global_notification_settings", globalNotificationSettings.value.jsonString)
            // order_no follows the response order: the first space gets 0, the next 1, and so on.
            var orderNo = 0
            for (data in status.statuses.value) {
                val key = data.space.value.space.value.key
                val receiveStatus = data.receive.value.receive.value
                val unreadCounts = data.counts.value
                val unreadDmCount = unreadCounts.unreadDm
                val unreadNotificationCount = data.notificationCount.value.count
                val hasUnreadLike = receiveStatus.hasUnread
                readStatement.bindLong(1, orderNo.toLong())
                readStatement.bindLong(2, unreadCounts.unreadMyTopic.toLong())
                readStatement.bindLong(3, unreadCounts.unreadOther.toLong())
                readStatement.bindLong(4, unreadNotificationCount.toLong())
                readStatement.bindLong(5, unreadDmCount.toLong())
                DbUtils.bindBoolean(readStatement, 6, receiveStatus.hasUnread)
                // A missing read-like id is stored as NULL rather than 0.
                if (receiveStatus.readLikeId == null) {
                    readStatement.bindNull(7)
                } else {
                    readStatement.bindLong(7, receiveStatus.readLikeId ?: 0L)
                }
                readStatement.bindString(8, key)
                readStatement.executeUpdateDelete()

                val userStatus = data.userStatus.value
                CursorUtils.updateUserStatus(db, key, userStatus)
                // Removing the key keeps this space out of the final delete.
                orderNo++
                existingKeys.remove(key)
            }

            // 存在しないスペースを削除する。
            if (!existingKeys.isEmpty()) {
                // Deletes the spaces that were stored but absent from the response. Example:
                // stored keys {a, b, c} and a response with a and c delete b.
                val sql = StringBuilder("delete from spaces where key in (")
                CursorUtils.appendPlaceholders(sql, existingKeys.size)
                sql.append(")")
                db.execSQL(sql.toString(), existingKeys.toTypedArray())
            }
        }
    }
}
