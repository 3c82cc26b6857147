package ru.pelraro.syncadapter.prefetcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import mailserver.MailServer;
import ru.pelraro.StandInServer;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.impl.PrefetcherStateListener;
import ru.pelraro.mailbox.net.RequestArbitor;

/** Job 17: a check-new sync on Wi-Fi prefetches headers and bodies for offline reading. */
@RunWith(RobolectricTestRunner.class)
public class PrefetchJobTest {

    @Test
    public void aCheckNewSyncOnWifiStoresTheMailForOfflineReading() throws Exception {
        RequestArbitor.getInstance().clear(); // the singleton still holds requests of earlier tests' sandboxes
        Application app = RuntimeEnvironment.getApplication();
        MailServer server = StandInServer.start(app);
        try {
            Account account = StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // A prefetch is held back while other requests run: let the sign-in's requests end first.
            Field running = RequestArbitor.class.getDeclaredField("runningCommands");
            running.setAccessible(true);
            StandInServer.await(() -> ((Set<?>) running.get(RequestArbitor.getInstance())).isEmpty());
            Bundle extras = new Bundle();
            CheckNewPrefetcherEventHandler.putId(extras, 0);
            PrefetcherStateListener.setEventType(PrefetcherStateListener.PrefetcherEvent.СHECK_NEW, extras);
            new PrefetcherSyncService.Adapter(app).onPerformSync(account, extras, "com.my.mailbox.content", null, new SyncResult());

            Dao<MailMessageContent, Integer> contents = MailContentProvider.getMailsContentDao(app);
            StandInServer.await(() -> contents.countOf() == 5);
            Set<String> bodies = new TreeSet<>();
            for (MailMessageContent content : contents.queryForAll()) {
                bodies.add(content.getSubject() + ": " + content.getBodyPlain());
            }
            assertEquals("[Concert tickets: Two seats in row 5 are yours., Lunch on Friday: Shall we meet at noon?\nBob, "
                    + "Project plan: Milestones are in the shared doc., Quarterly report: The report is attached., "
                    + "Re: Lunch on Friday: Noon is fine.]", bodies.toString());
            assertEquals("report.txt", MailContentProvider.getAttachDao(app).queryForAll().get(0).getFileName());
        } finally {
            server.stop();
        }
    }
}
