/*
 * Tests the ad sections flow against the server StandInServer starts: the app's start queues adman
 * service intents, runAdman handles them synchronously, and the tests read the app's adman
 * database and the events the server recorded. One test follows a section into the promo screen
 * and checks its show and click events; the other counts how often a failing statistic is resent.
 */
package ru.pelraro.adman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mailserver.MailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.StandInServer;
import ru.pelraro.adman.database.DatabaseHelper;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.adman.entities.TimedItem;
import ru.pelraro.fragments.adapter.FolderListAdapter;
import ru.pelraro.ui.AllAppsPromoActivity;

@RunWith(RobolectricTestRunner.class)
public class AdmanJobTest {

    private final MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
    private MailServer server;

    /** Runs the adman requests the app started (the app's start asks for the sections). */
    private void runAdman() {
        // Drains every started service intent, skipping any whose action is not an adman one, and
        // handles each adman intent directly through onHandleIntent on the test thread.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() != null && intent.getAction().startsWith("ru.pelraro.adman.")) {
                Robolectric.buildIntentService(AdmanService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Starting the server also points the app's server settings at it, so the requests
        // runAdman handles go there.
        server = StandInServer.start(app);
        runAdman();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadsSectionsListsThemAndSendsEvents() {
        List<Section> sections = app.getAdmanDataBaseHelper().getSections();
        assertEquals(1, sections.size());
        // The single section's first banner is expected to carry the label Notes from the server's
        // seed data.
        assertEquals("Notes", sections.get(0).getBanners().get(0).getButtonText());

        FolderListAdapter folders = new FolderListAdapter(app, sections);
        // The last adapter item is taken as the footer section that opens the promo list.
        Section footer = (Section) folders.getItem(folders.getCount() - 1);
        ListView list = Robolectric.buildActivity(AllAppsPromoActivity.class,
                new Intent(app, AllAppsPromoActivity.class).putExtra(AllAppsPromoActivity.sectionExtra, footer))
                .setup().get().findViewById(R.id.listView);
        Banner tasks = (Banner) list.getItemAtPosition(0);
        assertEquals(Arrays.asList(1, "Tasks"), Arrays.asList(list.getCount(), tasks.getButtonText()));
        // Showing the row and clicking it each queue an event request; runAdman sends them, and
        // the server records them in that order.
        list.performItemClick(list.getChildAt(0), 0, 0);
        runAdman();
        assertEquals(Arrays.asList("show " + tasks.getDescription(), "click " + tasks.getDescription()), server.events());
    }

    @Test
    public void failedEventIsRetriedThreeTimesThenDropped() {
        DatabaseHelper db = app.getAdmanDataBaseHelper();
        // The statistic points at a path the server is expected not to answer successfully, so
        // each send fails.
        db.saveStatistic(new TimedItem("http://" + server.host() + "/none"));
        List<Integer> counts = new ArrayList<>();
        // Counts are gathered after each of four rounds; the expected 1, 2, 3 means the count
        // rises once per failed send and the entry is gone after the fourth round.
        for (int i = 0; i < 4; i++) {
            // Each round queues a sections load, whose handling is expected to resend the stored
            // statistic.
            BaseAdmanService.loadSections(app);
            runAdman();
            for (TimedItem item : db.getStatistics()) {
                counts.add(item.getCount());
            }
        }
        assertEquals(Arrays.asList(1, 2, 3), counts);
    }
}
