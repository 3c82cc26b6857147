/*
 * Instrumentation tests for ImageResizeUtils that check the sample size computed from one side and
 * from decoded bounds, that bound reads repeat, and that ImageResizer writes a result file only
 * for a large image. The bounds and resize tests read image files under /sdcard on the device and
 * need the test Context for each read or resize. A resize result is checked by reading its path
 * back through readImageBounds.
 */
package ru.pelraro.mailbox.cmd;

import android.graphics.BitmapFactory;
import android.test.AndroidTestCase;

import java.io.FileNotFoundException;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.resize.ImageResizeParams;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;

/**
 * AndroidTestCase supplies getContext(), which every call to readImageBounds and resize below
 * receives.
 */
public class ImageResizeTest extends AndroidTestCase{

    /**
     * Sample sizes for a 2000 limit: 2000 gives 1, 2100 to 3000 give 2, 4100 to 5900 give 3, and
     * 6000 and above give 4.
     */
    public void testSampleSizeFromDimensions() {
        int originalSize1 = 100;
        // A side well under the limit gives 1, so the image is decoded at full size.
        int sampleSize1 = ImageResizeUtils.calculateSampleSize(originalSize1, 2000);
        assertEquals(1, sampleSize1);
        assertEquals(1, ImageResizeUtils.calculateSampleSize(2000, 2000));
        assertEquals(2, ImageResizeUtils.calculateSampleSize(2100, 2000));
        assertEquals(2, ImageResizeUtils.calculateSampleSize(2400, 2000));
        assertEquals(3, ImageResizeUtils.calculateSampleSize(4100, 2000));
        assertEquals(3, ImageResizeUtils.calculateSampleSize(5000, 2000));
        // These asserts are not in size order; 3000 is the largest tested side that still gives 2.
        assertEquals(2, ImageResizeUtils.calculateSampleSize(3000, 2000));
        assertEquals(4, ImageResizeUtils.calculateSampleSize(6000, 2000));
        assertEquals(3, ImageResizeUtils.calculateSampleSize(5900, 2000));
        assertEquals(4, ImageResizeUtils.calculateSampleSize(6200, 2000));
        assertEquals(4, ImageResizeUtils.calculateSampleSize(7000, 2000));
    }

    /**
     * The larger side decides the result whatever the orientation: 5000x1000 gives 3, the same as
     * 1000x5000.
     */
    public void testSampleSizeFromOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 5000;
        // Both limits are 2000, so the larger of outWidth and outHeight alone decides the result
        // here.
        assertEquals(3, ImageResizeUtils.computeSampleSize(options, 2000, 2000));

        options.outWidth = 5000;
        options.outHeight = 1000;
        assertEquals(3, ImageResizeUtils.computeSampleSize(options, 2000, 2000));

        options.outWidth = 1000;
        options.outHeight = 2200;
        assertEquals(2, ImageResizeUtils.computeSampleSize(options, 2000, 2000));

        options.outWidth = 2200;
        options.outHeight = 1000;
        assertEquals(2, ImageResizeUtils.computeSampleSize(options, 2000, 2000));

        options.outWidth = 1000;
        options.outHeight = 2200;
        assertEquals(2, ImageResizeUtils.computeSampleSize(options, 2000, 2000));

        options.outWidth = 4200;
        options.outHeight = 1000;
        assertEquals(3, ImageResizeUtils.computeSampleSize(options, 2000, 2000));

        options.outWidth = 1000;
        options.outHeight = 4200;
        assertEquals(3, ImageResizeUtils.computeSampleSize(options, 2000, 2000));

        options.outWidth = 5500;
        options.outHeight = 5500;
        // A 5500x5500 square gives 3, the same as a single 5000 side, so a second large side does
        // not raise the result.
        assertEquals(3, ImageResizeUtils.computeSampleSize(options, 2000, 2000));
    }

    /**
     * Reading the bounds three times must give the same size each time, so a read must not use up
     * or change the source.
     */
    public void testCompressedFileOptions() {
        try {
            // The same params object is passed to all three reads, so any state it keeps between
            // reads would show up as a changed size.
            ImageResizeParams resizeParams = new ImageResizeParams("/sdcard/photo.png");

            BitmapFactory.Options options = ImageResizeUtils.readImageBounds(resizeParams, getContext());
            // The expected height and width match the photo.png file on the device; a missing file
            // ends the test through fail().
            assertEquals(500, options.outHeight);
            assertEquals(472, options.outWidth);

            BitmapFactory.Options options2 = ImageResizeUtils.readImageBounds(resizeParams, getContext());
            assertEquals(500, options2.outHeight);
            assertEquals(472, options2.outWidth);

            BitmapFactory.Options options3 = ImageResizeUtils.readImageBounds(resizeParams, getContext());
            assertEquals(500, options3.outHeight);
            assertEquals(472, options3.outWidth);
        } catch (FileNotFoundException e) {
            fail(e.toString());
        } catch (IOException e) {
            fail(e.toString());
        }
    }

    /**
     * A 200x100 image is below the resize threshold, so no result file is produced.
     */
    public void testTooSmallImageNotResized() {
        final ImageResizeParams resizeParams = new ImageResizeParams("/sdcard/photo-200-100.png");
        ImageResizeUtils.ImageResizer sizer = new ImageResizeUtils.ImageResizer(resizeParams);
        // The result path is read only after resize has returned.
        sizer.resize(getContext());
        // A null result path means no resized file was written.
        assertEquals(null, sizer.getResultPath());
    }

    public void testLargeImageResized() {
        final ImageResizeParams resizeParams = new ImageResizeParams("/sdcard/photo-3000-2000.png");
        ImageResizeUtils.ImageResizer sizer = new ImageResizeUtils.ImageResizer(resizeParams);
        sizer.resize(getContext());
        final String resultPath = sizer.getResultPath();
        assertNotNull(resultPath);

        // The output is read back through the same bounds reader, so the check uses the file's
        // real stored dimensions.
        ImageResizeParams resultParams = new ImageResizeParams(resultPath);
        try {
            BitmapFactory.Options options = ImageResizeUtils.readImageBounds(resultParams, getContext());
            // The limit is strict: each side of the result must be smaller than maxImageSize.
            assertTrue(options.outHeight < ImageResizeUtils.maxImageSize);
            assertTrue(options.outWidth < ImageResizeUtils.maxImageSize);
        } catch (IOException e) {
            // An IOException here is only printed, so a read failure at this point does not fail
            // the test.
            e.printStackTrace();
        }

    }


}
