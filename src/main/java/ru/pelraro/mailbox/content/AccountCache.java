/*
 * Caches mailbox profiles in memory by login; each change returns the content URI to notify, per
 * profile for put and remove, for all profiles on clear.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

public class AccountCache extends SimpleCacheImpl<MailboxProfile, String> {

	@Override
	public Uri put(String key, MailboxProfile value) {
		super.put(key, value);		
		return MailboxProfile.getContentUri(key);
	}
	
	@Override
	public Uri remove(String login) {
		super.remove(login);
		return MailboxProfile.getContentUri(login);
	}
	
	@Override
	public Uri clear() {
		super.clear();
		return MailboxProfile.getContentUri();
	}
	
	public List<MailboxProfile> getAll() {
		final Map<String, MailboxProfile> items = getItems();		
		// Sorts a new list, not the map's values, using MailboxProfile's natural ordering.
		final ArrayList<MailboxProfile> mailboxProfiles = new ArrayList<MailboxProfile>(items.values());
		Collections.sort(mailboxProfiles);
		return mailboxProfiles;
	}
	
}
