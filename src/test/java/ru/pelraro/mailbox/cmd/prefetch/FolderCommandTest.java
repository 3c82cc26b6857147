/*
 * Builds a FolderCommand through the protected constructor. Checks that it keeps the exact mailbox
 * context instance and takes folder id 0 from it, and that setFolderId replaces the id.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.util.AndroidTestCaseWithTestData;

/**
 * Test of the FolderCommand functionality.
 *
 */
public class FolderCommandTest extends AndroidTestCaseWithTestData {

	private FolderCommand folderCommand;
	/**
	 * The 0L given here is the folder id that the setup test expects back from getFolderId().
	 */
	private BaseMailboxContext mailboxContext = new MockMailContext(new MailboxProfile(testData.getCurrentAccount()
			.getUserName(), testData.getCurrentAccount().getPassword()), 0L);

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		folderCommand = new FolderCommand(mContext, mailboxContext);
	}

	/**
	 * Tests folderId default value and mailboxContext
	 */
	@Override
	public void testAndroidTestCaseSetupProperly() {
		super.testAndroidTestCaseSetupProperly();
		// Uses identity comparison, so the command must keep the same context instance and not a
		// copy.
		assertTrue(folderCommand.getMailboxContext() == mailboxContext);
		assertTrue(folderCommand.getFolderId() == 0);
	}

	public void initTestData() {
		// Uses a nonzero id so the test can tell it apart from the 0 the constructor set.
		folderCommand.setFolderId(100500);
		assertTrue(folderCommand.getFolderId() == 100500);
		assertFalse(folderCommand.getFolderId() == 0);

	}
}
