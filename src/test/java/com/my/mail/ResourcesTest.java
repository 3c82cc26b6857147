package com.my.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.view.slide.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void numericIdsInTheCodeNameTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("slide_info", context.getResources().getResourceEntryName(ResourceIds.ContentIds.contentId));
        assertEquals("pageWidth", context.getResources().getResourceEntryName(ResourceIds.StyleableIds.styleable[0]));
        assertEquals(R.attr.swipeExtension, ResourceIds.StyleableIds.styleable[9]);
    }

    @Test
    public void mainMailScreensInflate() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Mail_Theme);
        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout parent = new FrameLayout(context);
        assertNotNull(inflater.inflate(R.layout.mailbox_list_fragment, parent, false).findViewById(R.id.mail_list));
        assertNotNull(inflater.inflate(R.layout.mailview, parent, false));
        assertNotNull(inflater.inflate(R.layout.mailedit, parent, false).findViewById(R.id.attachments_gallery));
    }
}
