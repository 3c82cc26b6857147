package ru.pelraro.util.bitmapfun.upgrade;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileDescriptor;

/**
 * Base worker that decodes bitmaps from resources, files and file
 * descriptors, reusing bitmaps from the cache via inBitmap where supported.
 */
public abstract class BitmapDecoder extends ImageWorker {
    private static final String TAG = "ImageResizer";
    
    /**
     * @param context
     */
    public BitmapDecoder(Context context) {
        super(context);
    }

    /**
     * Decode and sample down a bitmap from resources to the requested width and
     * height.
     *
     * @param resId The resource id of the image data
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return A bitmap sampled down from the original with the same aspect
     *         ratio
     */
    private Bitmap decodeSampledBitmap(int resId, int reqWidth, int reqHeight) {

        return decodeSampledBitmapFromResource(resources, resId,
                reqWidth, reqHeight, getCacheFragment());
    }

    @Override
    protected Bitmap processBitmap(AccountInfo url, int reqWidth, int reqHeight, Context context, AvatarLoader cacheFragment) {
        // The info's toString is its url, which must be a decimal resource id; anything else
        // throws NumberFormatException.
        int resId = Integer.parseInt(String.valueOf(url));

        return decodeSampledBitmap(resId, reqWidth, reqHeight);
    }

    /**
     * Decode and sample down a bitmap from resources to the requested width and
     * height.
     *
     * @param res The resources object containing the image data
     * @param resId The resource id of the image data
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @param cacheFragment The ImageCache used to find candidate bitmaps for use with
     *            inBitmap
     * @return A bitmap sampled down from the original with the same aspect
     *         ratio
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res,
            int resId, int reqWidth, int reqHeight, ImageCacheFragment cacheFragment) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels;
        // calculateInSampleSize needs them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // If we're running on Honeycomb or newer, try to use inBitmap
        if (SdkVersionCheck.hasHoneycomb()) {
            // Runs after the bounds pass because applyReusableBitmap expects the out* fields
            // populated.
            BitmapDecoder.applyReusableBitmap(options, cacheFragment);
        }

        // Must be reset, or the second decode again returns no pixels and yields null.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decode and sample down a bitmap from a file to the requested width and
     * height.
     *
     * @param filename The full path of the file to decode
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @param cacheFragment The ImageCache used to find candidate bitmaps for use with
     *            inBitmap
     * @return A bitmap sampled down from the original with the same aspect
     *         ratio
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename,
            int reqWidth, int reqHeight, ImageCacheFragment cacheFragment) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // If we're running on Honeycomb or newer, try to use inBitmap
        if (SdkVersionCheck.hasHoneycomb()) {
            BitmapDecoder.applyReusableBitmap(options, cacheFragment);
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Decode a bitmap from a file descriptor at its full size. The requested
     * width and height are only used for logging.
     *
     * @param fileDescriptor The file descriptor to read from
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @param cacheFragment The ImageCache used to find candidate bitmaps for use with
     *            inBitmap
     * @return The decoded bitmap, or null if decoding failed
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(
            FileDescriptor fileDescriptor, int reqWidth, int reqHeight, ImageCacheFragment cacheFragment) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        
        Log.v(TAG, "decodeSampledBitmapFromDescriptor in : w = " + options.outWidth + ", h = " + options.outHeight);
        
        // Saved before the real decode overwrites the out* fields, so a failure log still shows
        // the source size.
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;

        // No sampling: decode at full size
        options.inSampleSize = 1;
        Log.v(TAG, "decodeSampledBitmapFromDescriptor sampleSize = " + options.inSampleSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        
        // If we're running on Honeycomb or newer, try to use inBitmap
        if (SdkVersionCheck.hasHoneycomb()) {
            BitmapDecoder.applyReusableBitmap(options, cacheFragment);
        }
        
        Bitmap bitmap = null;
        // Any exception in the full decode, for example one caused by an unsuitable inBitmap, is
        // logged and returned as null. The resource and file variants have no such guard.
        try {
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (Exception e) {
            Log.e(TAG, "error: inSampleSize = " + options.inSampleSize + "; out w = " 
                    + outWidth  + ", out h = " + outHeight
                    + "; reqW = " + reqWidth +  "; reqH = " + reqHeight, e);
        }
        return bitmap;
    }

    /**
     * @param options - BitmapFactory.Options with out* options populated
     */
    @TargetApi(11)
    private static void applyReusableBitmap(BitmapFactory.Options options, 
            ImageCacheFragment cacheFragment) {
        // Set even when no candidate is found, so every bitmap decoded here is mutable; inBitmap
        // only accepts mutable bitmaps.
        options.inMutable = true;

        // With no cache there is no reuse, but the result is still mutable.
        if (cacheFragment != null) {
            // Try and find a bitmap to use for inBitmap
            Bitmap inBitmap = cacheFragment.findReusableBitmap(options);
            
            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options}
     * object when decoding bitmaps using the decode* methods from
     * {@link android.graphics.BitmapFactory}. Starts from the smaller of the
     * width and height ratios and increases it while the sampled image has
     * more than twice the requested number of pixels.
     *
     * @param options An options object with out* params already populated (run
     *            through a decode* method with inJustDecodeBounds==true
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        Log.d(TAG, "calculateInSampleSize[rawWidht=" + width + ", rawHeight=" + height + "]");
        int inSampleSize = 1;

        // No sampling unless at least one side exceeds its request.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Example: 1000x200 requested at 100x100. The ratios are 10 and 2, so sampling starts
            // at 2. The cap is 20,000 and the image has 200,000 pixels. At 2 that leaves 50,000,
            // still over the cap, so it goes to 3 (about 22,222), then 4 (12,500), where it stops.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }
    
}
