/*
 * Suggests address-book contacts for a typed query in an Android drop-down. When the filter runs,
 * collectSuggestions gathers matches from the contacts content provider (one query per
 * SudggestionType) and from SystemContactsProviderHelper into a set deduplicated by email, and
 * demotes email-word matches whose local part lacks the query. performFiltering then drops ignored
 * addresses, groups the rest by type in declaration order with each group sorted by descending
 * priority, and keeps at most MAX_RESULTS. publishResults stores that list, and getView draws each
 * entry with the matched text underlined and an avatar. The filter's lastQuery is the shared state
 * that lets getView underline the same normalized query.
 */
package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;
import ru.pelraro.util.Transliterator;
import ru.pelraro.util.Transliterator2;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

/**
 * Contact suggestion adapter with transliteration abilities
 */
@Log.LogConfig(level = Log.Level.D, tag = "AddressbookAutoCompleteAdapter")
public class AddressbookAutoCompleteAdapter extends BaseAdapter implements Filterable {

	private static final Log LOG = Log.forClass(AddressbookAutoCompleteAdapter.class);
	/**
	 * Orders suggestions by descending priority; shared by every filterByType call.
	 */
	private static SuggestionComparator SORTER = new SuggestionComparator();

	/**
	 * Caps each provider query, each type group and the final list.
	 */
	private static final int MAX_RESULTS = 35; 
	
	/**
	 * Match kinds from strongest to weakest. performFiltering emits groups in declaration order,
	 * collectSuggestions keeps the entry from the earliest type queried for an email, and
	 * querySuggestions takes the first matching type, so reordering constants changes ranking.
	 */
	public static enum SudggestionType {
		EMAIL_WORD_START_WITH(0),
		NAME_WORD_START_WITH(0),		
		
		EMAIL_WORD_CONTAIN(1),
		NAME_WORD_CONTAIN(2),

		EMAIL_CONTAIN(3),
		NAME_CONTAIN(4),
		
		;
		
		/**
		 * Lower rank means a stronger match; both word-start kinds share 0.
		 */
		private final int rank;

		SudggestionType(int rank) {
			this.rank = rank;
		}
		
		public int getRank() {
			return rank;
		}
		
		/**
		 * Word-start and word-contain kinds share the same clause and differ only in the arguments
		 * from getSelectionArgs. Each clause has two placeholders: the query, then its
		 * transliteration.
		 */
		public String getWhereClause() {
			String whereClause = null;
			switch (this) {
			case EMAIL_WORD_START_WITH:
				whereClause = "email_words LIKE ? OR email_words LIKE ?";
				break;

			case NAME_WORD_START_WITH:
				whereClause = "name_words LIKE ? OR name_words LIKE ?";
				break;
				
			case EMAIL_WORD_CONTAIN:
				whereClause = "email_words LIKE ? OR email_words LIKE ?";
				break;
				
			case NAME_WORD_CONTAIN:
				whereClause = "name_words LIKE ? OR name_words LIKE ?";
				break;

			case EMAIL_CONTAIN:
				whereClause = "email LIKE ? OR email LIKE ?";
				break;				
				
			case NAME_CONTAIN:
				whereClause = "display_name LIKE  ?  OR display_name LIKE  ?";
				break;
			}
			// Inserts the ESCAPE clause after the first condition only. For example, "email LIKE ?
			// OR email LIKE ?" becomes "email LIKE ? ESCAPE '/' OR email LIKE ?". " OR " contains
			// no regex metacharacters, so replaceFirst matches it literally.
			return whereClause.replaceFirst(" OR ", ESCAPE_CLAUSE + " OR ");
		}

		
		/**
		 * Escapes % and _ with "/" so user input matches literally. Example: "a_b" becomes "a/_b".
		 * Only the first LIKE condition carries the ESCAPE clause; the transliterated one is not
		 * escaped.
		 */
		public String[] getSelectionArgs(String query) {
			String[] selectionArgs = null;
			query = query.replaceAll("%", ESCAPE_CHAR + "%").replaceAll("_", ESCAPE_CHAR + "_");
			// The transliterated form fills the second placeholder of each where clause.
			String transliteratedQuery = Transliterator2.getInstance().transliterate(query);
			
			switch (this){
			case EMAIL_CONTAIN:
			case EMAIL_WORD_CONTAIN:
			case NAME_WORD_CONTAIN:
			case NAME_CONTAIN:
				// Plain substring patterns; query "iv" gives "%iv%".
				selectionArgs = new String[] {"%" + query + "%", "%" + transliteratedQuery + "%"};
				break;
				
			case NAME_WORD_START_WITH: 
			case EMAIL_WORD_START_WITH:
				// A '*' must sit directly before the query, the same marker matchesType checks for
				// a word start. Query "iv" gives "%*iv%", which matches a word list containing
				// "*ivan" but not one containing only "*maxiv".
				selectionArgs = new String[] {"%*" + query + "%", "%*" + transliteratedQuery + "%"};
				break;
			}
			return selectionArgs;
		}

		/**
		 * Same constants and order as values(); collectSuggestions and querySuggestions iterate in
		 * this order.
		 */
		public static SudggestionType[] allTypes() {
			return new SudggestionType[] {
					EMAIL_WORD_START_WITH,
					NAME_WORD_START_WITH,
					
					EMAIL_WORD_CONTAIN,
					NAME_WORD_CONTAIN,
					
					EMAIL_CONTAIN,
					NAME_CONTAIN,					
			};
		}
	}
	
	static class SuggestionComparator implements Comparator {
		
		@Override
		public int compare(Object obj1, Object obj2) {
			return compareByPriority((Suggestion)obj1, (Suggestion)obj2);
		}
		
		public int compareByPriority(Suggestion sug1, Suggestion sug2) {			
			// Arguments are swapped to get descending order: priorities 7 and 3 put 7 first.
			return sug2.priority.compareTo(sug1.priority);
		}
		
	}
	
	/**
	 * Identity is the email alone. Two suggestions with the same address are equal whatever their
	 * name, priority or type, so a HashSet keeps only the first one added. email must be non-null
	 * for hashCode and equals.
	 */
	public static class Suggestion {
		public String displayName;
		public String email;
		public Integer priority;
		public SudggestionType type;
		
		
		public Suggestion(String email, String displayName, int priority, SudggestionType type) {
			this.displayName = displayName;
			this.email = email;
			this.priority = priority;
			this.type = type;
		}
		
		public Suggestion(Contact contact, SudggestionType type) {
			super();
			this.email = contact.getEmail();
			this.displayName = contact.getDisplayName();
			this.priority = contact.getPriority();
			this.type = type;
		}

		@Override
		public int hashCode() {
			return email.hashCode();			
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null || getClass() != obj.getClass()) {
			    return false;
			}
			return email.equals(((Suggestion) obj).email);
		}
		
		@Override
		public String toString() {
			return email + " : " + displayName + " : " + priority + " : " + type;
		}
	}
	
	/**
	 * Runs the contact lookup for the drop-down. Filter calls performFiltering off the UI thread,
	 * while filterNow runs it synchronously on the caller's thread.
	 */
	public class SuggestionFilter extends Filter {
		/**
		 * Normalized text of the most recent non-null constraint; getView reads it to underline
		 * matches.
		 */
		String lastQuery = "";
		
		protected SuggestionFilter() {
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults;
			if (null == constraint) {
				filterResults = new FilterResults();
			} else {
				// Lowercases, removes every character with code 8203, and trims. Blank input
				// yields empty results whose values are null.
				lastQuery = constraint.toString().toLowerCase().replace(String.valueOf((char) 8203), "").trim(); 
				if (lastQuery.length() == 0) {
					filterResults = new FilterResults();
				} else {
					// Copied from the deduplicated set so entries can be removed while iterating.
					List<Suggestion> suggestions = new ArrayList<Suggestion>(collectSuggestions(lastQuery));
					Iterator<Suggestion> iterator = suggestions.iterator();
					while (iterator.hasNext()) {
						Suggestion sug = iterator.next();
						// addIgnoredEmail stores lowercased addresses; each email is compared
						// exactly as stored.
						if (ignoredEmails.contains(sug.email)) {
							iterator.remove();			
						}
					}					
					
					List<Suggestion> matchedContacts = new ArrayList<Suggestion>();
					SudggestionType[] allTypes= SudggestionType.values();
					// Adds type groups in declaration order until at least MAX_RESULTS are
					// collected. Example: 20 EMAIL_WORD_START_WITH and 30 NAME_WORD_START_WITH
					// suggestions give 50 after the second group, so the loop stops, and the cut
					// keeps all 20 email-start entries plus the 15 highest-priority name-start
					// ones.
					for (SudggestionType type : allTypes) {
						matchedContacts.addAll(filterByType(suggestions, type, MAX_RESULTS));
						if(matchedContacts.size() >= MAX_RESULTS) {
							break;
						}
					}
					// Every suggestion has exactly one type, so matchedContacts never holds fewer
					// than min(suggestions.size(), MAX_RESULTS) entries and this cut stays in
					// range.
					return toFilterResults(matchedContacts.subList(0, Math.min(suggestions.size(), MAX_RESULTS)));
				}	
			}
			return filterResults;
		}

		private FilterResults toFilterResults(List<Suggestion> values) {
			FilterResults filterResults = new FilterResults();
			filterResults.values = values;
			filterResults.count = values.size();
			return filterResults;
		}


		/**
		 * Takes the first limit suggestions of the type in list order and sorts only those. With
		 * more than limit matches, which ones are kept depends on the set's iteration order rather
		 * than on priority.
		 */
		private Collection<Suggestion> filterByType(List<Suggestion> suggestions, SudggestionType type, int limit) {
			List<Suggestion> typedList = new ArrayList<Suggestion>();
			for (Suggestion suggestion : suggestions) {
				if (!suggestion.type.equals(type)) {
					continue;
				}
				typedList.add(suggestion);
				if (typedList.size() >= limit) {
					break;
				}
			}
			Collections.sort(typedList, SORTER);

			return typedList;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// values is null when the query was null or blank; getCount treats that as zero items.
			suggestions = (List<Suggestion>) results.values;
			// An empty result invalidates the data set; any other result reports a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();				
			}
		}
		
		/**
		 * Filters synchronously without publishResults, so the adapter's list is untouched.
		 * Returns null for a null or blank constraint.
		 */
		public List<Suggestion> filterNow(CharSequence constraint) {
			FilterResults filterResults = performFiltering(constraint);
			@SuppressWarnings("unchecked")
			List<Suggestion> values = (List<Suggestion>) filterResults.values;
			return values;
		}
		
	}
	
	/**
	 * getSelectionArgs puts this prefix before % and _ in the query.
	 */
	private static final String ESCAPE_CHAR = "/";
	/**
	 * Appended after the first LIKE condition of each where clause.
	 */
	private static final String ESCAPE_CLAUSE = " ESCAPE '" + ESCAPE_CHAR + "'";
	
	/**
	 * Layout for getDropDownView. It stays 0 until setDropDownResource is called, so it must be
	 * set before drop-down views are built.
	 */
	private int dropDownResource;
	/**
	 * 0 means the whole drop-down item view is the TextView; otherwise this is the id of a
	 * TextView inside that view.
	 */
	private int textViewResourceId = 0;
	private LayoutInflater inflater;
	/**
	 * Current results; publishResults replaces the whole list, and the value may be null.
	 */
	private List<Suggestion> suggestions;
	private SuggestionFilter filter;
	/**
	 * Addresses excluded from results. addIgnoredEmail and removeIgnoredEmail lowercase their
	 * argument before use.
	 */
	public  Set<String> ignoredEmails = new HashSet<String>();
	/**
	 * Receives clicks on drop-down item views built by createItemView.
	 */
	private AdapterView.OnItemClickListener itemClickListener;
	private final Context context;
	private final MailImageLoader imageLoader;
	private final int avatarSize;
	
	@Override
	public Object getItem(int position) {
		return getSuggestion(position);
	}

	/**
	 * textViewResourceId is passed as 0, so createItemView treats each drop-down item view itself
	 * as a TextView. The application context must be a MailApplication, since it supplies the
	 * avatar loader.
	 */
	public AddressbookAutoCompleteAdapter(Context context) {
		
		initAdapter(context, R.layout.mailbox_addressbook_autocomplete_list_item, 0);
		this.context = context;
		imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
		// getDimension returns pixels as a float; the cast truncates it.
		avatarSize = (int) context.getResources().getDimension(R.dimen.mail_list_item_avatar_size);
	}

	private void initAdapter(Context context, int resource, int textViewResourceId) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		suggestions = new ArrayList<Suggestion>();
        this.textViewResourceId = textViewResourceId;
	}
	
	public void addIgnoredEmail(String email) {
		ignoredEmails.add(email.toLowerCase());
	}
	
	public void removeIgnoredEmail(String email) {
		// Lowercased to match how addIgnoredEmail stores addresses.
		email = email.toLowerCase();
		ignoredEmails.remove(email);
	}
	
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The null check is needed because publishResults stores null for a blank query.
		return suggestions != null ? suggestions.size() : 0;
	}

	public Suggestion getSuggestion(int position) {
		return suggestions.get(position);
	}

	/*
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// The position doubles as the id; createItemView passes the same value as both to the
		// click listener.
		return position;
	}

	/**
	 * Builds a SpannableString of matchString that underlines the part matching queryString. It
	 * first underlines the earlier of the plain and transliterated query occurrences. Then, if
	 * transliterating the whole text reveals the query, it walks the tokens from tokenize to
	 * underline the source characters whose transliteration spells the query, which may add a
	 * second span.
	 */
	SpannableString underlineMatches(String matchString, String queryString) {
			SpannableString sp = new SpannableString(matchString);
			matchString = matchString.toLowerCase();
			queryString = queryString.toLowerCase();
			String transliterateQueryString = Transliterator2.getInstance().transliterate(queryString).toLowerCase();
			
			int pos1 = matchString.toLowerCase().indexOf(queryString);
			int pos2 = matchString.toLowerCase().indexOf(transliterateQueryString);
			if (pos1 >= 0 || pos2 >= 0) {
				// Prefers the plain match unless the transliterated one starts strictly earlier.
				// Example: "Ivan Petrov" with query "pet" gives pos1 = 5, so characters 5 to 8 are
				// underlined when pos2 is -1 or larger.
				if (pos1 != -1 && (pos1 <= pos2 || pos2 == -1))
					sp.setSpan(new UnderlineSpan(), pos1, pos1 + queryString.length(), 0);
				else
					sp.setSpan(new UnderlineSpan(), pos2, pos2 + transliterateQueryString.length(), 0);
			}

			// Checks the query against a transliteration of the whole text, so a query written in
			// the transliterated form can still be located in the source.
			if (Transliterator2.getInstance().transliterate(matchString).indexOf(queryString) != -1) {
				// Find the run of tokens whose transliteration matches the query
				List<Transliterator2.Token> tokens = Transliterator2.getInstance().tokenize(matchString);
				// offset is the source position where token i starts; subPos is the source length
				// of the tokens already joined into sb.
				int offset = 0;
				for (int i = 0; i < tokens.size(); i++) {
					int subPos = 0;
					StringBuffer sb = new StringBuffer();
					for (int j = i; j < tokens.size(); j++) {
						String subToken = sb.toString() + tokens.get(j).text;
						if (subToken.indexOf(queryString) != -1) {
							// Token might be longer than the query (tail removal), so let's find the most suitable
							int l = 1;
							// Tries source chunks of 1 to 3 characters at the current position.
							// The first chunk whose text completes sb to exactly the query fixes
							// the underline end at offset + subPos + chunk length, and the method
							// returns.
							for (; l <= 3; l++) {
								Transliterator2.Token token = Transliterator2.getInstance().transliterateChunk(matchString, offset + subPos, l);
								if ((sb.toString() + token.text).equals(queryString)) {
									sp.setSpan(new UnderlineSpan(), offset, offset + subPos + token.length, 0);
									return sp;
								}
							}
						} else {
							// Stops extending from token i once the joined text is no longer a
							// prefix of the query. For query "ivan", joined text "iva" continues
							// but "ivo" stops.
							if (queryString.indexOf(subToken) != 0) {
								break;
							}
						}
						sb.append(tokens.get(j).text);
						subPos += tokens.get(j).length;
					}
					offset += tokens.get(i).length;
				}
			}
			return sp;
	}

	/**
	 * Item views come from R.layout.suggest_person. Both name and email are underlined against the
	 * filter's lastQuery, and the avatar is loaded only when the layout has contact_avatar.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Suggestion suggestion;
		
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.suggest_person, parent, false);
		}
		
		suggestion = suggestions.get(position);
		
		// This is the same filter instance that getFilter returns, so the text is the normalized
		// query of the latest filtering.
		String query = ((SuggestionFilter)getFilter()).lastQuery;
		
		TextView cName = ((TextView) convertView.findViewById(R.id.contact_name));
		cName.setText(underlineMatches(suggestion.displayName, query));

		TextView cEmail= ((TextView) convertView.findViewById(R.id.contact_email));
		cEmail.setText(underlineMatches(suggestion.email, query));
		
		ImageView signAvatar = ((ImageView) convertView.findViewById(R.id.contact_avatar));
		if (null != signAvatar) {
			imageLoader.displayAvatarForCurrentAccount(signAvatar, suggestion.email, suggestion.displayName, avatarSize, context);
		}
		
		return convertView;
	}

	/**
	 * Builds drop-down item views from the given layout and reuses convertView when present.
	 * Clicks are forwarded to itemClickListener with null parent and view, and with the position
	 * as both position and id.
	 */
	private View createItemView(final int position, View convertView, ViewGroup parent, int resource) {
		View view;
		TextView text;

		if (convertView == null) {
			view = inflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		// A ClassCastException, raised when the layout root or the textViewResourceId view is not
		// a TextView, is turned into an IllegalStateException.
		try {
			if (textViewResourceId == 0) {
				text = (TextView) view;
			} else {
				text = (TextView) view.findViewById(textViewResourceId);
			}
		} catch (ClassCastException e) {
			throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
		}

		String item = getSuggestion(position).toString();
		text.setText(item.substring(0, item.length() - 2));

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(null, null, position, position);
				}
			}
		});
		return view;
	}

	/**
	 * Sets the layout resource to create the drop down views.
	 * 
	 * @param resource
	 *            the layout resource defining the drop down views
	 * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	public void setDropDownResource(int resource) {
		this.dropDownResource = resource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createItemView(position, convertView, parent, dropDownResource);
	}

	/**
	 * Creates a new ArrayAdapter from external resources. The content of the array is obtained through {@link Resources#getTextArray(int)}.
	 * 
	 * @param context
	 *            The application's environment.
	 * @param textArrayResId
	 *            The identifier of the array to use as the data source.
	 * @param textViewResId
	 *            The identifier of the layout used to create views.
	 * @return An ArrayAdapter<CharSequence>.
	 */
	public static ArrayAdapter<CharSequence> createArrayAdapter(Context context, int textArrayResId, int textViewResId) {
		CharSequence[] strings = context.getResources().getTextArray(textArrayResId);
		return new ArrayAdapter<CharSequence>(context, textViewResId, strings);
	}

	/*
	 * @see android.widget.Filterable#getFilter()
	 */
	public Filter getFilter() {
		// Created lazily and reused, so the lastQuery that getView reads belongs to the filter
		// that produced the list.
		if (filter == null)
			filter = new SuggestionFilter();
		return filter;
	}

	/**
	 * The size check runs only before each query, and each query may add up to MAX_RESULTS
	 * entries, so the set can exceed MAX_RESULTS; querySuggestions is added regardless. Because
	 * the set keeps the first entry per email, provider results take precedence over
	 * querySuggestions, and earlier types over later ones.
	 */
	protected HashSet<Suggestion> collectSuggestions(String query) {
			HashSet<Suggestion> result = new HashSet<Suggestion>();
			SudggestionType[] allTypes= SudggestionType.allTypes();
			for (int i = 0; i < allTypes.length && result.size() < MAX_RESULTS; i++) {
				queryContacts(allTypes[i], query, MAX_RESULTS,  result);
			}
			
			List<Suggestion> suggestions = querySuggestions(query, MAX_RESULTS);
			result.addAll(suggestions);
			
			// Email-word matches whose part before '@' contains neither the query nor its
			// transliteration are demoted to EMAIL_CONTAIN, which performFiltering emits later.
			// Changing type leaves the set's hashing intact because hashing uses only email.
			for (Suggestion suggestion : result) {
				if (suggestion.type.equals(SudggestionType.EMAIL_WORD_CONTAIN) || suggestion.type.equals(SudggestionType.EMAIL_WORD_START_WITH)) {
					if (!containsEmailPart(suggestion.email, query)) {
						suggestion.type = SudggestionType.EMAIL_CONTAIN;
					}
				}
			}
			
			return result;
	}


	/**
	 * Returns false when there is no '@' or when it is the first character. Example:
	 * "ivan.petrov@host" with query "petr" checks "ivan.petrov" and returns true.
	 */
	private boolean containsEmailPart(String email,	String query) {
		int i = email.indexOf("@");
		if (i > 0) {
			String emailFirstPart = email.substring(0, i);
			if (emailFirstPart.contains(query)) {
				return true;
			} else {
				String q = Transliterator.getInstance().transliterate(query);
				// An empty transliteration is skipped because every string contains the empty
				// string.
				if (!TextUtils.isEmpty(q) && emailFirstPart.contains(q)) {
					return true;
				} 
			}
		}
		return false;
	}

	/**
	 * Asks SystemContactsProviderHelper for contacts in three passes. First, a prefix pattern
	 * tagged EMAIL_WORD_START_WITH. Second, three wider email patterns tagged EMAIL_WORD_CONTAIN.
	 * Third, a general lookup by query and by transQuery, where each contact takes the first type
	 * in allTypes order that matchesType accepts. The list may repeat a contact;
	 * collectSuggestions removes duplicates by email.
	 */
	protected List<Suggestion> querySuggestions(String query, int limit) {
		String query1 = Transliterator.getInstance().transliterate(query);
		String query2 = Transliterator2.getInstance().transliterate(query);
		// Uses Transliterator's output, and falls back to Transliterator2's only when it is empty.
		String transQuery = TextUtils.isEmpty(query1) ? query2 : query1;
		
		List<Suggestion> result = new ArrayList<AddressbookAutoCompleteAdapter.Suggestion>();
		
		// query + "%" requires the text to begin with the query. Every call uses the same
		// transliterated pattern, "%." + transQuery + "%".
		List<Contact> emailStartWithContacts = SystemContactsProviderHelper.getEmailStartWithSudggestions(context, query + "%", "%." + transQuery + "%", limit);
		for (Contact contact : emailStartWithContacts) {
			result.add(new Suggestion(contact, AddressbookAutoCompleteAdapter.SudggestionType.EMAIL_WORD_START_WITH));
		}
		
		emailStartWithContacts.clear();
		// Three more patterns: the query after a '.', after '@', and anywhere.
		emailStartWithContacts.addAll(SystemContactsProviderHelper.getEmailStartWithSudggestions(context, "%." + query + "%", "%." + transQuery + "%", limit));
		emailStartWithContacts.addAll(SystemContactsProviderHelper.getEmailStartWithSudggestions(context, "%@" + query + "%", "%." + transQuery + "%", limit));
		emailStartWithContacts.addAll(SystemContactsProviderHelper.getEmailStartWithSudggestions(context, "%" + query + "%", "%." + transQuery + "%", limit));
		for (Contact contact : emailStartWithContacts) {
			result.add(new Suggestion(contact, AddressbookAutoCompleteAdapter.SudggestionType.EMAIL_WORD_CONTAIN));
		}
		
		
		emailStartWithContacts.clear();
		// Each lookup is capped at twice MAX_RESULTS.
		List<Contact> _result = new ArrayList<Contact>(SystemContactsProviderHelper.getSudggestions(context, query, MAX_RESULTS*2));
		_result.addAll(SystemContactsProviderHelper.getSudggestions(context, transQuery, MAX_RESULTS*2));
		
		SudggestionType[] allTypes = SudggestionType.allTypes();
		
		// A contact matching no type is dropped; the break keeps only the strongest matching type
		// per contact.
		for (Contact contact : _result) {
			for (SudggestionType type : allTypes) {
				if (matchesType(query, transQuery, contact, type)) {
					result.add(new Suggestion(contact, type));
					break;
				}
			}
		}
		
		return result;
	}


	/**
	 * Adds up to limit rows matching the type's clause to result, newest _id first because the
	 * LIMIT is appended to the sort order. Column indices follow the projection: 1 email, 2 name,
	 * 3 lastname, 4 display_name, 5 priority. An empty cursor is already after last, so nothing is
	 * added. Entries whose email is already in result are not replaced.
	 */
	protected void queryContacts(final SudggestionType type, final String query, final int limit, final Set<Suggestion> result) {
			Cursor contacts = context.getContentResolver().query(Contact.CONTENT_URI, new String[] { "_id", "email", "name", "lastname", "display_name",
					"priority", "account"}, type.getWhereClause(), type.getSelectionArgs(query), "_id DESC LIMIT " + String.valueOf(limit));
			try {
				contacts.moveToFirst();
				while (!contacts.isAfterLast()) {
					
					String email = contacts.getString(1); 
					result.add(new Suggestion(email,
							Contact.getDisplayName(email, contacts.getString(2), contacts.getString(3), contacts.getString(4)), contacts
							.getInt(5), type));
					contacts.moveToNext();
				}
			} finally {
				if (contacts != null) {
					contacts.close();
				}
			}
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		itemClickListener = onItemClickListener;
	}
	
	/**
	 * Plain substring tests on the contact's word lists, email and display name. The word-start
	 * kinds need a '*' right before the query, as in getSelectionArgs. Example: email words
	 * containing "*ivan" with query "iv" match EMAIL_WORD_START_WITH, which callers try first.
	 */
	protected static boolean matchesType(String query, String transliteratedQuery, Contact contact, AddressbookAutoCompleteAdapter.SudggestionType type) {
		switch (type) {
		case EMAIL_WORD_CONTAIN:
			return contact.getEmailWords().contains(query) || contact.getEmailWords().contains(transliteratedQuery);
		case EMAIL_WORD_START_WITH:
			return contact.getEmailWords().contains("*"+query) || contact.getEmailWords().contains("*"+transliteratedQuery);
		case NAME_WORD_CONTAIN:
			return contact.getNameWords().contains(query) || contact.getNameWords().contains(transliteratedQuery);
		case NAME_WORD_START_WITH:
			return contact.getNameWords().contains("*"+query) || contact.getNameWords().contains("*"+transliteratedQuery);
		case EMAIL_CONTAIN:
			return contact.getEmail().contains(query) || contact.getEmail().contains(transliteratedQuery);
		case NAME_CONTAIN:
			return contact.getDisplayName().contains(query) || contact.getDisplayName().contains(transliteratedQuery);
		}
		return false;
	}

	
}
