/*
 * Persisted mail contact: ORMLite maps the annotated fields to the contact table, and the
 * column-name constants let provider code address the same columns. The display name is derived
 * from last name, first name, nick and email in that priority and then cached; it feeds toString
 * and getNameWords. The two word strings are built lazily, from the email and from the display
 * name, and are kept in their own columns. Equality uses the id and the email, while hashing and
 * ordering use the email alone.
 */
package ru.pelraro.mailbox.content.contact;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.MediaStore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.Transliterator2;

@DatabaseTable(daoClass = ContactDao.class, tableName = Contact.TABLE_NAME)
public class Contact implements MediaStore.MediaColumns, Comparable<Contact>, Identifier<Long> {
	public static final String TABLE_NAME = "contact";
	public static final Uri CONTENT_URI = Uri.parse("content://" + ContactsProvider.AUTHORITY);
	public static final String CONTENT_URI_PATH = "contact";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.contacts.contact";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.contacts.contact";
	public static final String COL_NAME_NICK = "display_name";

	public static final String COL_NAME_PRIORITY = "priority";
	public static final String COL_NAME_NAME = "name";
	public static final String COL_NAME_LAST_NAME = "lastname";
	public static final String COL_NAME_EMAIL = "email";
	public static final String COL_NAME_ACCOUNT = "account";
	public static final String COL_NAME_NAME_WORDS = "name_words";
	public static final String COL_NAME_EMAIL_WORDS = "email_words";
	public static final String COL_NAME_ADDR_STR = "fullAddress";
	public static final String WORDS_SPLIT_REGEXP =   "@|\\s|,|;|-|\\.|\"";
	public static final String WORDS_DIVIDER = "*";


	public static String getEmailWords(String email) {
		email = email.toLowerCase();
		String result = "";
		Pattern p = Pattern.compile("^(.+)@.*");
		Matcher m = p.matcher(email);

		if (m.find()) {
			String local = m.group(1);
			String[] words = local.split(WORDS_SPLIT_REGEXP);

			result = getWordsWithDivider(local, words, email);
		}
		return result;
	}


	/**
	 * Starts with a divider and ends every token with one, so each token sits between two
	 * dividers. A local part that splits into one word is not repeated whole here, because it
	 * already appears as that word.
	 */
	private static String getWordsWithDivider(String local, String[] words, String email) {
		StringBuilder builder = new StringBuilder();
		builder.append(WORDS_DIVIDER);

		// getNameWords passes a null local part, so for names this branch never runs and the whole
		// name appears only once, at the end.
		if (words.length > 1 && local != null) {
			builder.append(local + WORDS_DIVIDER);
			builder.append(Transliterator2.getInstance().transliterate(local) + WORDS_DIVIDER);
		}


		for (String word : words) {
			builder.append(word + WORDS_DIVIDER);
			builder.append(Transliterator2.getInstance().transliterate(word) + WORDS_DIVIDER);
		}
		builder.append(email.toLowerCase()+WORDS_DIVIDER).append(Transliterator2.getInstance().transliterate(email).toLowerCase()+WORDS_DIVIDER);
		return builder.toString();
	}

	private static String getWordsWithDivider(String[] words, String email) {
		return getWordsWithDivider(null,words, email);
	}

	/**
	 * Example: "Petrov Ivan" splits into petrov and ivan, giving *petrov*, *ivan* and *petrov
	 * ivan*, each token followed by its Transliterator2 form. A leading separator yields an empty
	 * first token, and a null name throws NullPointerException.
	 */
	public static String getNameWords(String disname) {

		String emailLowerCase = disname.toLowerCase();
		return  getWordsWithDivider( emailLowerCase.split(WORDS_SPLIT_REGEXP), disname);
	}

	@Override
	public Long getId() {
		return mId;
	}

	@Override
	public void setId(Long mId) {
		this.mId = mId;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int mPriority) {
		this.mPriority = mPriority;
	}


	public String getAvatarUri() {
		return mAvatarUri;
	}

	public String getNick() {
		return mNick;
	}

	public void setNick(String nick) {
		this.mNick = nick;
	}

	public void setAvatarUri(String avatarUri) {
		this.mAvatarUri = avatarUri;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		this.mAccount = account;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String mLastName) {
		this.mLastName = mLastName;
	}

	public String getConnectData() {
		return mConnectData;
	}

	public void setConnectData(String mConnectData) {
		this.mConnectData = mConnectData;
	}

	/**
	 * Computed once and cached, so later calls to the name, nick or email setters leave it
	 * unchanged. Only setDisplayName replaces it, and setting it to null makes the next call
	 * recompute.
	 */
	public String getDisplayName() {
		if (mDisplayName == null) {
			mDisplayName = getDisplayName(mEmail, mName, mLastName, mNick);
		}
		return mDisplayName;
	}

	/**
	 * Picks the first non-empty choice. Both names give "last first", so Ivan and Petrov give
	 * "Petrov Ivan"; after that come the first name, the last name, the nick, and finally the
	 * email, which may itself be null.
	 */
	public static String getDisplayName(String mEmail2, String mName2, String mLastName2, String mNick2) {
		String name;
		if (mName2 != null && !mName2.equals("") && mLastName2 != null && !mLastName2.equals("")) {
			name = mLastName2 + " " + mName2;
		} else if (mName2 != null && !mName2.equals("")) {
			name = mName2;
		} else if (mLastName2 != null && !mLastName2.equals("")) {
			name = mLastName2;
		} else if (mNick2 != null && !mNick2.equals("")) {
			name = mNick2;
		} else {
			name = mEmail2;
		}
		return name;
	}

	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		this.mSelected = selected;
	}

	/**
	 * Generated by the database on insert, 0 before that, and compared in equals.
	 */
	@DatabaseField(columnName = _ID, generatedId = true)
	private long mId;

	@DatabaseField(columnName=COL_NAME_PRIORITY)
	private int mPriority;

	@DatabaseField(columnName = DATA)
	private String mAvatarUri;

	@DatabaseField(columnName=COL_NAME_NICK)
	private String mNick;

	/**
	 * Together with mAccount this forms a unique combination, so each account holds at most one
	 * row per email.
	 */
	@DatabaseField(columnName = COL_NAME_EMAIL, uniqueCombo = true)
	private String mEmail;

	@DatabaseField(columnName = COL_NAME_NAME)
	private String mName;

	@DatabaseField(columnName = COL_NAME_LAST_NAME)
	private String mLastName;

	@DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
	private String mAccount;

	/**
	 * Null means not yet built, and the getters fill it on first access. Changing the name or
	 * email afterwards does not rebuild these strings.
	 */
	@DatabaseField(columnName = COL_NAME_NAME_WORDS)
	private String mNameWords;

	@DatabaseField(columnName = COL_NAME_EMAIL_WORDS)
	private String mEmailWords;

	private String mDisplayName;
	private String mConnectData;

	private boolean mSelected;

	public Contact() {

	}

	public Contact(final String email, final String name, final String lastName, final String nick, final int priority, final String account) {
		this.mEmail = email;
		this.mName = name;
		this.mLastName = lastName;
		this.mNick = nick;
		this.mPriority = priority;
		this.mAccount = account;
		this.mNameWords = null;
		this.mEmailWords = null;
	}


	/**
	 * Hashes only the email; objects equal under equals share their email, so the hash contract
	 * holds.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mEmail == null) ? 0 : mEmail.hashCode());
		return result;
	}

	/**
	 * Requires both the generated id and the email to match, so an unsaved contact with id 0 is
	 * not equal to a stored row with the same email.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Contact))
			return false;
		Contact other = (Contact) obj;
		if (mId != other.mId)
			return false;
		if (mEmail == null) {
			if (other.mEmail != null)
				return false;
		} else if (!mEmail.equals(other.mEmail))
			return false;
		return true;
	}

	@SuppressLint("FieldGetter")
	@Override
	public String toString() {
		return getDisplayName() + "<" + getEmail() + ">";
	}

	/**
	 * Orders by email, and this contact's email must be non-null, or NullPointerException is
	 * thrown.
	 */
	@Override
	public int compareTo(Contact another) {
		return this.mEmail.compareTo(another.getEmail());
	}

	public String getEmailWords() {
		if (mEmailWords == null){
			mEmailWords =  getEmailWords(mEmail);
		}
		return mEmailWords;
	}

	/**
	 * Built from the display name, so a contact with no names and no nick is tokenised by its
	 * email.
	 */
	public String getNameWords() {
		if (mNameWords == null){
			mNameWords =  getNameWords(getDisplayName());
		}
		return mNameWords;
	}
}
