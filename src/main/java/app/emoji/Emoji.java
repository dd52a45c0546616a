package app.emoji;

/**
 * One emoji: its code points, and whether a skin tone may be applied to it.
 */
public final class Emoji {
    public final int[] codePoints;
    public final boolean hasSkinTones;

    public Emoji(int[] codePoints, boolean hasSkinTones) {
        // The array is kept as given, not copied, so later changes by the caller show here.
        this.codePoints = codePoints;
        this.hasSkinTones = hasSkinTones;
    }
}
