/*
 * Topic list choices, each pairing a label string with an icon drawable; DropdownAdapter shows
 * them in declaration order.
 */
package app.topics.ui

import velvitor.android.R

enum class TopicDropdownItems(
        val labelResId: Int,
        val iconResId: Int
) {
    ALL_TOPICS(
            R.string.label_all_topics,
            R.drawable.topics_gray
    ),

    MY_TOPIC_GROUPS(
            R.string.label_my_topics,
            R.drawable.my_topics
    ),

    ARCHIVED_TOPICS(
            R.string.label_archived_topics,
            R.drawable.archive
    );
}
