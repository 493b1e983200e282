/*
 * Shrinks an image file so its longer side equals a given maximum, keeping the aspect ratio, then
 * saves it through ImageWriter. Decoding reads the file twice, first for bounds only and then
 * fully, and the decoded bitmap is resized with Bitmap.createScaledBitmap. One shared instance is
 * exposed as INSTANCE.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;

@SuppressWarnings({"JavadocBlankLines", "WeakerAccess"})
public final class ImageScaler {


    // Doubles the sample size while both halved dimensions, divided by it, still reach the
    // request, so the result is always a power of two. For 4000x3000 and 1080x1080 the halves are
    // 2000x1500; the loop reaches 2, then stops because 2000/2 is below 1080.
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private boolean canReuseBitmap(Bitmap bitmap, BitmapFactory.Options options) {
        // Estimates the bytes a decode at the current sample size needs; for 4000x3000 at sample 2
        // in ARGB_8888 that is 2000*1500*4 = 12,000,000.
        int byteCount = (options.outWidth / options.inSampleSize) *
                (options.outHeight / options.inSampleSize) *
                getBytesPerPixel(bitmap.getConfig());
        boolean result;
        try {
            result = byteCount <= bitmap.getAllocationByteCount();
        } catch (NullPointerException e) {
            // If getAllocationByteCount throws a NullPointerException, capacity is taken as height
            // times row bytes instead.
            result = byteCount <= bitmap.getHeight() * bitmap.getRowBytes();
        }
        return result;
    }

    private int getBytesPerPixel(Bitmap.Config config) {
        // A null config counts as ARGB_8888, and any config not listed below also gets 4 bytes.
        if (config == null) config = Bitmap.Config.ARGB_8888;
        int bytesPerPixel;
        switch (config) {
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            case RGB_565:
                bytesPerPixel = 2;
                break;
            case ARGB_4444:
                bytesPerPixel = 2;
                break;
            default:
                bytesPerPixel = 4;
                break;
        }
        return bytesPerPixel;
    }

    private void log(String info) {
    }

    private Bitmap decodeScaledBitmap(int maxDimension, File sourceFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        Bitmap boundsBitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);

        int sourceWidth = options.outWidth;
        int sourceHeight = options.outHeight;
        float ratio = (float) sourceWidth / sourceHeight;

        log("original w:" + sourceWidth + " h:" + sourceHeight + " r:" + ratio + " s:" + options.inSampleSize);

        // The sample size is set only when the bounds pass returned no bitmap; otherwise that
        // returned bitmap may be reused as the decode target.
        if (boundsBitmap == null) {
            options.inSampleSize = calculateSampleSize(options, maxDimension, maxDimension);
        } else if (canReuseBitmap(boundsBitmap, options)) {
            options.inMutable = true;
            options.inBitmap = boundsBitmap;
            log("inBitmap = boundsBitmap");
        }

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);

        int w, h;
        if (sourceWidth > sourceHeight) {
            w = maxDimension;
            // For 4000x3000 and a maximum of 1080, ratio is 1.333 and the target becomes 1080x810;
            // a square source takes the else branch.
            h = Math.round(w / ratio);
        } else {
            h = maxDimension;
            w = Math.round(h / (1 / ratio));
            ratio = 1 / ratio;
        }
        log("target w:" + w + " h:" + h + " r:" + ratio + " s:" + options.inSampleSize);

        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public File scaleAndSave(int maxDimension, int quality, Bitmap.CompressFormat compressFormat, String outputDirName, String outputName, File sourceFile) throws FileNotFoundException {
        // Does output dir exist, if not create it.
        File outputDir = new File(outputDirName);
        if (!outputDir.exists()) outputDir.mkdirs();

        ImageWriter writer = ImageWriter.INSTANCE;

        String outputFileName = writer.createOutputPath(compressFormat, outputDirName, outputName, sourceFile);

        Bitmap scaledBitmap = decodeScaledBitmap(maxDimension, sourceFile);
        writer.writeBitmap(scaledBitmap, compressFormat, quality, outputFileName);
        return new File(outputFileName);
    }

    public final static ImageScaler INSTANCE = new ImageScaler();

    private ImageScaler() {
    }
}
