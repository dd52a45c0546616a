/*
 * Looks up the stored plan for a space in the my_plan table and returns null when the space has no
 * row.
 */
package app.db

import app.chat.model.MyPlan
import velvitor.android.VelvitorApp

object MyPlanDao {
    @JvmStatic
    fun findPlan(spaceKey: String): MyPlan? {
        var plan: MyPlan? = null
        val cursor = VelvitorApp.instance.dbHelper.readableDatabase
            .rawQuery("SELECT plan_key, is_trial, end_date, enabled FROM my_plan WHERE space_key = ? LIMIT 1", arrayOf(spaceKey))
        cursor.use {
            if (it.moveToFirst()) {
                val planKey = it.getString(0)
                val trial = it.getInt(1) > 0
                val endDate = it.getLong(2)
                val enabled = it.getInt(3) > 0
                plan = MyPlan(planKey, trial, endDate, enabled)
            }
        }
        return plan
    }
}
