/*
 * Handles the user status form's buttons: action 0 builds a UserStatus from the form and passes it
 * to the owner's listener to save, and any other action asks the listener to finish. Building the
 * status turns a Custom clear time into epoch milliseconds and splits a leading emoji, with an
 * optional skin tone, off the message into a shortcode.
 */
package app.userstatus

import android.view.View
import app.emoji.Emojis
import model.UserStatus
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import userstatus.UserStatusInputForm

internal class ClickHandler(
    private val owner: UserStatusSettingView,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when(action) {
            0 -> {
                // With no listener attached, the click does nothing.
                val listener = owner.listener ?: return
                listener.saveStatus(
                    owner.customPicker.toUserStatus())
            }
            else -> {
                val listener = owner.listener ?: return
                listener.finish()
            }
        }
    }
}

private fun UserStatusInputForm.toUserStatus(): UserStatus {
    val message = userStatusMessageInput.text.toString()
    val clearAt = clearAtSpinner.selectedItem as ClearTime
    val notificationDisabled = disableNotificationSwitch.isChecked

    // Only Custom is rebuilt: the form's customDateTime, read in the system default zone, becomes
    // its epoch milliseconds, and every other choice passes through unchanged.
    val customClearAt = when (clearAt) {
        is ClearTime.Custom -> {
            ClearTime.Custom(
                ZonedDateTime.of(customDateTime, ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli())
        }
        else -> clearAt
    }

    // The longest emoji at the start of the message, optionally followed by a skin tone,
    // becomes the status emoji and is cut from the message.
    var userStatusEmoji: String? = null
    val userStatusMessage: String = run {
        val str = message
        // Keys are the five skin-tone modifier code points, mapped to the suffixes used in the
        // emoji shortcode.
        val skinTones = hashMapOf(
            127995 to "skin-tone-2",
            127996 to "skin-tone-3",
            127997 to "skin-tone-4",
            127998 to "skin-tone-5",
            127999 to "skin-tone-6"
        )
        val codePointCount = str.codePointCount(0, str.length)
        val emojis = Emojis.byName
        if (emojis.isEmpty()) {
            Emojis.load()
        }
        val entries = emojis.entries
        var shortcode: String? = null
        var skinTone: String? = null
        var matched = 0
        for (index in 0 until entries.size) {
            val entry = entries.elementAt(index)
            val codePoints = entry.value.codePoints
            // Entries with more code points than the message are skipped, and so are entries
            // shorter than the best match so far; a later match of equal length replaces the
            // earlier one.
            if (codePoints.size <= codePointCount && codePoints.size >= matched) {
                // Each candidate records only its own skin tone; a rejected one keeps the best's.
                val bestTone = skinTone
                skinTone = null
                var emojiIndex = 0
                var offset = 0
                var length = 0
                var isMatch = false
                while (offset < str.length) {
                    val codePoint = str.codePointAt(offset)
                    // Once every emoji code point has matched, one directly following skin tone is
                    // absorbed and the scan stops.
                    if (emojiIndex >= codePoints.size) {
                        val tone = skinTones[codePoint]
                        if (tone != null) {
                            offset += Character.charCount(codePoint)
                            length++
                            skinTone = tone
                        }
                        break
                    }
                    if (codePoints[emojiIndex] == codePoint) {
                        length++
                        offset += Character.charCount(codePoint)
                        emojiIndex++
                        isMatch = true
                        continue
                    }
                    // A skin tone between emoji code points is skipped but still counted in
                    // length; any other mismatch rejects the entry.
                    val tone = skinTones[codePoint]
                    if (tone == null) {
                        isMatch = false
                        break
                    }
                    offset += Character.charCount(codePoint)
                    length++
                    skinTone = tone
                }
                if (isMatch) {
                    shortcode = entry.key
                    matched = length
                } else {
                    skinTone = bestTone
                }
            }
        }
        if (shortcode == null) {
            return@run str
        }
        // With a tone the result is ':shortcode::skin-tone-N:', otherwise it is ':shortcode:'.
        userStatusEmoji = if (skinTone == null) {
            ":$shortcode:"
        } else {
            ":${shortcode}::${skinTone}:"
        }
        // matched counts code points including the tone, so a one-code-point emoji followed by a
        // tone removes two code points before the rest is trimmed.
        str.substring(str.offsetByCodePoints(0, matched)).trim()
    }

    // A message with no leading emoji keeps its full text and gets the speech_balloon emoji.
    return UserStatus(
        emoji=userStatusEmoji ?: ":speech_balloon:",
        message=userStatusMessage,
        clearAt=customClearAt, notificationDisabled=notificationDisabled)
}
