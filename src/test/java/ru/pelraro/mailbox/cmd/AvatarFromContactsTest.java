/*
 * Instrumentation tests for looking up a device contact by email and reading its avatar through a
 * subclass of the local address book avatar command. Helpers add a contact under the test account
 * with AccountContactsStore, attach a PNG photo to its raw contact, and resolve contact and raw
 * contact ids through the contacts provider. Lookup tests call getContactId directly and treat
 * either ContactNotFoundException or IllegalArgumentException as a rejection; the load test runs
 * the whole command and checks its status and output.
 */
package ru.pelraro.mailbox.cmd;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.my.mail.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.pelraro.mailbox.cmd.server.ServerCommandTestBase;
import ru.pelraro.syncadapter.batch.AccountContactsStore;
import ru.pelraro.syncadapter.batch.BatchOperation;
import ru.pelraro.syncadapter.batch.ContactItem;
import ru.pelraro.util.bitmapfun.upgrade.AccountInfo;
import ru.pelraro.util.bitmapfun.upgrade.LoadAvatarFromLocalAdressbookCommand;
import ru.pelraro.util.bitmapfun.upgrade.LoadAvatarFromLocalAdressbookCommand.ContactNotFoundException;

public class AvatarFromContactsTest extends ServerCommandTestBase {

	/**
	 * Two hundred addresses that no helper inserts, from "email@test0" to "email@test199", must
	 * each be rejected; reaching fail means a contact was found.
	 */
	public void testNonExistingContactsWithEmails() {
		int count = 0;
		while (count < 200) {
			// Each command gets its own stream, though the lookup tests never read it.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			AccountInfo cls = new AccountInfo("url", "email@test"+String.valueOf(count), "name",
					90, "account");
			Context ctx = getInstrumentation().getTargetContext();
			AvatarLoadTestCommand command = new AvatarLoadTestCommand(out, ctx,
					cls);
			try {
				command.getContactId();
				fail("find non existing contact imageParameters=" + cls.toString());
			} catch (ContactNotFoundException e) {
				// ok
			} catch (IllegalArgumentException e) {
				// ok
			}
			count++;
		}
	}

    public void testInvalidEmailsNotFound() {
        // Malformed or empty addresses with stray commas and semicolons, each of which the lookup
        // must reject.
        String[] emailTemplates = new String[] {
                "aaaaaa,", "bbb@;", ",ccc;", "dddd;.", "", ",", "Use,,r", "user,", ",user ,"
        };
        for(String email : emailTemplates) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AccountInfo cls = new AccountInfo("url", email, "name",
                    90, "account");
            Context ctx = getInstrumentation().getTargetContext();
            AvatarLoadTestCommand command = new AvatarLoadTestCommand(out, ctx,
                    cls);
            try {
                command.getContactId();
                fail("find non existing contact imageParameters=" + cls.toString());
            } catch (ContactNotFoundException e) {
                // ok
            } catch (IllegalArgumentException e) {
                // ok
            }
        }
    }

	public void testNonExistingContactWithoutEmail() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Info created with only the URL argument must also be rejected by the lookup.
		AccountInfo cls = new AccountInfo("url");
		Context ctx = getInstrumentation().getTargetContext();
		AvatarLoadTestCommand command = new AvatarLoadTestCommand(out, ctx, cls);
		try {
			command.getContactId();
			fail("find non existing contact imageParameters=" + cls.toString());
		} catch (ContactNotFoundException e) {
			// ok
		} catch (IllegalArgumentException e) {
			// ok
		}
	}

	public void testExistingContactsLoad() {
		int count = 0;
		while (count < 5) {
			// Appending the loop counter gives five distinct addresses; for example, count 3 puts
			// "3" after the domain. Each address is inserted and must then be found.
			String email = "lal34534al@dsfs346346df.ru" + String.valueOf(count);
			createTestContact(email);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			AccountInfo cls = new AccountInfo("url", email, "name", 90,
					"account");
			Context ctx = getInstrumentation().getTargetContext();
			AvatarLoadTestCommand command = new AvatarLoadTestCommand(out, ctx,
					cls);
			try {
				command.getContactId();
			} catch (ContactNotFoundException e) {
				fail("not find existing contact imageParameters=" + cls.getEmail());
				break;
			} catch (IllegalArgumentException e) {
				fail("not find existing contact imageParameters=" + cls.getEmail());
			}
			count++;
		}
	}

	public void testNotExistingContactRejected() {
		// A different contact exists, so the lookup for an address not in contacts must end in one
		// of the two exceptions; returning from the catch skips the final fail.
		createTestContact("AAlal34534al@dsfs346346df.ru");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AccountInfo cls = new AccountInfo("url", "NOTEXIST_EMAIL", "name", 90,
				"account");
		Context ctx = getInstrumentation().getTargetContext();
		AvatarLoadTestCommand command = new AvatarLoadTestCommand(out, ctx, cls);
		try {
			command.getContactId();
		} catch (ContactNotFoundException e) {
			assertTrue(true);
			return;
		} catch (IllegalArgumentException e) {
			assertTrue(true);
			return;
		}
		fail(" find not existing contact imageParameters=" + cls.toString());
	}

	public void testAvatarLoadsForNewContact() {
		int count = 0;
		while (count < 10) {
			String email = "bblal34534al@dsfs346346df.ru" + String.valueOf(count);
			// The contact must be created before the photo insert, because the photo row is keyed
			// by the raw contact id found for this address.
			createTestContact(email);
			insertPhotoForContact(email);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			AccountInfo cls = new AccountInfo("url", email, "name", 90,
					"account");
			Context ctx = getInstrumentation().getTargetContext();
			AvatarLoadTestCommand command = new AvatarLoadTestCommand(out, ctx,
					cls);
			command.execute();
			// The command must finish with OK and write some avatar bytes to the stream.
			assertEquals(ServerRequest.Status.OK, command.getStatus());
			assertTrue(out.toByteArray().length > 0);
			count++;
		}
	}

	/**
	 * Attaches the default avatar resource, compressed as PNG at quality 100, as a super-primary
	 * photo data row of the contact's raw contact, and returns the encoded size in bytes.
	 */
	private long insertPhotoForContact(String email) {
		long rawContactId = findRawContactId(email);
		if (rawContactId == -1) {
			fail("raw contact id not found for:" + email);
			return 0;
		}
		Context ctx = getInstrumentation().getTargetContext();
		ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
		BitmapFactory
				.decodeResource(ctx.getResources(), R.drawable.default_ava)
				.compress(Bitmap.CompressFormat.PNG, 100, tempOut);
		byte[] photoData = tempOut.toByteArray();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(
				android.provider.ContactsContract.Data.CONTENT_URI)
				.withValue(
						android.provider.ContactsContract.Data.RAW_CONTACT_ID,
						rawContactId)
				.withValue(
						android.provider.ContactsContract.Data.IS_SUPER_PRIMARY,
						1)
				.withValue(
						android.provider.ContactsContract.Data.MIMETYPE,
						android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
				.withValue(
						android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO,
						photoData).build());
		// Provider errors from the batch are caught and ignored here, so the returned length does
		// not show whether the insert succeeded.
		try {
			ctx.getContentResolver().applyBatch(
					android.provider.ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
		} catch (OperationApplicationException e) {
		} finally {
			ops.clear();
		}
		return photoData.length;
	}

	/**
	 * Queues one contact for the address under the test account name through a BatchOperation and
	 * executes the batch before returning.
	 */
	private void createTestContact(String email) {
		Context ctx = getInstrumentation().getTargetContext();
		ContentResolver resolver = ctx.getContentResolver();
		BatchOperation batch = new BatchOperation(ctx, resolver);
		ContactItem record = buildContactRecord(email);
		AccountContactsStore.addContact(ctx, getAccount().name, record, 0,
				true, batch);
		batch.execute();
	}

	private ContactItem buildContactRecord(String email) {
		return ContactItem.create("fname", "name",
				"lname", "nick", email, "avatarurl", 0);
	}

	/**
	 * Resolves the aggregated contact id for an email through the Email lookup URI, taking the
	 * first row; returns -1 when the cursor is null or empty.
	 */
	protected long hasAccount(String email) {
		Context ctx = getInstrumentation().getTargetContext();
		Uri contactUri = Uri.withAppendedPath(
				android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
				Uri.encode(email));
		Cursor cursor = ctx.getContentResolver().query(contactUri,
				new String[] { android.provider.ContactsContract.Data.CONTACT_ID }, null,
				null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Also reached when the cursor has no rows, after the finally block has closed it.
		return -1;
	}

	/**
	 * Maps the email's contact id to the first raw contact row with that CONTACT_ID; -1 from
	 * either step means no match.
	 */
	long findRawContactId(String email) {

		Context ctx = getInstrumentation().getTargetContext();
		long contactId = hasAccount(email);
		if (contactId == -1)
			return -1;
		Cursor c = ctx.getContentResolver().query(
				android.provider.ContactsContract.RawContacts.CONTENT_URI,
				new String[] { BaseColumns._ID },
				android.provider.ContactsContract.RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId) }, null);
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		return -1;
	}

	/**
	 * Overrides getContactId only to delegate to the parent, so tests can call the lookup on its
	 * own without running the whole command.
	 */
	static class AvatarLoadTestCommand extends
			LoadAvatarFromLocalAdressbookCommand {
		public AvatarLoadTestCommand(OutputStream stream, Context context,
				AccountInfo info) {
			super(stream, context, info);
		}

		@Override
		public long getContactId() throws ContactNotFoundException {
			return super.getContactId();
		}
	}

}
