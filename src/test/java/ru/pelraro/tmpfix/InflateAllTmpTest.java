package ru.pelraro.tmpfix;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InflateAllTmpTest {
    @Test
    public void inflateAll() throws Exception {
        android.support.v4.app.FragmentActivity a = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).create().get();
        a.setTheme(com.my.mail.R.style.Mail_Theme);
        LayoutInflater inf = LayoutInflater.from(a);
        int fails = 0;
        for (Field f : com.my.mail.R.layout.class.getFields()) {
            try {
                FrameLayout p = new FrameLayout(a); p.setId(android.R.id.content); a.setContentView(p); inf.inflate(f.getInt(null), p, f.getName().matches("compound_letter_view|reg_error_container|reg_view"));
            } catch (Throwable t) {
                fails++;
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                System.out.println("FAIL " + f.getName() + ": " + t + " || root: " + c);
            }
        }
        System.out.println("FAILS " + fails);
    }
}
