/*
 * Instrumentation tests that prefetch attachments for one folder and check that the right number
 * of attachment files end up on disk. setUp binds the data manager to the test profile and clears
 * the database helper cache, the data manager cache and the attachments directory.
 * prefetchAttachments then sets the folder, authorizes, and fetches the folder's messages from the
 * server. It runs BodiesPrefetch so that message contents and their attachment lists are stored,
 * and then runs AttachmentsPrefetch. Each test compares the result with the attachment count that
 * the test account data records for that folder; the empty-folder case expects zero.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachmentFiles;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandTestBase;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class AttachmentsPrefetchTest extends ServerCommandTestBase {
  private CommonDataManager dataManager;
  private Dao<MailMessage, Integer> mailsDao;

  @Override
  public void setUp() throws Exception {
    super.setUp();
    dataManager = ((MailApplication) getInstrumentation().getTargetContext().getApplicationContext()).getDataManager();
    dataManager.setAccount(getProfile());
    mailsDao = MailContentProvider.getMailsDao(getInstrumentation().getTargetContext());
    // Cache and file cleanup happens before each test, so files left over from an earlier test
    // cannot be counted.
    resetCaches();
  }

  @Override
  public void tearDown() throws Exception {
    dataManager = null;
    mailsDao = null;
    super.tearDown();
  }

  private void clearAttachmentsDir() {
    // The directory that is wiped is the "attachments" folder under the external cache path.
    String path = getAttachmentsCacheDir(getInstrumentation().getTargetContext()) + "/attachments/";
    deleteRecursively(new File(path));
  }

  private void resetCaches() {
    ((SqliteHelper)MailContentProvider.getDataBaseHelper(getInstrumentation().getTargetContext(), "com.my.mailbox.content")).clearCache();
    dataManager.clearCache();
    clearAttachmentsDir();
  }

  private void loadMessages(long folderId) {
    // The folder's messages are requested from the server. The two numeric arguments are passed
    // through unchanged.
    new CheckNewEmailsCommand((MailApplication) getInstrumentation().getTargetContext().getApplicationContext(), dataManager.getMailboxContext(), folderId, 0, 60) {

      @Override
      protected void onDone() {
        Log.v("AttachmentsPrefetchTest", "status = " + getStatus());
        // The status is logged before the parent's onDone runs.
        super.onDone();
      }
    }.execute();
  }

  private void prefetchBodies() {
    // Bodies must be stored before attachments are prefetched, because the attachment lists
    // counted later come from the stored content rows.
    new BodiesPrefetch(dataManager, dataManager.getMailboxContext()).execute();
  }


  private long countSavedAttachments() {
    final Dao<MailMessageContent,Integer> mailsContentDao = MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext());
    long downloaded = 0;
    try {
      // Walks every stored content row, not only those in the tested folder, and counts each
      // attachment whose file exists.
      for (MailMessageContent mailMessageContent : mailsContentDao.queryForAll()) {
        for (Attach attach : mailMessageContent.getAttachList()) {
          if (isAttachmentSaved(attach, mailMessageContent.getFrom())) {
            downloaded++;
          }
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return downloaded;
  }

  private boolean isAttachmentSaved(Attach attach, String sender) {
    // Checks for the file by the test profile's login, the sender address of the content, and the
    // attachment.
    return AttachmentFiles.isAttachDownloaded(getInstrumentation().getTargetContext(), getProfile().getLogin(), sender, attach);
  }

  public long prefetchAttachments(long folderId) {
    // The folder is set on the data manager before any command is built from its mailbox context.
    dataManager.setFolderId(folderId);
    authorize();
    loadMessages(folderId);
    prefetchBodies();
    new AttachmentsPrefetch(dataManager, dataManager.getMailboxContext()) {
      @Override
      protected void onDone() {
        super.onDone();
      }
    }.execute();

    // The count is taken as soon as the execute calls above return.
    return countSavedAttachments();
  }

  public void testInboxAttachments() {
    // The expected value is the attachment count recorded for the account's inbox.
    assertEquals(testAccounts.getCurrentAccount().getFolder("inbox").getAttachCount(), prefetchAttachments(testAccounts.getCurrentAccount().getFolder("inbox").getFolderId()));
  }

  public void testEmptyFolderAttachments() {
    assertEquals(0L, prefetchAttachments(testAccounts.getCurrentAccount().getEmptyFolder().getFolderId()));
  }

  public void testSentAttachments() {
    assertEquals(testAccounts.getCurrentAccount().getFolder("sent").getAttachCount(), prefetchAttachments(testAccounts.getCurrentAccount().getFolder("sent").getFolderId()));
  }

  public void testDraftAttachments() {
    assertEquals(testAccounts.getCurrentAccount().getFolder("drafts").getAttachCount(), prefetchAttachments(testAccounts.getCurrentAccount().getFolder("drafts").getFolderId()));
  }

  @SuppressLint("NewApi")
  private static String getAttachmentsCacheDir(Context ctx) {
    String result;
    // From SDK 8, uses the app's external cache dir. Earlier versions use a fixed path under
    // external storage.
    if (Build.VERSION.SDK_INT >= 8) {
      result = ctx.getExternalCacheDir().getAbsolutePath();
    } else {
      result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ru.pelraro.mailapp/cache";
    }
    return result;
  }

  public static void deleteRecursively(File root) {
    // listFiles returns null for a missing path or a plain file. In that case only root.delete is
    // attempted.
    final File[] files = root.listFiles();
    if (files != null) {
      for (File file : files) {
        // Children are deleted first, so every directory is empty by the time its own delete is
        // called. Delete results are not checked.
        if(file.isDirectory()) {
          deleteRecursively(file);
        } else {
          file.delete();
        }
      }
    }
    root.delete();
  }
}
