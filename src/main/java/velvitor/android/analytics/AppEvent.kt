/*
 * Defines the closed set of analytics events the app can record, each a kotlinx.serialization type
 * whose properties carry spaced, human-readable SerialName keys, so an encoded event shows labels
 * like "Post ID" instead of Kotlin property names. Because the parent is sealed and serializable,
 * a serializer for AppEvent can encode any subclass polymorphically. The empty companion objects
 * add no members but give each type a companion that extension functions can target.
 */
package velvitor.android.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class AppEvent {
    companion object {}

    /**
     * Entries marked with SerialName encode as their spaced label, for example DirectMessage
     * becomes "Direct Message"; unmarked entries such as Topic encode as their Kotlin name.
     */
    enum class EntryPointTab {
        Topic,
        @SerialName("Direct Message")
        DirectMessage,
        Notifications,
        @SerialName("Likes Activity")
        LikesActivity,
        Search,
    }

    /**
     * Carries a single flag under the key "With Talk" and nothing else.
     */
    @Serializable
    data class BacklogIssueDialogPostButtonClicked(
        @SerialName("With Talk")
        val withTalk: Boolean,
    ) : AppEvent() {
        companion object
    }

    /**
     * entryPointTab is nullable with no default, so callers must pass null explicitly when no tab
     * applies, while every other property is required.
     */
    @Serializable
    data class LikeUpdated(
        @SerialName("Event")
        val event: LikeUpdatedEvent,
        @SerialName("Post ID")
        val postID: Int,
        @SerialName("Number Of Comment Characters")
        val numberOfCommentCharacters: Int,
        @SerialName("Entry Point Tab")
        val entryPointTab: EntryPointTab?,
        @SerialName("Reply")
        val reply: Boolean,
        @SerialName("Use Attaching File")
        val useAttachingFile: Boolean,
        @SerialName("Use talk")
        val useTalk: Boolean,
        @SerialName("Number Of Characters")
        val numberOfCharacters: Int,
    ) : AppEvent() {
        /**
         * Neither entry has a SerialName, so the value encodes as "Like" or "Unlike" under the
         * "Event" key.
         */
        enum class LikeUpdatedEvent {
            Like,
            Unlike,
        }

        companion object
    }

    // MARK: - Likes Activity

    @Serializable
    data class LikesActivityLoaded(@SerialName("Tab Item") val tabItem: LikesActivityLoadedTabItem) : AppEvent() {
        /**
         * Entries encode by their Kotlin names, "Receive", "Given" or "Discover".
         */
        enum class LikesActivityLoadedTabItem {
            Receive,
            Given,
            Discover,
        }

        companion object
    }

    // MARK: Message

    @Serializable
    data class MarkedUnreadFromHere(
        @SerialName("Has Mention")
        val hasMention: Boolean,
    ) : AppEvent() {
        companion object
    }

    /**
     * Six boolean flags plus one character count; every property is required because none has a
     * default.
     */
    @Serializable
    data class MessagePosted(
        @SerialName("Reply")
        val reply: Boolean,
        @SerialName("Use Mention")
        val useMention: Boolean,
        @SerialName("Use Attaching File")
        val useAttachingFile: Boolean,
        @SerialName("Use Talk")
        val useTalk: Boolean,
        @SerialName("Direct Message")
        val directMessage: Boolean,
        @SerialName("Number Of Characters")
        val numberOfCharacters: Int,
        @SerialName("Use Send Button")
        val useSendButton: Boolean,
    ) : AppEvent() {
        companion object
    }

    /**
     * start, from and to are nullable, and from and to are plain strings, so any date or range
     * formatting happens before this event is built.
     */
    @Serializable
    data class MessageSearched(
        @SerialName("Has Query")
        val hasQuery: Boolean,
        @SerialName("Topic")
        val topic: MessageSearchedTopic,
        @SerialName("Exclude Bots")
        val excludeBots: Boolean,
        @SerialName("Account")
        val account: MessageSearchedAccount,
        @SerialName("Start")
        val start: Int?,
        @SerialName("Has Attachments")
        val hasAttachments: Boolean,
        @SerialName("From")
        val from: String?,
        @SerialName("To")
        val to: String?,
    ) : AppEvent() {
        /**
         * Two-valued choice encoded as "Topic" or "All".
         */
        enum class MessageSearchedTopic {
            Topic,
            All,
        }

        enum class MessageSearchedAccount {
            Account,
            All,
        }

        companion object
    }

    /**
     * A singleton with no properties, so its encoded form holds no fields beyond whatever
     * identifies the subclass.
     */
    @Serializable
    object SearchedMessageClicked : AppEvent()

    /**
     * Unlike LikeUpdated, the tab here is non-null, so a tab change always names one of the
     * EntryPointTab entries.
     */
    @Serializable
    data class TabChanged(@SerialName("Entry Point Tab") val entryPointTab: EntryPointTab) : AppEvent() {
        companion object
    }

    // MARK: - Talk

    @Serializable
    data class TalkCreated(@SerialName("Number Of Posts") val numberOfPosts: Int) : AppEvent() {
        companion object
    }

    // MARK: Topic

    @Serializable
    data class MemberUpdated(
        @SerialName("Event")
        val event: MemberUpdatedEvent,
        @SerialName("Number Of Members")
        val numberOfMembers: Int,
        @SerialName("Number Of Groups")
        val numberOfGroups: Int,
        @SerialName("Number Of Inviting Members")
        val numberOfInvitingMembers: Int,
        @SerialName("Number Of Total Members")
        val numberOfTotalMembers: Int,
    ) : AppEvent() {
        /**
         * Both entries map to spaced labels, so CreateTopic encodes as "Create Topic".
         */
        enum class MemberUpdatedEvent {
            @SerialName("Create Topic")
            CreateTopic,
            @SerialName("Update Topic")
            UpdateTopic,
        }

        companion object
    }

    @Serializable
    object MentionsFiltered : AppEvent()

    /**
     * Reuses the "Number Of Members" and "Number Of Groups" keys that MemberUpdated also uses, so
     * the two events share those labels.
     */
    @Serializable
    data class TopicCreated(
        @SerialName("Number Of Members")
        val numberOfMembers: Int,
        @SerialName("Number Of Groups")
        val numberOfGroups: Int,
    ) : AppEvent() {
        companion object
    }

    // MARK: UserStatus

    @Serializable
    data class UserStatusSaved(
        @SerialName("Emoji")
        val emoji: String,
        @SerialName("Message")
        val message: String?,
        @SerialName("Clear At")
        val clearAt: String?,
        @SerialName("Notification Disabled")
        val notificationDisabled: Boolean,
    ) : AppEvent() {
        /**
         * UserStatusSaved requires an emoji string, while message and clearAt may be null; clearAt
         * is stored as a string, so the caller formats it.
         */
        companion object
    }
}
