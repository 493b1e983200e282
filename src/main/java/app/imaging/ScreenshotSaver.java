package app.imaging;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the screenshot the page sends through the bridge as a data URI
 * ("data:image/png;base64,...") into the app's Pictures folder. save runs on ScreenshotSaveThread,
 * off the UI thread.
 */
public final class ScreenshotSaver {

    private static final String TAG = "ScreenshotSaver";

    private final Activity activity;

    public ScreenshotSaver(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the saved file, or null when the text is no base64 image data URI or the file cannot
     * be written.
     */
    public File save(String dataUri) {
        // A null text gives -1 here and is rejected below.
        int comma = dataUri == null ? -1 : dataUri.indexOf(',');
        // The header before the first comma must start with "data:image/" and end with ";base64",
        // as in "data:image/png;base64,AAAA".
        if (comma < 0 || !dataUri.startsWith("data:image/") || !dataUri.substring(0, comma).endsWith(";base64")) {
            Log.w(TAG, "not an image data URI");
            return null;
        }
        // The header ends in ";base64", so a ';' always comes before the comma; this yields e.g.
        // "image/png".
        String mimeType = dataUri.substring("data:".length(), dataUri.indexOf(';'));
        // "image/jpeg" becomes "jpg"; other subtypes are used as they are, so "image/png" becomes
        // "png".
        String extension = mimeType.equals("image/jpeg") ? "jpg" : mimeType.substring("image/".length());
        try {
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into
            // null.
            byte[] image = Base64.decode(dataUri.substring(comma + 1), Base64.DEFAULT);
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir != null && !dir.exists()) dir.mkdirs();
            // The millisecond timestamp keeps successive screenshots from overwriting one another.
            File file = new File(dir, "screenshot_" + System.currentTimeMillis() + "." + extension);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(image);
            } finally {
                out.close();
            }
            Log.i(TAG, "saved " + file);
            return file;
        } catch (IllegalArgumentException | IOException e) {
            Log.w(TAG, "screenshot not saved", e);
            return null;
        }
    }
}
