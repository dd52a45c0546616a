/*
 * Holds the fields a tweet card shows, filled in by the TwitterEmbeds parsers, and compared by
 * value as a data class.
 */
package app.twitter

data class TwitterModel(
    val url: String,
    val authorName: String,
    val authorId: String,
    val description: String,
    val twitterDate: String
)
