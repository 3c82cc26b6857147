package ru.pelraro;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mailserver.MailServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.net.RequestArbitor;

/** A job test against the stand-in server: started before each test, with the app pointed at it, and stopped after. */
public abstract class StandInTest {

    /**
     * JUnit makes a new instance per test, so app is that test's sandbox application.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected MailServer server;

    @Before
    public void startServer() throws Exception {
        RequestArbitor.getInstance().clear(); // the singleton still holds requests of earlier tests' sandboxes
        server = StandInServer.start(app);
    }

    @After
    public void stopServer() {
        // Stopped after each test so the next one starts its own seeded server.
        server.stop();
    }

    /** Taps the settings entry with the key, as a user does; returns the intent it starts. */
    protected static Intent openSetting(String key) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        // Every row with the key is clicked; if none matches, the returned intent is null.
        for (int i = 0; i < list.getCount(); i++) {
            // Every row must be a Preference, or the cast fails.
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        return Shadows.shadowOf(settings).getNextStartedActivity();
    }

    /** Draws the activity's screen as a phone does (the test class needs native graphics); returns the picture. */
    protected static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Measured and laid out by hand at exactly 480 by 800 pixels before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Taps the view, which a user can do only while it is shown and enabled. */
    protected static void click(View view) {
        // performClick alone would also fire on a hidden or disabled view.
        assertTrue(view.isShown() && view.isEnabled());
        // False when the view has no click listener.
        assertTrue(view.performClick());
    }

    /** Taps the row with the label in the list dialog that shows, as a user does. */
    protected static void choose(int label) {
        // Lets the dialog show before its rows are searched.
        ShadowLooper.idleMainLooper();
        ArrayList<View> rows = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(rows, RuntimeEnvironment.getApplication().getString(label),
                View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view with the text; its parent must be the list.
        ListView list = (ListView) rows.get(0).getParent();
        list.performItemClick(rows.get(0), list.getPositionForView(rows.get(0)), 0);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the folder with the name in the mailbox's folder list. */
    protected static void openFolder(ListView folders, String name) {
        for (int i = 0; i < folders.getCount(); i++) {
            Object item = folders.getItemAtPosition(i);
            if (item instanceof MailBoxFolder && name.equals(((MailBoxFolder) item).getName())) {
                folders.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing folder fails the test with its name as the message.
        throw new AssertionError(name);
    }

    /** Subjects of the messages a list's adapter holds, in its order. */
    protected static List<String> subjectsOf(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows that are not messages are skipped.
            if (list.getItemAtPosition(i) instanceof MailMessage) {
                out.add(((MailMessage) list.getItemAtPosition(i)).getSubject());
            }
        }
        return out;
    }
}
