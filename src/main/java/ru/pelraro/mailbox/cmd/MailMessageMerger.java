/*
 * Merges mail messages of one folder and account into the local message table as a
 * DbMergerDelegate, casting each merger callback to MailMessage and handling it in a helper here.
 * Windowing, counting and trimming filter on both mFolder and account. The existence check, the
 * bulk delete of given messages and the update of an existing row filter on _id and account only.
 * Insertion tries create first; if that fails and the message already exists for the account, it
 * updates the stored row instead. mAdded, mChanged and mRemoved record the outcomes.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;

@Log.LogConfig(level = Log.Level.V, tag = "MailsMerger")
public class MailMessageMerger extends DbMergerDelegate {

    private static final Log log = Log.forClass(MailMessageMerger.class);

    private final long folderId;
    private final String accountName;

    @Override
    public boolean hasElement(Identifier element) {
        return containsMessage((MailMessage) element);
    }

    @Override
    public void onElementAdded(Identifier element, int position) {
        addMessage((MailMessage) element, position);
    }

    @Override
    public void onElementChanged(Identifier oldElement, Identifier newElement, int position) {
        updateMessage((MailMessage) oldElement, (MailMessage) newElement, position);
    }

    @Override
    protected PreparedQuery prepareQuery(QueryBuilder builder, Identifier topElm, Identifier bottomElm) throws SQLException {
        return buildQuery(builder, (MailMessage) topElm, (MailMessage) bottomElm);
    }

    @Override
    public int removeBottom(Identifier elm) {
        return deleteOlder((MailMessage) elm);
    }

    @Override
    public int removeTop(Identifier elm) {
        return deleteNewer((MailMessage) elm);
    }

    public MailMessageMerger(Dao<MailMessage, Integer> dao, long folderId, String accountName) {
        super(dao);
        this.folderId = folderId;
        this.accountName = accountName;
    }

    /**
     * Selects the window between the two elements inclusively, newest first. With topElement id
     * 120 and bottomElement id 100, it returns ids 120 down to 100 of this folder and account.
     * Both elements must be non-null.
     */
    protected PreparedQuery<MailMessage> buildQuery(QueryBuilder<MailMessage,
            Integer> queryBuilder, MailMessage topElement,
                                                    MailMessage bottomElement) throws SQLException {
        return queryBuilder
                .orderBy("_id", false)
                .where()
                .eq("mFolder", folderId)
                .and()
                .eq("account", accountName)
                .and()
                .le("_id", topElement.getId())
                .and()
                .ge("_id", bottomElement.getId())
                .prepare();
    }

    @Override
    public long getWholeDatasetSize() {
        try {
            return getDao().countOf(getDao().queryBuilder().setCountOf(true).where().eq("mFolder", folderId).and().eq("account", accountName).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return super.getWholeDatasetSize();
        }
    }

    /**
     * Deletes rows of the folder and account with _id strictly above newest's id, e.g. ids 121 and
     * up for newest 120. A null newest clears the folder. This does not add to mRemoved, and a
     * failure returns 0.
     */
    public int deleteNewer(MailMessage newest) {
        int result = 0;
        try {
            result = newest == null ? deleteAll()
                    : getDao().delete(getDao().queryBuilder()
                .orderBy("_id", false)
                .where()
                .eq("mFolder", folderId)
                .and()
                .eq("account", accountName)
                .and()
                .gt("_id", newest.getId())
                .and()
                .ne("_id", newest.getId())
                .query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every message of this folder and account and returns the count, or 0 if the delete
     * fails.
     */
    private int deleteAll() {
        int result = 0;
        try {
            result = getDao().delete(getDao().queryBuilder()
                .where()
                .eq("mFolder", folderId)
                .and().eq("account", accountName).query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes rows with _id strictly below oldest's id, e.g. ids up to 99 for oldest 100; a null
     * oldest clears the folder.
     */
    public int deleteOlder(MailMessage oldest) {
        int result = 0;
        try {
            result = oldest == null ? deleteAll() : getDao().delete(getDao().queryBuilder()
                .orderBy("_id", false)
                .where()
                .eq("mFolder", folderId)
                .and()
                .eq("account", accountName)
                .and()
                .lt("_id", oldest.getId())
                .and()
                .ne("_id", oldest.getId())
                .query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks the message up by _id and account without the folder filter, so a row with that id
     * under another folder of the same account counts as present. Returns false on query failure.
     */
    public boolean containsMessage(MailMessage element) {
        boolean result = false;
        try {
            result = getDao().queryBuilder()
                .where()
                .eq("_id", element.getId())
                .and().eq("account", accountName).query().size() != 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onElementsDeleted(List deleted, int index) {
        List<Object> ids = new ArrayList<>();
        for (MailMessage mailMessage : (List<MailMessage>) deleted) {
            ids.add(mailMessage.getId());
        }
        try {
            getDao().delete(getDao().queryBuilder().where().in("_id", ids).and().eq("account", accountName).query());
            mRemoved += deleted.size();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies newElement's generated id onto oldElement before the base change handling.
     */
    public void updateMessage(MailMessage oldElement, MailMessage newElement, int position) {
        oldElement.setGeneratedId(newElement.getGeneratedId());
        super.onElementChanged(oldElement, newElement, position);
    }

    /**
     * A failed create, such as for a row that already exists, is printed. If containsMessage then
     * finds the id under this account, the failure becomes an update of that row; otherwise
     * nothing is stored and no counter changes.
     */
    public void addMessage(MailMessage element, int position) {
        try {
            getDao().create(element);
            mAdded++;
        } catch (SQLException e) {
            try {
                getDao().queryBuilder().where().eq("_id", element.getId()).and().eq("account", accountName).query();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            if (containsMessage(element)) {
                updateExisting(element);
            }
        }
    }

    /**
     * Takes the generated id of the first stored row with the same _id and account, puts it on the
     * incoming message, updates that row and counts it in mChanged. If no row matches, nothing
     * happens.
     */
    private void updateExisting(MailMessage oldElement) {
        try {
            MailMessage existing = null;
            List<MailMessage> messages = getDao().queryBuilder()
                    .where()
                    .eq("_id", oldElement.getId()).and().eq("account", accountName).query();
            if (messages.size() > 0) {
                existing = messages.get(0);
                oldElement.setGeneratedId(existing.getGeneratedId());
                getDao().update(oldElement);
                mChanged++;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
