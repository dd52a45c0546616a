package api;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera capture in progress. The activities save and restore captureUri, so a photo or video
 * can still be attached when the app was killed while the camera app was in front.
 */
public final class CaptureFiles {

    /** Where the camera app writes the capture; null when none is in progress. */
    public static Uri captureUri;

    private CaptureFiles() {
    }

    /** A timestamped file name, such as IMG_20240131_235959.jpg or VID_20240131_235959.mp4. */
    public static String createFileName(boolean video) {
        // Locale.US keeps the digits ASCII in any device language. Names have one-second
        // resolution, so two captures within one second get the same name.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return (video ? "VID_" : "IMG_") + time + (video ? ".mp4" : ".jpg");
    }
}
