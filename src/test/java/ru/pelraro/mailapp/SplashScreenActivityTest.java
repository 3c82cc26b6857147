/*
 * Checks the first launch with no signed-in account: the app object must be a MailApplication with
 * a data manager, and the splash activity must start an activity that the manifest resolves to
 * EmailServiceChooserActivity. That chooser, built from the same intent, must then show its login
 * fragment.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.MailApplication;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void withNoAccountTheStartOpensTheServiceChooser() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MailApplication);
        assertNotNull(((MailApplication) app).getDataManager());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Runs the tasks posted to the main looper, so that a start the splash schedules, rather
        // than performs during setup, is recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent signIn = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(EmailServiceChooserActivity.class.getName(),
                app.getPackageManager().resolveActivity(signIn, 0).activityInfo.name);

        EmailServiceChooserActivity chooser = Robolectric.buildActivity(EmailServiceChooserActivity.class, signIn)
                .setup().get();
        assertNotNull(chooser.getSupportFragmentManager().findFragmentByTag(BaseAuthActivity.loginFragmentTag));
    }
}
