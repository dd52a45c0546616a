package app.main;

import androidx.emoji2.text.EmojiCompat;

import velvitor.android.VelvitorApp;

/**
 * Sets emojiReady so that toDisplayText starts passing text through EmojiCompat.
 */
public final class EmojiInitializer extends EmojiCompat.InitCallback {
    @Override
    public final void onInitialized() {
        VelvitorApp.instance.emojiReady = true;
    }
}
