/*
 * Checks that a mailto link and a multi-file share each resolve through the manifest to
 * FilledMailActivity and open it with the recipient, subject, body or attachment count filled in.
 * Each test signs in first and builds the activity only after confirming that the intent resolves
 * there.
 */
package ru.pelraro.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.my.mail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mailserver.MailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.ui.writemail.FilledMailActivity;

/** Job 10: a mailto: link or files shared from another app open compose, filled in, through the manifest's filters. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
    }

    private FilledMailActivity open(Intent intent) {
        // Resolving first makes a wrong intent filter fail here rather than in the field checks
        // below.
        assertEquals(FilledMailActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(FilledMailActivity.class, intent).setup().get();
    }

    @Test
    public void aMailtoLinkFillsTheFields() {
        FilledMailActivity activity = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@pelraro.ru?subject=Hi%20Bob&body=See%20you")));
        // An address given without a name appears with the address itself as the quoted display
        // name.
        assertEquals("\"bob@pelraro.ru\" <bob@pelraro.ru>", ((CompoundLetterView) activity.findViewById(R.id.to)).getRecipientsString());
        assertEquals("Hi Bob", ((TextView) activity.findViewById(R.id.subject)).getText().toString());
        // Only the start of the body is checked, so text after the decoded body and its newline
        // does not affect the result.
        assertTrue(((TextView) activity.findViewById(R.id.mailbox_create_new_body)).getText().toString().startsWith("See you\n"));
    }

    @Test
    public void sharedFilesBecomeAttachments() throws Exception {
        // Two empty temp files give the count label 2 files.
        List<Uri> files = List.of(Uri.fromFile(File.createTempFile("note", ".txt")), Uri.fromFile(File.createTempFile("photo", ".jpg")));
        FilledMailActivity activity = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(files)));
        assertEquals("2 files", ((TextView) activity.findViewById(R.id.mailbox_attach_count_label)).getText().toString());
    }
}
