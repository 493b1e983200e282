package app.imaging;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * use a provider Uri for an image source to create a downsized image at
 * a storage location and return the image Uri as a resize target.
 */
@SuppressWarnings("WeakerAccess")
public final class UriImageResizer {

    private int maxDimension = 1080;
    private final Context context;

    public UriImageResizer(Context context) {
        this.context = context;
    }

    private void log(String info) {
    }

    /**
     *
     * @param uri image source locator
     * @return resource locator
     */
    public Uri resizeImage(Uri uri) {
        // Format is decided before copying so the temp copy gets a matching .png or .jpg
        // extension.
        String imageFormat = getImageFormat(uri);
        File storageDir = this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            File srcImage = copyUriToFile(uri, imageFormat);
            if (null == srcImage) {
                // A null copy cannot happen as written, but if it did the caller would get the
                // source Uri back unchanged.
                return uri;
            }
            long srcLength = srcImage.length();

            log("storageDir:" + storageDir + "\nsrcImage:" + imageFormat + " " + srcImage + "\nsrcLength:" + srcLength);
            File dstFile = new ResizeRequestBuilder(this.context).setMaxDimension(this.maxDimension)
                    .setImageFormat(imageFormat)
                    .setOutputFilename("resized_image")
                    .setOutputDirPath(storageDir.getPath()).setSourceImage(srcImage).resize();
            // The source copy is only needed for the resize.
            srcImage.delete();

            log("resizedImage length: " + dstFile.length());

            log("resizedImage path: " + dstFile.getPath());

            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws IllegalArgumentException.
            Uri outUri = FileProvider.getUriForFile(this.context, "com.zenvavio.android.fileprovider", dstFile);

            log("resizedImage resizeUri: " + outUri);

            return outUri;
        } catch (FileNotFoundException nf) {
            FirebaseCrashlytics.getInstance().log("FileNotFoundException: " + uri);
        } catch (NullPointerException npe) {
            FirebaseCrashlytics.getInstance().log("NullPointerException: " + uri);
        }
        // Uri.EMPTY, not null, is returned on a missing file or null directory, so callers must
        // check for it.
        return Uri.EMPTY;
    }

    private File copyUriToFile(Uri uri, String imageFormat) throws FileNotFoundException {
        try {
            log("createSourceImage: " + uri);
            final File file = createImageFile(imageFormat);
            // Both streams are closed on every path, errors included.
            try (FileOutputStream out = new FileOutputStream(file);
                 InputStream inputStream = this.context.getContentResolver().openInputStream(uri)) {
                log("inputStream: " + inputStream);
                byte[] buf = new byte[1024];
                int len;
                int fileSize = 0;
                // A null stream skips the loop and leaves an empty temp file, which is still returned.
                while (inputStream != null) {
                    len = inputStream.read(buf);
                    // read returns -1 at end of stream; 0 is also taken as the end here.
                    if (len < 1) {
                        inputStream.close();
                        break;
                    }
                    out.write(buf, 0, len);
                    fileSize += len;
                }
                out.close();
                log("created source image: " + file.getPath() + " size: " + fileSize);
                return file;
            }
        } catch (Throwable throwable) {
            // Rethrows the original exception unwrapped, so FileNotFoundException still reaches
            // resizeImage's catch.
            throw sneakyThrow(throwable);
        }
    }

    private String getImageFormat(Uri uri) {
        String extension;

        //Check uri format to avoid null
        if (Objects.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
            //If scheme is a content
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            final String type = this.context.getContentResolver().getType(uri);
            extension = "";
            if (type != null) {
                final String extensionFromMimeType = mime.getExtensionFromMimeType(type);
                if (extensionFromMimeType != null) {
                    extension = extensionFromMimeType;
                }
            }
        } else {
            //If scheme is a File
            //This will replace white spaces with %20 and also other special characters. This will avoid returning null values on file name with spaces and special characters.
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }

        // Only "png" keeps PNG; any other or unknown extension, including the empty one, becomes
        // JPEG.
        return Objects.equals(extension, "png") ? "PNG" : "JPEG";
    }

    private File createImageFile(String imageFormat) throws IOException {
        File storageDir = this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String ext = Objects.equals(imageFormat, "PNG") ? ".png" : ".jpg";
        // createTempFile adds a unique infix, so repeated calls never overwrite earlier copies;
        // resizeImage deletes each copy once it is resized.
        return File.createTempFile("scaled_down", ext, storageDir);
    }

    // Rethrows any throwable without declaring it, so I/O failures of the copy pass through unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
