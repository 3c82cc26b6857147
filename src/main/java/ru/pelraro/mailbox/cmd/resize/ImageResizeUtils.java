/*
 * Scales, EXIF-rotates and re-encodes an image from an ImageSource into a PNG in the app cache,
 * aiming to keep both sides within maxImageSize and the file within maxFileSize.
 * ImageResizer.resize drives the work: prepareOptions reads only the bounds and picks an
 * inSampleSize from the larger of the dimension and file-size factors. compressImage then decodes
 * with that value and writes the PNG, and while the file is still too big it raises the sample
 * size and tries again. One Options object is mutated across all these steps, and the static
 * limits are public and mutable, so a change to them affects every later resize.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageResizeUtils {

    /**
     * compressImage gives up once retryCount exceeds this, so each resize makes at most three
     * attempts (counts 0, 1 and 2).
     */
    private static final int retryLimit = 2;
    /**
     * An image with either side below this many pixels is rejected as too small instead of being
     * resized.
     */
    public static int minImageSize = 180;
    public static int maxImageSize = 2000;
    /**
     * Byte limit for the written PNG, 3 MiB (3145728 bytes); it is also the target for the
     * file-size sample factor.
     */
    public static int maxFileSize = 3 * 1024 * 1024;

    /**
     * Returns 1 when the size fits; otherwise it adds 0.5 to the ratio and rounds. A 5 MiB file
     * against 3 MiB gives 1.67+0.5, so 2, while an exact 6 MiB gives 2.0+0.5 = 2.5, so 3.
     */
    public static int calculateSampleSize(long size, long maxFileSize) {
        if (size > maxFileSize) {
            // size ratio, rounded up
            return (int) Math.round(((float) size / (float) maxFileSize) + 0.5);
        }
        return 1;
    }

    /**
     * Expects options already filled by a bounds-only decode; outWidth and outHeight are only read
     * here.
     */
    public static int computeSampleSize(BitmapFactory.Options options,
            int maxWidth, int maxHeight) {
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int result = 1;
        // The larger ratio decides, so the tighter dimension wins. For 4000x3000 against 2000x2000
        // the ratios are 1.5 and 2.0, and round(2.0+0.5) gives 3.
        if (imageHeight > maxHeight || imageWidth > maxWidth) {
            final float heightRatio = (float) imageHeight / (float) maxHeight;
            final float widthRatio = (float) imageWidth / (float) maxWidth;
            result = (int) Math.round((heightRatio > widthRatio ? heightRatio : widthRatio) + 0.5);
        }
        return result;
    }

    public static BitmapFactory.Options readImageBounds(ImageSource imageSource, Context context) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag the decode fills outWidth and outHeight without allocating pixels, and
        // decodeStream returns null.
        options.inJustDecodeBounds = true;
        InputStream inputStream = null;
        try {
            inputStream = imageSource.openStream(context);
            BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        return options;
    }

    private static BitmapFactory.Options prepareOptions(ImageSource imageSource, Context context) throws IOException {
        BitmapFactory.Options options = readImageBounds(imageSource, context);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        options.inSampleSize = 1;
        // BitmapFactory leaves both dimensions at -1 when the stream cannot be decoded; resize
        // reports this exception as CANT_OPEN_SOURCE_FILE.
        if (options.outWidth == -1 & options.outHeight == -1) {
            throw new IOException("not image file");
        }

        if (imageWidth < minImageSize || imageHeight < minImageSize) {
            // -1 is a sentinel that ImageResizer.resize turns into IMAGE_SIZE_TOO_SMALL; it is
            // never passed to a decode.
            options.inSampleSize = -1;
        } else {
            int scaleBitmap;

            //scale with image dimensions
            scaleBitmap = computeSampleSize(options, maxImageSize, maxImageSize);

            int scaleSize = maxFileSize;

            //scale with file size
            int realSampleSize = calculateSampleSize(imageSource.getSize(), scaleSize);
            // The stronger reduction wins: a dimension factor of 3 and a size factor of 2 give 3.
            options.inSampleSize = Math.max(realSampleSize, scaleBitmap);
        }
        return options;
    }

    private static String compressImage(ImageSource imageSource, BitmapFactory.Options options, Context context, int retryCount) throws IOException {
        String resultImagePath = null;

        // Checked before any work, so the third nested retry returns null, and that null
        // propagates back through every caller.
        if (retryCount > retryLimit) {
            return null;
        }

        FileOutputStream fos = null;
        InputStream isImage = null;
        int rotationAngle = 0;
        final int quality = 80;
        try {
            final String path = imageSource.getPath();
            // Only sources that have a file path get EXIF rotation; URI-based sources are decoded
            // as stored.
            if (path != null) {
                rotationAngle = readExifRotation(path);
            }
            isImage = imageSource.openStream(context);
            // inJustDecodeBounds must be false by now, otherwise no bitmap comes back and the
            // method returns null.
            Bitmap scaledBitmap = BitmapFactory.decodeStream(isImage, null, options);

            if (scaledBitmap != null) {
                if (rotationAngle != 0) {
                    scaledBitmap = rotateBitmap(scaledBitmap, rotationAngle);
                }
                // Every call writes to the same cache file, so a retry overwrites the previous
                // attempt and a new resize overwrites an earlier result.
                final String tempFilePath = getTempFilePath(context);
                File outputFile = new File(tempFilePath);
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                outputFile.createNewFile();

                fos = new FileOutputStream(outputFile);
                // If compress returns false, the method falls through and returns null.
                if (scaledBitmap.compress(Bitmap.CompressFormat.PNG, quality, fos)) {

                    long resultFileSize = outputFile.length();
                    if (resultFileSize <= maxFileSize) {
                        return tempFilePath;
                    } else {
                        //need second compression
                        options.inSampleSize = options.inSampleSize * calculateSampleSize(outputFile.length(), maxFileSize);
                        resultImagePath = compressImage(imageSource, options, context, ++retryCount);
                    }
                }

            }
        } finally {
            // Both streams are closed only after any nested retry has returned, whether it
            // succeeded, returned null or threw.
            if (isImage != null) {
                isImage.close();
            }
            if (fos != null) {
                fos.close();
            }
        }

        return resultImagePath;

    }

    public static String getTempFilePath(Context context) throws IOException {
        // The name is fixed inside the cache directory, so a caller has to use or copy the file
        // before the next resize replaces it.
        return new File(context.getCacheDir(), "temp-avatar.png").getAbsolutePath();
    }

    /**
     * Maps only the three pure rotations to degrees. It returns 0 for normal, mirrored or
     * transposed orientations, for a missing tag, and when the EXIF data cannot be read.
     */
    public static int readExifRotation(String filePath) {
        int rotationAngle = 0;
        final File file = new File(filePath);
        ExifInterface exif;
        try {
            exif = new ExifInterface(file.getPath());
        } catch (IOException e) {
            return rotationAngle;
        }

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotationAngle = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotationAngle = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotationAngle = 270;
        }

        return rotationAngle;
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Builds a new, filtered bitmap from the rotation matrix; at 90 or 270 degrees the width
        // and height swap.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * COMPRESSED is reported whenever a result file exists, including for images that needed no
     * scaling. IMAGE_SIZE_TOO_SMALL and CANT_OPEN_SOURCE_FILE come from the bounds pass, before
     * any full decode.
     */
    public enum Status {
        /**
         * NO_NEED_COMPRESS: the image does not need to be compressed
         */
        NO_NEED_COMPRESS, COMPRESSED, ERROR_IN_COMPRESS_PROCESS, IMAGE_SIZE_TOO_SMALL, CANT_OPEN_SOURCE_FILE
    }

    public static class ImageResizer {

        private final ImageSource source;
        /**
         * Set only by the compression branches of resize; an early return leaves whatever an
         * earlier call stored.
         */
        private String resultPath = null;

        public ImageResizer(ImageSource source) {
            this.source = source;
        }

        public Status resize(Context context) {
            Status status;
            final BitmapFactory.Options options;
            try {
                options = prepareOptions(source, context);
            } catch (IOException e) {
                return Status.CANT_OPEN_SOURCE_FILE;
            }
            if (options.inSampleSize == -1) {
                return Status.IMAGE_SIZE_TOO_SMALL;
            }
            // A sample of 1 means neither limit was exceeded, yet the image is still decoded,
            // rotated and written as PNG. NO_NEED_COMPRESS is reported only when that produces no
            // file or throws.
            if (options.inSampleSize == 1) {
                //image need not be compressed
                try {
                    // Needed because these options come from the bounds-only pass.
                    options.inJustDecodeBounds = false;
                    resultPath = compressImage(source, options, context, 0);
                    status = resultPath == null ? Status.NO_NEED_COMPRESS : Status.COMPRESSED;
                } catch (IOException e) {
                    status = Status.NO_NEED_COMPRESS;
                }
            } else {
                try {
                    options.inJustDecodeBounds = false;
                    resultPath = compressImage(source, options, context, 0);
                    // Here a null path means that the decode, the PNG write or every retry failed.
                    status = resultPath == null ? Status.ERROR_IN_COMPRESS_PROCESS : Status.COMPRESSED;
                } catch (IOException e) {
                    status = Status.ERROR_IN_COMPRESS_PROCESS;
                }
            }
            return status;
        }

        public String getResultPath() {
            return resultPath;
        }
    }

}
