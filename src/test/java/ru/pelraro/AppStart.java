package ru.pelraro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * Starts the program under Robolectric (not one of the tests): the application, then the launcher
 * activity and each screen it opens, as Android would. Prints the visible texts of the screen that
 * shows and writes a PNG of it to target/start.png.
 * Run: mvn -B test -Dtest=AppStart [-Dmail.scheme=http -Dmail.host=127.0.0.1:PORT]
 * Without mail.host it starts the stand-in server (stubs/mailserver) itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The app's log output goes to the console along with the printed screen.
        ShadowLog.stream = System.out;
        String host = System.getProperty("mail.host");
        // Without mail.host a server is started locally and the app pointed at it; otherwise the
        // given scheme (http by default) and host are used.
        if (host == null || host.isEmpty()) {
            host = StandInServer.start(RuntimeEnvironment.getApplication()).host();
        } else {
            StandInServer.pointAt(RuntimeEnvironment.getApplication(), System.getProperty("mail.scheme", "http"), host);
        }
        System.out.println("servers: " + host);
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Runs what the splash screen posted, such as starting the next screen.
        ShadowLooper.idleMainLooper();
        Intent next;
        // Follows each screen that the one showing opens, as Android would.
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            ResolveInfo target = activity.getPackageManager().resolveActivity(next, 0);
            // An intent no activity of the app answers ends the walk on the current screen.
            if (target == null) {
                break;
            }
            // The class is loaded by the resolved name, so the walk follows each intent as the
            // system would resolve it.
            activity = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), next)
                    .setup().get();
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName());
        printTexts(root);
        // A real picture needs the NATIVE graphics mode set on this class.
        Bitmap bitmap = StandInTest.draw(activity);
        // The output stream does not create the directory.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }

    /**
     * Prints visible texts depth first; a view that is not VISIBLE skips its whole subtree, and an
     * empty text falls back to the hint.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + " (hint): " + ((TextView) view).getHint());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
