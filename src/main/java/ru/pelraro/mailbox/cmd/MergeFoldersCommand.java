/*
 * Merges server folders for one account into the local database through the generic merge command.
 * The delegate built here orders folders by ascending id on both sides: the comparator sorts the
 * server list and the query returns the account's local rows by "_id". It also copies generated
 * ids onto updated local rows and deletes local rows that fall outside the server range at either
 * end. Every delete is scoped to the account and adds its count to mRemoved.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@Log.LogConfig(level = Log.Level.I, tag = "MergeFolders")
public class MergeFoldersCommand extends MergeCmd<MailBoxFolder, Integer> {

	private final String accountName;
	/**
	 * Ascending by id; equal ids compare as 0.
	 */
	private final static Comparator<MailBoxFolder> idComparator = new Comparator<MailBoxFolder>()
	{
		@Override
		public int compare(MailBoxFolder lhs, MailBoxFolder rhs) {
			return (lhs.getId() > rhs.getId()) ? 1 : (rhs.getId() > lhs.getId() ? -1 : 0);
		}
	};

	private final static Log LOG = Log.forClass(MergeFoldersCommand.class);

	public MergeFoldersCommand(AsyncDbHandler asyncHandler,
			Dao<MailBoxFolder, Integer> dao,
			List<MailBoxFolder> folders, String account) {
                super(asyncHandler, dao, folders, true, true);
		accountName = account;
	}
	
	@Override
	protected ContentMerger.ContentMergerDelegate<MailBoxFolder, Integer> createMergerDelegate() {
		// The delegate is an anonymous subclass, so its helper methods reach accountName and
		// getDao() of the enclosing command.
		return new DbMergerDelegate(getDao(), idComparator) {

            @Override
            public boolean hasElement(Identifier element) {
                // Reports every folder as present.
                return containsElement((MailBoxFolder) element);
            }

            @Override
            public void onElementChanged(Identifier left, Identifier right, int pos) {
                // The local row takes the server folder's generated id before the base change
                // handling runs, so that handling works with the server's id.
                updateElement((MailBoxFolder) left, (MailBoxFolder) right, pos);
            }

			@Override
			protected PreparedQuery prepareQuery(final QueryBuilder queryBuilder, final Identifier siblingHead, final Identifier siblingTail)
					throws SQLException {
				// head and tail are passed through but not used by buildQuery.
				return buildQuery(queryBuilder, (MailBoxFolder) siblingHead, (MailBoxFolder)siblingTail);
			}

            @Override
            public int removeBottom(Identifier index) {
                return deleteFrom((MailBoxFolder) index);
            }

            @Override
            public int removeTop(Identifier index) {
                return deleteUpTo((MailBoxFolder) index);
            }

			// Selects all of this account's local folders in ascending "_id" order, so they line
			// up with idComparator.
			protected PreparedQuery<MailBoxFolder> buildQuery(
        			final QueryBuilder<MailBoxFolder, Integer> queryBuilder,
        			final MailBoxFolder head, final MailBoxFolder tail) throws SQLException {
				return queryBuilder
        			.orderBy("_id", true)
        			.where().eq("account", accountName).prepare();
        	}
        	
        	// Deletes local folders of this account up to the head's id, keeping the head
        	// itself; a null head removes every folder of the account.
        	public int deleteUpTo(final MailBoxFolder head) {
        		// Stays 0 if the delete throws, so a failed delete adds nothing to mRemoved.
        		int deleted = 0;
                try {
                	if (head == null) {
                		deleted = deleteAll();
                	} else {
		                	// Compares "_id" with the head's id and excludes the head itself.
		                	deleted = getDao().delete(getDao().queryBuilder()
		                			.orderBy("_id", true).where().eq("account", accountName)
		                			.and()
		                			.le("_id", head.getId())
		                			.and().ne("_id", head.getId()).query());
                	}
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Counts deletions from both the null-head path and the ranged path.
                mRemoved += deleted;
                return deleted;
        	}

             // Removes every local folder of this account; it does not touch mRemoved itself, its
             // callers do.
             private int deleteAll() {
                int deleted = 0;
			    try {
				    deleted = getDao().delete(getDao().queryForEq("account", accountName));
			    } catch (SQLException e) {
				    e.printStackTrace();
			    }
			    return deleted;
		    }

            // Removes this account's folders with ids above the tail's; e.g. tail id 5 deletes ids
            // 6 and up and keeps 5. A null tail removes every folder of the account.
            public int deleteFrom(final MailBoxFolder tail) {
                int deleted = 0;
                try {
                	if (tail == null) {
                		deleted = deleteAll();
                	} else {
                		deleted = getDao().delete(getDao().queryBuilder()
                			.orderBy("_id", true).where().eq("account", accountName)
                			.and()
                			.gt("_id", tail.getId())
                			.and().ne("_id", tail.getId()).query());
                	}
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                mRemoved += deleted;
                return deleted;
            }

            public boolean containsElement(final MailBoxFolder element) {
                return true;
            }

            public void updateElement(final MailBoxFolder fromLocal, final MailBoxFolder serverFolder, final int position) {
                // The server folder's generated id overwrites the local one.
                fromLocal.setGeneratedId(serverFolder.getGeneratedId());
                super.onElementChanged(fromLocal, serverFolder, position);
            }
		};
	}
	
}
