/*
 * Instrumentation test that runs MergeFoldersCommand many times against the real folders table for
 * one account. It empties the table, merges nine folders, then a fifteen-folder list that extends
 * them, then twenty lists of one hundred folders with randomly shuffled indexes. It passes if none
 * of these runs throws, as nothing is asserted after the merges. tearDown empties the table again.
 */
package ru.pelraro.mailbox.content;

import android.test.AndroidTestCase;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.MergeFoldersCommand;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FoldersMergerTest extends AndroidTestCase {

    final private String accountName = "user@test.example";

    public void testFoldersMerger() throws Exception {
        AsyncDbHandler handler = new AsyncDbHandler();
        Dao<MailBoxFolder, Integer> foldersDao = MailContentProvider.getFoldersDao(mContext);
        // Starts from an empty table so rows left by earlier runs cannot affect the merges; the
        // assertion confirms it.
        foldersDao.deleteBuilder().delete();
        assertEquals(0, foldersDao.queryForAll().size());
        // All commands share one handler and DAO, and each is built and executed in turn.
        new MergeFoldersCommand(handler, foldersDao, getFoldersTest2(), accountName).execute();
        new MergeFoldersCommand(handler, foldersDao, getFoldersTest1(), accountName).execute();
        // Each pass builds a fresh shuffled list, so folder indexes change from one merge to the
        // next.
        for (int i = 0; i < 20; i++) {
            new MergeFoldersCommand(handler, foldersDao, getFoldersForDB(), accountName).execute();
        }
    }

    // 100 folders with shuffled indexes
    public List<MailBoxFolder> getFoldersForDB() {
        List<MailBoxFolder> list = new ArrayList<MailBoxFolder>();
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < 100; i++) {
            indexes.add(i);
        }
        // For example, if the shuffle puts 42 first, the folder with id 0 gets index 42; each
        // index from 0 to 99 is used exactly once.
        Collections.shuffle(indexes);
        for (int i = 0; i < 100; i++) {
           list.add(getTestFolder(i, indexes.get(i)));
        }
        return list;
    }

    public List<MailBoxFolder> getFoldersTest1() {
        List<MailBoxFolder> list = new ArrayList<MailBoxFolder>();
        // Ids skip values, and 7 comes before 6, while indexes run 0 to 14 in list order. The
        // first nine entries match getFoldersTest2 exactly; this list adds ids 15 and 17 through
        // 21.
        list.add(getTestFolder(2, 0));
        list.add(getTestFolder(4, 1));
        list.add(getTestFolder(5, 2));
        list.add(getTestFolder(7, 3));
        list.add(getTestFolder(6, 4));
        list.add(getTestFolder(8, 5));
        list.add(getTestFolder(9, 6));
        list.add(getTestFolder(10, 7));
        list.add(getTestFolder(11, 8));
        list.add(getTestFolder(15, 9));
        list.add(getTestFolder(17, 10));
        list.add(getTestFolder(18, 11));
        list.add(getTestFolder(19, 12));
        list.add(getTestFolder(20, 13));
        list.add(getTestFolder(21, 14));
        return list;
    }

    public List<MailBoxFolder> getFoldersTest2(){
        List<MailBoxFolder> list = new ArrayList<MailBoxFolder>();
        list.add(getTestFolder(2, 0));
        list.add(getTestFolder(4, 1));
        list.add(getTestFolder(5, 2));
        list.add(getTestFolder(7, 3));
        list.add(getTestFolder(6, 4));
        list.add(getTestFolder(8, 5));
        list.add(getTestFolder(9, 6));
        list.add(getTestFolder(10, 7));
        list.add(getTestFolder(11, 8));
        return list;
    }



    /**
     * Every test folder belongs to the same test account.
     */
    private  MailBoxFolder getTestFolder(long id, int index) {
        MailBoxFolder folder = new MailBoxFolder();
        folder.setId(id);
        folder.setIndex(index);
        folder.setAccountName(accountName);
        return folder;
    }

    @Override
    protected void tearDown() throws Exception {
        // Empties the table after each test so its folders do not carry over into later tests.
        Dao<MailBoxFolder, Integer> foldersDao = MailContentProvider.getFoldersDao(mContext);
        foldersDao.deleteBuilder().delete();
        super.tearDown();
    }
}
