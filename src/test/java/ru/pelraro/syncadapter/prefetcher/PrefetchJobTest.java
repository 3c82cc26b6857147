/*
 * Drives PrefetcherSyncService.Adapter directly and checks what it stores: bodies in the mail
 * contents table and attachment files on disk. syncUntil acts as the sync loop. It runs main
 * looper tasks one by one and calls onPerformSync whenever ShadowContentResolver records more sync
 * requests than synced counts, so requests made during a run are executed too. signIn must come
 * first in each test, because it sets account, synced and contents, which the helpers use.
 */
package ru.pelraro.syncadapter.prefetcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.pelraro.MailApplication;
import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.mailbox.attachments.AttachmentFiles;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.PrefetcherStateListener;
import ru.pelraro.mailbox.net.RequestArbitor;

/** Job 17: the prefetch syncs the app requests store mail and attachments for offline reading, on Wi-Fi and a good battery. */
@RunWith(RobolectricTestRunner.class)
public class PrefetchJobTest extends StandInTest {

    /**
     * The authority that the prefetch syncs are requested and run under.
     */
    private static final String AUTHORITY = "com.my.mailbox.content";
    private final PrefetcherSyncService.Adapter adapter = new PrefetcherSyncService.Adapter(app);
    private Account account;
    /**
     * How many sync requests for account and AUTHORITY have been run or counted as run; a larger
     * count in the status means a request is pending.
     */
    private int synced;
    private Dao<MailMessageContent, Integer> contents;

    @Test
    public void aCheckNewWhileARequestRunsPrefetchesBodiesAndAttachmentFiles() throws Exception {
        signIn();
        CommonDataManager manager = ((MailApplication) app).getDataManager();
        manager.submitRequest(new CheckNewEmailsCommand(app, manager.getMailboxContext(), 0, 0, 60), 1, null);
        checkNew(); // the prefetch waits for the running request, then starts
        // 25 is the length of the report text checked below, so the loop waits until the file is
        // fully written, not just created.
        syncUntil(() -> report().length() == 25);
        Set<String> bodies = new TreeSet<>();
        for (MailMessageContent content : contents.queryForAll()) {
            bodies.add(content.getSubject() + ": " + content.getBodyPlain());
        }
        // A TreeSet sorts the subject: body pairs, so the order does not depend on storage order.
        assertEquals("[Concert tickets: Two seats in row 5 are yours., Lunch on Friday: Shall we meet at noon?\nBob, "
                + "Project plan: Milestones are in the shared doc., Quarterly report: The report is attached., "
                + "Re: Lunch on Friday: Noon is fine.]", bodies.toString());
        assertEquals("Sales grew by 4 percent.\n", new String(Files.readAllBytes(report().toPath())));
    }

    @Test
    public void noNetworkOrALowBatteryHoldsThePrefetchUntilBothAreBack() throws Exception {
        signIn();
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        checkNew();
        // Wi-Fi returns together with a low battery, so the battery alone must keep the prefetch
        // waiting.
        broadcast(new Intent(Intent.ACTION_BATTERY_LOW),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi()));
        assertEquals(0, contents.countOf());
        broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        syncUntil(() -> contents.countOf() == 5);
        assertEquals(5, contents.countOf());
    }

    /** Signs in on Wi-Fi with storage mounted; the syncs the sign-in requested count as run. */
    private void signIn() throws Exception {
        RequestArbitor.getInstance().clear(); // the singleton still holds requests of earlier tests' sandboxes
        account = StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi());
        // Requests the sign-in already made are counted as run, so syncUntil starts only later
        // ones.
        synced = ShadowContentResolver.getStatus(account, AUTHORITY, true).syncRequests;
        contents = MailContentProvider.getMailsContentDao(app);
    }

    private static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    /** The check-new sync that a refresh of the inbox requests. */
    private void checkNew() {
        Bundle extras = new Bundle();
        CheckNewPrefetcherEventHandler.putId(extras, 0);
        PrefetcherStateListener.setEventType(PrefetcherStateListener.PrefetcherEvent.СHECK_NEW, extras);
        // Run directly, like a requested sync, with the event type and id in its extras.
        adapter.onPerformSync(account, extras, AUTHORITY, null, new SyncResult());
    }

    private void broadcast(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            app.sendBroadcast(intent);
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits until the main looper is idle and every recorded sync request has been run.
        syncUntil(() -> main.isIdle() && ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests == synced);
    }

    /** Stands in for the sync manager: runs main looper tasks one at a time and each sync they request, until done (10 s at most). */
    private void syncUntil(Callable<Boolean> done) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Stops when done returns true or after ten seconds. It does not fail on timeout, so the
        // caller's next assertion reports it.
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
            if (status.syncRequests > synced) {
                synced = status.syncRequests;
                // Several new requests since the last run lead to one onPerformSync with the
                // extras the status holds. For example, with synced at 3 and a count of 5, the
                // sync runs once and synced becomes 5.
                adapter.onPerformSync(account, status.syncExtras, AUTHORITY, null, new SyncResult());
            } else if (main.isIdle()) {
                // When there is nothing to run on this thread, a short sleep lets work on other
                // threads progress.
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
        }
    }

    /** Where the attachment of "Quarterly report" (from Bob) is stored. */
    private File report() throws Exception {
        for (MailMessageContent content : contents.queryForAll()) {
            if ("Quarterly report".equals(content.getSubject())) {
                return new File(AttachmentFiles.getAttachmentDir(app, account.name, "bob@pelraro.ru", content.getId()), "report.txt");
            }
        }
        // A file that does not exist has length 0, so the wait on the report's length keeps going
        // until the message is stored.
        return new File("none");
    }
}
