package app.imaging;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Names and writes the scaled images of ImageScaler.
 */
public final class ImageWriter {

    public final static ImageWriter INSTANCE = new ImageWriter();

    private ImageWriter() {
    }

    /**
     * The output file is outputDirName/outputName with the extension of the format; without an
     * output name the source file's name (less its extension) is used.
     */
    public String createOutputPath(Bitmap.CompressFormat compressFormat, String outputDirName, String outputName, File sourceFile) {
        String name = outputName;
        if (name == null || name.isEmpty()) {
            name = sourceFile.getName();
            // dot > 0 keeps names that start with a dot: ".hidden" stays as it is, and
            // "photo.final.png" becomes "photo.final".
            int dot = name.lastIndexOf('.');
            if (dot > 0) name = name.substring(0, dot);
        }
        String extension;
        if (compressFormat == Bitmap.CompressFormat.PNG) {
            extension = "png";
        } else if (compressFormat == Bitmap.CompressFormat.JPEG) {
            extension = "jpg";
        } else {
            extension = "webp";
        }
        // Example: JPEG, "/out", no output name, source "cat.heic" gives "/out/cat.jpg".
        return new File(outputDirName, name + "." + extension).getPath();
    }

    public void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality, String outputFileName) throws FileNotFoundException {
        FileOutputStream out = new FileOutputStream(outputFileName);
        try {
            bitmap.compress(compressFormat, quality, out);
        } finally {
            // The stream is closed whether compress returns or throws; an error while closing is
            // dropped.
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
