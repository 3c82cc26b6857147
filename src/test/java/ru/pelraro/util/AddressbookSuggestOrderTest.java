/*
 * Checks the order in which the address-book autocomplete adapter returns suggestions for the
 * query "ma". A subclass replaces both data sources with fixed contacts, the test runs the
 * adapter's filter directly, compares each returned email by position with an expected list and
 * asserts once at the end. The fixed inputs are added in a different order from the expected one,
 * so the order under test is produced by the adapter's filter.
 */
package ru.pelraro.util;

import android.content.Context;
import android.test.AndroidTestCase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.content.contact.Contact;

public class AddressbookSuggestOrderTest extends AndroidTestCase{

	public void testSuggestOrder() {
		
		SortingSuggestAdapter adapter = new SortingSuggestAdapter(getContext());
		
		// expected order of the suggestions for the query "ma"
		String[] correctSuggestedAddressesOrder = 
			{
				"maslo@inbox.ru", "maslo2@mainbox.ru", "z.ma@mial.ru",
				"maaaa@mial.ru", "makkk@mial.ru",
				"zzz@ainbox.ru",
				"uuu2@uuu.ru",
				"zzzma@zzl.ru", "djomapa@fail.ru",
				"zzzmazzz@zzzl.ru", "djopa@fail.ru",
				"uuu3@uuu.ru",
				"eee@pelraro.ru",
				"djopa4@fail.ru"
			};
		// filterNow returns the list directly, so the comparison can run right away.
		List<AddressbookAutoCompleteAdapter.Suggestion> suggestions = adapter.getSuggestions("ma");
		int count = 0;
		boolean passed = true;
		
		for (AddressbookAutoCompleteAdapter.Suggestion suggestion : suggestions) {
			Log.d("SuggestSortTest", count + " " + suggestion.toString());
			// count indexes the expected array in step with the returned list; a mismatch is
			// logged and marks the test failed, but the loop keeps going so every misplaced entry
			// gets logged.
			if(!suggestion.email.equals(correctSuggestedAddressesOrder[count])){
				Log.d("SuggestSortTest", "Fail order ="+ suggestion.toString());
				passed=false;
			}
			count++;

		}
		assertTrue(passed);

	}
	
	
	/**
	 * Test double of the adapter: both overridden queries ignore their limit and supply fixed
	 * data, so the result depends on the adapter's merging and ordering.
	 */
	class SortingSuggestAdapter extends AddressbookAutoCompleteAdapter{

		public SortingSuggestAdapter(Context context) {
			super(context);
		}
		
		
		public List<Suggestion> getSuggestions(CharSequence text) {
			// getFilter is cast to the adapter's SuggestionFilter type to reach filterNow.
			SuggestionFilter myFilter = (SuggestionFilter) getFilter();
			return myFilter.filterNow(text);
		}
		
		@Override
		protected List<Suggestion> querySuggestions(final String query, final int limit) {
			// Two transliterators convert the query; the first one's result is used unless it is
			// empty, then the second one's, and only the contacts2 loop below uses it.
			final String transEngQuery = Transliterator.getInstance()
					.transliterate(query);
			final String transRuQuery = Transliterator2.getInstance()
					.transliterate(query);
			final String transLatQuery = TextUtils.isEmpty(transEngQuery) ? transRuQuery : transEngQuery;

			final List<Suggestion> suggestions = new ArrayList<AddressbookAutoCompleteAdapter.Suggestion>();
			
			//sort by type
			//first of all -> start with

			suggestions.add(new Suggestion(new Contact(
					"maaaa@mial.ru", "first", "last", "nick", 7, "account"),
					SudggestionType.EMAIL_WORD_START_WITH));
			
			suggestions.add(new Suggestion(new Contact(
					"z.ma@mial.ru", "first", "last", "nick", 8, "account"),
					SudggestionType.EMAIL_WORD_START_WITH));
			
			final List<Contact> contacts = new ArrayList<Contact>();
			contacts.add(new Contact("zzzmazzz@zzzl.ru", "first", "last", "nick", 1, "account"));
			contacts.add(new Contact("zzzma@zzl.ru", "first", "last", "nick", 3, "account"));
			// These two are tagged EMAIL_WORD_CONTAIN without any matching check.
			for (final Contact contact : contacts) {
					suggestions.add(new Suggestion(contact, 
							SudggestionType.EMAIL_WORD_CONTAIN));
				
			}
			contacts.clear();
			
			final List<Contact> contacts2 = new ArrayList<Contact>();
			contacts2.add(new Contact("makkk@mial.ru", "first", "last", "nick", 1, "account"));
			contacts2.add(new Contact("uuu2@uuu.ru", "mazzzz", "last", "nick", 1, "account"));
			contacts2.add(new Contact("eee@pelraro.ru", "first", "last", "nick", 1, "account"));
			contacts2.add(new Contact("uuu3@uuu.ru", "fi_ma_rst", "last", "ni_ma_ck", 1, "account"));

			// For each contact in contacts2 the types are tried in allTypes order and only the
			// first one matchesType accepts is added, so a contact matching several ways appears
			// once with its earliest type and a contact matching none is left out.
			final SudggestionType[] types = SudggestionType.allTypes();

			for (final Contact contact : contacts2) {
				for (SudggestionType t : types) {
					if (matchesType(query, transLatQuery, contact, t)) {
						suggestions.add(new Suggestion(contact, t));
						break;
					}
				}
			}
			
			return suggestions;
		}
		
		
		@Override
		protected void queryContacts(SudggestionType type, String queryText,
				final int limit, final Set<Suggestion> suggestions) {
			
			suggestions.add(new Suggestion("maslo@inbox.ru", Contact
					.getDisplayName("maslo@inbox.ru", "klown", "poni", "gaga"), 10, SudggestionType.EMAIL_WORD_START_WITH));
			
			suggestions.add(new Suggestion("maslo2@mainbox.ru", Contact
					.getDisplayName("maslo2@mainbox.ru", "klown", "poni", "gaga"), 9, SudggestionType.EMAIL_WORD_START_WITH));
			
			suggestions.add(new Suggestion("zzz@ainbox.ru", Contact
					.getDisplayName("zzz@ainbox.ru", "maklown", "poni", "gaga"), 5, SudggestionType.NAME_WORD_START_WITH));
			
			suggestions.add(new Suggestion("djomapa@fail.ru", Contact
					.getDisplayName("djomapa@fail.ru", "klown", "poni", "gaga"), 1, SudggestionType.EMAIL_WORD_CONTAIN));
			
			suggestions.add(new Suggestion("djopa@fail.ru", Contact
					.getDisplayName("djopa@fail.ru", "klo_ma_wn", "poni", "gaga"), 1, SudggestionType.NAME_WORD_CONTAIN));
			
			suggestions.add(new Suggestion("djopa@fail.ru", Contact
					.getDisplayName("djopa@fa_ma_il.ru", "klown", "poni", "gaga"), 1, SudggestionType.EMAIL_CONTAIN));
			
			suggestions.add(new Suggestion("djopa4@fail.ru", Contact
					.getDisplayName("djopa4@fail.ru", "klow_ma", "poni", "gaga"), 1, SudggestionType.NAME_CONTAIN));
			
		}

	}

}
