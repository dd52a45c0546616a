/*
 * Builds tweet cards for a post from link rows stored in the local database. renderEmbeds queries
 * the links attached to the post that carry tweet HTML. For each row, in link order, it picks one
 * of two regex parsers and appends a TwitterCardView to the parent. The parsers turn either a JSON
 * embed string or raw tweet HTML into a TwitterModel, and return null when their pattern does not
 * match.
 */
package app.twitter

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.main.AppUtils
import app.widget.TwitterCardView
import org.json.JSONObject
import velvitor.android.R
import velvitor.android.VelvitorApp

object TwitterEmbeds {
    /**
     * The groups capture, in order: the tweet text before the closing paragraph tag, the author
     * name after the dash, the handle part from the parenthesis up to the link, and the link text.
     */
    @JvmField val tweetPattern = Regex("(.+?)<\\/p>&mdash;(.+?)([(]@.+?)<a href.+?>(.+?)<\\/a>")
    @JvmField val embedPattern = Regex("<blockquote class=\"twitter-tweet\">(.+?)<\\/p>&mdash;.+<a href.+?>(.+?)<\\/a>")
    val authorUrlPattern = Regex("https?:\\/\\/twitter.com\\/([a-zA-Z0-9_]+)")

    @JvmStatic fun renderEmbeds(postId: Long, parent: ViewGroup) {
        val query = "select l.url, image_url, twitter_html, embed from post_links pl " +
                "inner join links l on l.url = pl.url " +
                "where post_id = ? and twitter_html is not null order by no"
        val cursor = VelvitorApp.instance.dbHelper.readableDatabase.rawQuery(query, arrayOf(postId.toString()))
        cursor.use {
            while (it.moveToNext()) {
                val url = it.getString(0)
                val html = it.getString(2)
                val embed = it.getString(3)
                val twitterView = TwitterCardView(parent.context)
                // A non-empty embed column takes priority, and otherwise the raw HTML is parsed.
                val twitterModel = when {
                    !embed.isNullOrEmpty() -> parseEmbed(embedPattern, url, embed)
                    else -> parseTweet(tweetPattern, url, html)
                }
                // When parsing returns null the card is still added, just without a model.
                if (twitterModel != null) {
                    twitterView.setModel(twitterModel)
                }
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.leftMargin = AppUtils.dimen(R.dimen.twitter_start_margin)
                parent.addView(twitterView, params)
                // The parent becomes visible only once at least one row has produced a card.
                parent.visibility = View.VISIBLE
            }
        }
    }

    @JvmStatic fun parseEmbed(pattern: Regex, url: String, embed: String): TwitterModel? {
        // Throws JSONException if embed is not valid JSON. Missing fields read as empty strings
        // through optString.
        val json = JSONObject(embed)
        val match = pattern.find(json.optString("html"))
        if (match == null) {
            return null
        }

        val authorUrl = json.optString("author_url")
        // An author_url whose path is /jack gives "@jack". A URL the pattern does not match gives
        // an empty id.
        val userId = authorUrlPattern.find(authorUrl)?.groupValues?.get(1)?.let { "@$it" } ?: ""

        return TwitterModel(
            url,
            json.optString("author_name"), userId, match.groupValues[1], match.groupValues[2]
        )
    }

    @JvmStatic fun parseTweet(pattern: Regex, url: String, html: String): TwitterModel? {
        // Group 3 runs from the opening parenthesis to just before the link tag. For example,
        // "(@jack) <a href" gives a group of "(@jack) ", of length 8, and substring(1, 6) keeps
        // "@jack".
        val match = pattern.find(html)
        if (match == null) {
            return null
        }

        // the author id group starts with "(" and ends with two extra characters
        return TwitterModel(
            url,
            match.groupValues[2].trim(), match.groupValues[3].let { s -> s.substring(1, s.length - 2) }, match.groupValues[1], match.groupValues[4]
        )
    }
}
