package app.imaging;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Collects the settings of one resize and runs it through ImageScaler.
 */
public final class ResizeRequestBuilder {

    private final Context context;
    /**
     * Defaults: longest side 1080, quality 90, JPEG.
     */
    private int maxDimension = 1080;
    /**
     * No setter changes quality, so every resize uses 90.
     */
    private int quality = 90;
    private String imageFormat = "JPEG";
    private String outputFilename;
    private String outputDirPath;
    private File sourceImage;

    public ResizeRequestBuilder(Context context) {
        this.context = context;
    }

    public ResizeRequestBuilder setMaxDimension(int maxDimension) {
        this.maxDimension = maxDimension;
        return this;
    }

    /**
     * "PNG" or "JPEG", the names of Bitmap.CompressFormat.
     */
    public ResizeRequestBuilder setImageFormat(String imageFormat) {
        // Checked only in resize(), where Bitmap.CompressFormat.valueOf throws
        // IllegalArgumentException for any other name; the match is case-sensitive, so "jpeg"
        // fails.
        this.imageFormat = imageFormat;
        return this;
    }

    public ResizeRequestBuilder setOutputFilename(String outputFilename) {
        this.outputFilename = outputFilename;
        return this;
    }

    public ResizeRequestBuilder setOutputDirPath(String outputDirPath) {
        this.outputDirPath = outputDirPath;
        return this;
    }

    public ResizeRequestBuilder setSourceImage(File sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    /**
     * Writes the resized image and returns its file. Without an output directory the app's cache
     * directory is used.
     */
    public File resize() throws FileNotFoundException {
        // Only null selects the cache directory; any other value, even an empty one, is used as
        // given.
        String dir = outputDirPath != null ? outputDirPath : context.getCacheDir().getPath();
        return ImageScaler.INSTANCE.scaleAndSave(maxDimension, quality,
                Bitmap.CompressFormat.valueOf(imageFormat), dir, outputFilename, sourceImage);
    }
}
