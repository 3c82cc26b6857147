/*
 * Backs a search box with two sections of suggestions: matching people from a fixed list, and
 * message suggestions fetched by running a folder-list command for the query. The filter runs the
 * command and the person match on its worker thread. publishResults then hands both lists to the
 * section adapters and refreshes everything. Section 0 must be a PersonSuggestAdapter and section
 * 1 a MessageSuggestAdapter. The owner must add both before results are published or
 * notifyDataSetChanged is called, because both are fetched by index and cast.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.fragments.mailbox.NamedItem;
import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.cmd.FolderListCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class SearchSuggestAdapter extends CompositeAdapter implements Filterable {

    /**
     * Orders by rank, highest first; for example, ranks 2, 7 and 5 sort as 7, 5, 2.
     */
    static final Comparator<SearchSuggestion> DESCENDING_COMPARATOR = new Comparator<SearchSuggestion>() {

        public int compare(SearchSuggestion es1, SearchSuggestion es2) {
            return es1.getRank() < es2.getRank() ? 1 : es1.getRank() > es2.getRank() ? -1 : 0;
        }

    };

    private final MailboxContext mailboxContext;
    /**
     * Full list that person matches are drawn from.
     */
    private List<NamedItem> suggestions;
    private final Filter filter;
    private final Context context2;

    private static final int MAX_SUGGESTIONS = 5;

    public SearchSuggestAdapter(Context context, List<NamedItem> suggestions, MailboxContext mailboxContext) {
        super(context);
        this.context2 = context;
        this.mailboxContext = mailboxContext;
        this.suggestions = suggestions;
        filter = new SuggestFilter();
    }

    /**
     * Keeps, in list order, the first five items whose subtitle contains the query; a null list or
     * an empty query gives an empty list. Subtitles must be non-null.
     */
    private List<NamedItem> filterSuggestions(String query) {
        final List<NamedItem> result = new ArrayList<NamedItem>();

        if (this.suggestions == null || TextUtils.isEmpty(query)) {
            return result;
        }

        for (NamedItem suggestion : suggestions) {
            final String text = suggestion.getSubtitle();
            if (text.contains(query) && result.size() < MAX_SUGGESTIONS) {
                result.add(suggestion);
            } else if (result.size() >= MAX_SUGGESTIONS) {
                break;
            }
        }

        return result;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setSuggestions(List<NamedItem> suggestions) {
        // The source list is set only the first time; later calls just change what the person
        // section shows.
        if (this.suggestions == null) {
            this.suggestions = suggestions;
        }
        getSuggestionSection().setItems(suggestions);
    }

    @Override
    protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_suggest_header, parent, false);
        }
        final TextView textView = (TextView) convertView.findViewById(R.id.text);
        textView.setText(caption);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes both sections before the composite itself.
        getMessageSection().notifyDataSetChanged();
        getSuggestionSection().notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    private MessageSuggestAdapter getMessageSection() {
        return (MessageSuggestAdapter) sections.get(1).adapter;
    }

    private PersonSuggestAdapter getSuggestionSection() {
        return ((PersonSuggestAdapter) ((PersonSuggestAdapter) sections.get(0).adapter));
    }

    private class SuggestFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence query) {
            // A null or blank query yields two empty lists, which clears both sections when
            // published.
            if (query == null) {
                return emptyResults();
            }

            // Lower-cased and trimmed before both searches.
            query = query.toString().toLowerCase().trim();
            if (TextUtils.isEmpty(query.toString())) {
                return emptyResults();
            }

            final FolderListCommand command =
                    new FolderListCommand(SearchSuggestAdapter.this.context2, SearchSuggestAdapter.this.mailboxContext, query.toString());
            // Runs synchronously on the filter's worker thread.
            command.execute();
            final List<SearchSuggestion> messageSuggestions = command.getFolders();
            // Sorts the command's list in place.
            Collections.sort(messageSuggestions, DESCENDING_COMPARATOR);
            final List<NamedItem> personSuggestions = filterSuggestions(query.toString());

            return buildResults(personSuggestions, messageSuggestions);
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            final List<List> resultData = (List<List>)results.values;
            // Expects the two-list layout made by buildResults: people first, then messages.
            if (resultData != null && resultData.size() > 1) {
                setSuggestions((List<NamedItem>) resultData.get(0));
                getMessageSection().setItems(resultData.get(1));
            }
            notifyDataSetChanged();

        }

        private FilterResults buildResults(final List<NamedItem> personSuggestions, final List<SearchSuggestion> messageSuggestions) {
            final List<List> resultData = new ArrayList<List>();
            resultData.add(personSuggestions);
            resultData.add(messageSuggestions);

            final FilterResults results = new FilterResults();
            results.values = resultData;
            // The count is the total number of suggestions across both lists.
            results.count = personSuggestions.size() + messageSuggestions.size();
            return results;
        }

        private FilterResults emptyResults() {
            return buildResults(new ArrayList<NamedItem>(), new ArrayList<SearchSuggestion>());
        }
    }

}
