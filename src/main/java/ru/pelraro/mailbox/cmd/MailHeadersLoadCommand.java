/*
 * Extends the new-mail check for one folder with a cache probe, added through addCommandAtFront
 * when the folder loads. The probe reads one page of locally stored messages for the folder and
 * login. If it finds any, it clears the queued commands; if the page is empty and a nonzero cache
 * size was requested, it notifies the observer.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "MailHeadersLoader")
public class MailHeadersLoadCommand extends CheckNewEmailsCommand {
  private final long folderId2;
  private final DataManager.CacheEmptyObserver cacheEmptyObserver;
  private final int cacheSize;
  /**
   * Set by removeAllCommands and returned by loadPageSizeSetting, so callers can tell that the
   * queue was cleared.
   */
  private boolean removed;
  private static final Log LOG = Log
      .forClass(MailHeadersLoadCommand.class);
  String login;

  public MailHeadersLoadCommand(Context
								   context, MailboxContext mailboxContext, DataManager.CacheEmptyObserver cacheEmptyObserver, int cacheSize, int folderOffset) {
	super(context, mailboxContext, cacheSize, folderOffset);
	this.folderId2 = mailboxContext.getFolderId();
	this.login = mailboxContext.getProfile().getLogin();
	this.cacheEmptyObserver = cacheEmptyObserver;
	this.cacheSize = cacheSize;
  }

  @Override
  protected void loadFolder() {
    super.loadFolder();
    addCommandAtFront(new CacheEmptyCheckCommand());
  }

  @Override
  public void removeAllCommands() {
    removed = true;
    super.removeAllCommands();
  }

  public boolean loadPageSizeSetting() {
    return removed;
  }

  private class CacheEmptyCheckCommand extends Command {

    @Override
    protected void onExecute() {
      try {
        QueryBuilder queryBuilder = getMessagesDao()
            .queryBuilder();
        // Sorts newest first by _id and reads one page at the current offset; for example, page
        // size 20 and offset 40 reads rows 41 to 60 of this folder and account.
        queryBuilder.orderBy("_id", false).limit(
                (long) getPageSize()).offset((long)getOffset()).where().eq(
            "mFolder", folderId2)
            .and().eq("account", login);
        if (getDbHandler().queryBlocking(getMessagesDao(), queryBuilder).size() > 0) {
          removeAllCommands();
        } else if (cacheSize > 0 && cacheEmptyObserver != null) {
          cacheEmptyObserver.onCacheBecameEmpty();
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (SQLException e) {
        // A failed query also clears the queue, while interrupt or state errors are only printed.
        removeAllCommands();
        e.printStackTrace();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }

  }

}
