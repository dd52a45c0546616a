package app.emoji;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import velvitor.android.R;
import velvitor.android.VelvitorApp;

/**
 * The emoji short names (":smile:", ":skin-tone-2:") by name, filled on first use by load().
 */
public final class Emojis {
    public static final HashMap<String, Emoji> byName = new HashMap<>();

    private Emojis() {
    }

    /**
     * Reads res/raw/emojis.txt (lines "name, code points in hex joined by '-', 1 when skin tones
     * apply", tab separated; '#' starts a comment line) into byName, once.
     */
    public static synchronized void load() {
        // Only a filled map counts as loaded, so a file without entries is read again on every
        // call.
        if (!byName.isEmpty()) {
            return;
        }
        // Entries are collected separately and published at the end, so a read error leaves byName
        // empty.
        HashMap<String, Emoji> emojis = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                VelvitorApp.instance.getResources().openRawResource(R.raw.emojis), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // A line needs three tab-separated fields; fewer throws
                // ArrayIndexOutOfBoundsException.
                String[] fields = line.split("\t");
                String[] hex = fields[1].split("-");
                int[] codePoints = new int[hex.length];
                for (int i = 0; i < hex.length; i++) {
                    // "1f-2a" gives {0x1F, 0x2A}. A part that is not hex throws
                    // NumberFormatException.
                    codePoints[i] = Integer.parseInt(hex[i], 16);
                }
                emojis.put(fields[0], new Emoji(codePoints, "1".equals(fields[2])));
            }
        } catch (IOException e) {
            throw new IllegalStateException("emojis.txt", e);
        }
        byName.putAll(emojis);
    }
}
