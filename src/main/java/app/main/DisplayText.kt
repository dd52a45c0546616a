package app.main

/**
 * Kotlin form of AppUtils.nonNullText: null becomes "", emoji go through EmojiCompat once it is
 * ready.
 */
fun CharSequence?.toDisplayText(): CharSequence = AppUtils.nonNullText(this)
