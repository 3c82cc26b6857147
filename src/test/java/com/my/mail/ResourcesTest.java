/*
 * Robolectric tests that the app's resources match the code that uses them: numeric ids in
 * ResourceIds resolve to the expected entries, every drawable in R and each font the font view
 * names loads and draws, and the main mail layouts inflate under the mail theme with their key
 * child views.
 */
package com.my.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.pelraro.fragments.view.FontTextView;
import ru.pelraro.util.TypefaceUtil;
import ru.pelraro.view.slide.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void numericIdsInTheCodeNameTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("slide_info", context.getResources().getResourceEntryName(ResourceIds.ContentIds.contentId));
        // Index 0 of the styleable array must be pageWidth and index 9 swipeExtension, which pins
        // the order the array is expected to have.
        assertEquals("pageWidth", context.getResources().getResourceEntryName(ResourceIds.StyleableIds.styleable[0]));
        assertEquals(R.attr.swipeExtension, ResourceIds.StyleableIds.styleable[9]);
    }

    @Test
    public void everyDrawableAndFontTheCodeNamesLoads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        // Reflection over R.drawable reaches every drawable field, so a newly added drawable is
        // covered without editing the test; getInt(null) works because the fields are static.
        for (Field field : R.drawable.class.getFields()) {
            Drawable drawable = context.getResources().getDrawable(field.getInt(null), context.getTheme());
            drawable.setBounds(0, 0, 48, 48);
            // Drawing into the 48 by 48 bitmap makes a drawable that cannot render fail here, not
            // only one that cannot be loaded.
            drawable.draw(canvas);
        }
        // Font indices 0 to 3 are checked; each file name comes from FontTextView and is looked up
        // under the fonts/ asset folder.
        for (int font = 0; font < 4; font++) {
            assertNotNull(TypefaceUtil.getTypeface(context, "fonts/" + FontTextView.getFontFileName(font)));
        }
    }

    @Test
    public void mainMailScreensInflate() {
        // Inflating through a context wrapped in the mail theme lets theme attributes the layouts
        // reference resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Mail_Theme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The parent with attachToRoot false supplies layout params without adding the inflated
        // view to it.
        FrameLayout parent = new FrameLayout(context);
        assertNotNull(inflater.inflate(R.layout.mailbox_list_fragment, parent, false).findViewById(R.id.mail_list));
        assertNotNull(inflater.inflate(R.layout.mailview, parent, false));
        assertNotNull(inflater.inflate(R.layout.mailedit, parent, false).findViewById(R.id.attachments_gallery));
    }
}
