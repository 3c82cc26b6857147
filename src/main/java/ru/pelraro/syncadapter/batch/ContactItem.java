/*
 * Immutable value that carries one contact's names, email, avatar url and server id into
 * AccountContactsStore, which reads the package-visible fields directly; create is the only way to
 * build one.
 */
package ru.pelraro.syncadapter.batch;

/**
 * One address book entry as written to the system contacts; serverId identifies it across syncs.
 */
public final class ContactItem
{

	final String fullName;
	final String firstName;
	final String lastName;
	final String nick;
	final String email;
	final String avatarUrl;
	/**
	 * Written as SOURCE_ID in decimal text; stored raw contacts are matched to items by that
	 * string.
	 */
	final long serverId;

	private ContactItem(String fullName, String firstName, String lastName, String nick, String email,
			String avatarUrl, long serverId)
	{
		this.fullName = fullName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.nick = nick;
		this.email = email;
		this.avatarUrl = avatarUrl;
		this.serverId = serverId;
	}

	public static ContactItem create(String fullName, String firstName, String lastName, String nick,
			String email, String avatarUrl, long serverId)
	{
		return new ContactItem(fullName, firstName, lastName, nick, email, avatarUrl, serverId);
	}
}
