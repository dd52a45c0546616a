/*
 * Builds styled text for a post from the local database. buildPostFieldsText turns the post's
 * content fields into bold "title:  value" lines. buildNotificationText turns the notification
 * recipients into a right-aligned row of icon tokens, with a "+n" badge when there are too many.
 * Both open the shared helper's readable database on every call. Both pass each value to
 * MessageFormatter.applyRules together with the target builder and IconSpanLoader. The recipient
 * rows are split between the methods: the first query excludes the two notification titles, and
 * the second method reads them as a fallback source.
 */
package app.db

import android.graphics.Typeface
import android.preference.PreferenceManager
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AlignmentSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import app.main.AppUtils
import app.post.render.IconSpan
import app.post.render.MessageFormatter
import velvitor.android.R
import velvitor.android.VelvitorApp

object PostTextBuilder {

    /**
     * 投稿のコンテンツフィールド（通知先を除く）のタイトルと値を組み合わせた SpannableStringBuilder を構築
     */
    @JvmStatic
    fun buildPostFieldsText(postId: Long, addNewline: Boolean): SpannableStringBuilder {
        val db = VelvitorApp.instance.dbHelper.readableDatabase
        // Both notification titles are filtered out so recipients never appear among the ordinary
        // fields, and rows come back in their stored "no" order.
        val cur = db.rawQuery(
            "select title, value from post_contents_fields where post_id = ? and (title!='Notification sent to' and title!='\u304a\u77e5\u3089\u305b\u3057\u305f\u4eba') order by no",
            arrayOf(postId.toString()))
        val sb = SpannableStringBuilder()
        while (cur.moveToNext()) {
            // offset marks where this row begins, so the bold span covers exactly the title and
            // the ":  " separator; SPAN_EXCLUSIVE_EXCLUSIVE keeps the value appended next from
            // inheriting the bold style.
            val offset = sb.length
            val title = cur.getString(0)
            val value = cur.getString(1)
            sb.append(title).append(":  ")
            sb.setSpan(StyleSpan(Typeface.BOLD), offset, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            MessageFormatter.applyRules(sb, value, MessageFormatter.IconSpanLoader)
            // Newlines go only between rows, so two fields give "A:  x\nB:  y" with no trailing
            // break unless addNewline asks for one; with zero rows and addNewline the result is a
            // lone "\n".
            if (!cur.isLast) {
                sb.append("\n")
            }
        }
        if (addNewline) {
            sb.append("\n")
        }
        cur.close()
        return sb
    }

    /**
     * コンテンツフィールド（通知フィールド）のテキストを構築
     */
    @JvmStatic
    fun buildNotificationText(postId: Long): SpannableStringBuilder {
        val appContext = VelvitorApp.instance
        val pref = PreferenceManager.getDefaultSharedPreferences(appContext)
        val myNulabId = pref.getString("my_nulab_id", "")

        // 新しいテーブルからデータを取得
        val query = """
            select nulab_id from post_content_notification_nulab_id where post_id = ? order by nulab_id = ? desc, no asc
        """.trimIndent()

        // "nulab_id = ?" evaluates to 1 for the caller's own id, so "desc" sorts that row first
        // and the rest follow in "no" order; each id is wrapped as an "[icon:id]" token, and use
        // closes the cursor.
        val items = VelvitorApp.instance.dbHelper.readableDatabase.rawQuery(query, arrayOf(postId.toString(), myNulabId)).use { cur ->
            mutableListOf<String>().apply {
                while (cur.moveToNext()) {
                    add("[icon:${cur.getString(0)}]")
                }
            }
        }

        // 新しいテーブルにデータがない場合は、旧来のコンテンツフィールドから取得
        val allItems = if (items.isEmpty()) {
            appContext.dbHelper.readableDatabase.rawQuery(
                "select value from post_contents_fields where post_id = ? and (title='Notification sent to' or title='\u304a\u77e5\u3089\u305b\u3057\u305f\u4eba') order by no",
                arrayOf(postId.toString())
            ).use { cur ->
                if (cur.moveToNext()) {
                    val value = cur.getString(0)
                    val originDataList = value.split(" ")
                    // The stable split keeps the order within each group, so ["[icon:b]",
                    // "[icon:me]", "[icon:c]"] with my id "me" becomes me, b, c, and repeated own
                    // tokens all move to the front.
                    if (!myNulabId.isNullOrEmpty()) {
                        // 自分のアイコンを先頭に並べる
                        val selfId = "[icon:${myNulabId}]"
                        val front = mutableListOf<String>()
                        val back = mutableListOf<String>()
                        for (i in originDataList) {
                            if (i == selfId) {
                                front.add(i)
                            } else {
                                back.add(i)
                            }
                        }
                        buildList {
                            addAll(front)
                            addAll(back)
                        }
                    } else {
                        originDataList
                    }
                } else {
                    listOf()
                }
            }
        } else {
            items
        }

        // 表示件数を制限して連結
        val itemsCount = if (allItems.size > 6) 5 else allItems.size
        val itemsVal = allItems.take(itemsCount).joinToString(" ")

        // テキストの生成
        val notificationText = SpannableStringBuilder()
        // start is 0 because the builder is still empty; the alignment span is attached last so
        // that it also covers the badge.
        val start = notificationText.length
        val alignment = AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE)
        MessageFormatter.applyRules(notificationText, itemsVal, MessageFormatter.IconSpanLoader)

        val restItems = allItems.size - itemsCount
        // The badge text is capped, so 150 tokens leave 145 hidden and display "+99"; zero hidden
        // gives no badge.
        val restItemStr = when {
            restItems > 99 -> "+99"
            restItems > 0 -> "+${restItems}"
            else -> ""
        }

        if (restItemStr.isNotEmpty()) {
            notificationText.append(" ").append(restItemStr)
            val size = AppUtils.getDimensionPixelSize(R.dimen.small_account_icon)
            // The badge characters get an IconSpan built from the circle drawable, sized like a
            // small account icon; the !! throws if the drawable cannot be loaded.
            val d = ContextCompat.getDrawable(VelvitorApp.instance, R.drawable.circle)!!
            d.setBounds(0, 0, size, size)
            notificationText.setSpan(IconSpan(d), notificationText.length - restItemStr.length, notificationText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        notificationText.setSpan(alignment, start, notificationText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return notificationText
    }
}
