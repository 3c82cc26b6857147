/*
 * Shows a mail search screen: an autocomplete field with "people" and "in letters" suggestion
 * sections above a pull-to-refresh list of matching messages. runSearch captures the field's text
 * as a new query and hands off to the inherited setupPullToRefresh. loadData appends further pages
 * to the results adapter, and refreshAdapter re-fetches everything already loaded and replaces it.
 * Each server call goes through accessor.access with a callback that re-runs the same action when
 * onAccessed fires. A query can arrive in the arguments under EXTRA_SEARCH_QUERY, and a non-empty
 * one is searched right after the view is created.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.ListView;

import ru.pelraro.Log;
import ru.pelraro.ctrl.dialogs.FolderSelectionDialog;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.fragments.adapter.EndlessSearchAdapter;
import ru.pelraro.fragments.adapter.MessageSuggestAdapter;
import ru.pelraro.fragments.adapter.PersonSuggestAdapter;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.fragments.adapter.SearchSuggestAdapter;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.fragments.view.FontTextView;
import ru.pelraro.fragments.view.Fonts;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadFoldersCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.PagedMailSearchCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.net.RequestArbitor.CompletionListener;
import ru.pelraro.pulltorefresh.PullToRefreshBase;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.Transliterator;
import ru.pelraro.util.TypefaceUtil;

@Log.LogConfig(level = Log.Level.D, tag = "SearchMailsFragment")
public class SearchMailsFragment extends MailsAbstractFragment {

    private static final Log LOG = Log.forClass(SearchMailsFragment.class);

    public static final String EXTRA_SEARCH_QUERY = "extra_search_query";
    /**
     * Suggestions start appearing after a single typed character.
     */
    private static final int AUTOCOMPLETE_THRESHOLD = 1;
    private static final int DEFAULT_PAGE_SIZE = 1;

    protected BaseMailMessagesAdapter resultsAdapter;
    /**
     * Starts as an empty query, so hasQuery stays false until the arguments or runSearch replace
     * it.
     */
    private MailboxSearch searchQuery = new MailboxSearch("");
    private AutoCompleteTextView searchText;
    private View cleanButton;
    protected ImageView leftIconView;
    protected View delimiterView;
    private List<NamedItem> suggestions;
    private Fonts primaryFont = null;
    private Fonts lightFont = null;

    /**
     * Handles each page of results from loadData. A non-empty page enables pull-to-refresh, which
     * onViewCreated had disabled. The page is appended, the network-error and empty-state views
     * are updated, and a results-view analytics event is logged. The cast requires resultsAdapter
     * to be the SearchMailMessagesAdapter built in setupAdapter.
     */
    private CompletionListener searchCompleteListener = new CompletionListener() {
        @Override
        public void onCommandComplete(Command command) {
            PagedMailSearchCommand cmd = (PagedMailSearchCommand) command;
            if (!cmd.getMessages().isEmpty()) {
                mailListView.setRefreshEnabled(true);
            }
            ((SearchMailMessagesAdapter) resultsAdapter).addMessages(cmd.getMessages());
            showNetworkError();
            showEmptyStateIfNeeded();
            Flurry.logSearchResultsView();
        }
    };

    private final ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            getActivity().finish();
        }
    };

    @Override
    protected CharSequence getFolderTitle(MailBoxFolder currentFolder) {
        return folderTitle(currentFolder);
    }

    @Override
    protected BaseMailMessagesAdapter getAdapter() {
        return resultsAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        actionBar.setTitle(R.string.mapp_search_letters);
        actionBar.setLeftAction(backAction);

        Bundle arguments = getArguments();
        // Without arguments, the empty default query remains. With arguments, the serialized query
        // stored under EXTRA_SEARCH_QUERY replaces it.
        if (arguments != null) {
            searchQuery = (MailboxSearch) arguments.getSerializable(EXTRA_SEARCH_QUERY);
        }
        searchText = (AutoCompleteTextView) view.findViewById(R.id.search_text);
        searchText.setThreshold(AUTOCOMPLETE_THRESHOLD);
        // The fonts are assigned before the first updateSearchTypeface call, which does nothing
        // while the chosen font is null.
        primaryFont = Fonts.ROBOTO_REGULAR_TTF;
        lightFont = Fonts.ROBOTO_LIGHT_TTF;
        updateSearchTypeface();
        // Choosing a suggestion starts a search immediately, with no need to press the search key.
        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3) {
                searchQuery.query = av.getItemAtPosition(index).toString();
                runSearch();
            }
        });

        leftIconView = (ImageView) view.findViewById(R.id.left_icon);
        delimiterView = view.findViewById(R.id.delim);
        cleanButton = view.findViewById(R.id.search_clean);
        if (cleanButton != null) {
            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the watcher, which hides this button again and
                    // switches to the light font.
                    searchText.setText("");
                }
            });
        }
        // Inflated without a parent. setupAdapter later hands it to the list as its empty view.
        emptyStateView = inflater.inflate(R.layout.mail_app_search_results_nothing_found, null);

        setupSearchField();

        loadSuggestions();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Refresh stays disabled until searchCompleteListener receives a non-empty page.
        mailListView.setRefreshEnabled(false);
        if (hasQuery()) {
            runSearch();
        }
    }

    /**
     * Fetches the suggestion items. On an OK status, the command's getFolders result is stored and
     * bound to the field, but only while the fragment is still attached and the list is non-null.
     * The command must be both a ServerRequest and a LoadFoldersCommand for the casts to hold.
     * Cancelling access finishes the activity, and onAccessed re-runs the same request.
     */
    void loadSuggestions() {
        AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder accessHolder) throws AccessibilityException {
                getDataManager().getSearchSuggestion(accessHolder, new CompletionListener() {
                    @Override
                    public void onCommandComplete(Command command) {
                        ServerRequest.Status status = ((ServerRequest) command).getStatus();
                        if (status == ServerRequest.Status.OK) {
                            suggestions = ((LoadFoldersCommand) command).getFolders();
                            if (getActivity() != null && suggestions != null) {
                                bindSuggestions();
                            }
                        }
                    }
                });
            }
        };
        accessor.access(action, new AccessCallBack() {
            @Override
            public boolean onCancelled() {
                getActivity().finish();
                return true;
            }

            @Override
            public void onAccessed() {
                accessor.access(action, this);
            }

            @Override
            public void onAccessDenied() {
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.search_fragment;
    }

    @Override
    public String formatTitle(int totalCount, int selected) {
        // Ignores totalCount and shows only the number of selected messages.
        return getString(R.string.selected, selected);
    }

    protected String folderTitle(MailBoxFolder currentFolder) {
        // Always returns the search screen title, whatever folder is passed.
        return getString(R.string.mapp_search_letters);
    }

    @Override
    protected DialogFragment createFolderSelectionDialog(Flurry.QuickActionMoveEvent event, String... ids) {
        return FolderSelectionDialog.newInstanceWithEvent(event, R.string.mailbox_mailmessage_action_move_to_folder, findCommonFolder(ids), ids);
    }

    // -1 when no ids are given or the messages are in different folders
    private long findCommonFolder(String[] ids) {
        // Every id, including the first, is compared with the first message's folder, and the loop
        // stops at the first mismatch. For example, folders 5, 5, 7 give -1, while 5, 5 give 5.
        // Each id must be present in resultsAdapter.
        long commonFolderId = -1;
        if (ids != null && ids.length != 0) {
            commonFolderId = resultsAdapter.findMessageById(ids[0]).getFolder();
            for (String id : ids) {
                if (resultsAdapter.findMessageById(id).getFolder() != commonFolderId) {
                    commonFolderId = -1;
                    break;
                }
            }
        }
        return commonFolderId;
    }

    @Override
    protected void showDefaultActions() {
        // Restores the bar to the plain back action and search title after reset clears it.
        actionBar.reset();
        actionBar.setLeftAction(backAction);
        actionBar.setTitle(folderTitle(null));
    }

    private void setupSearchField() {
        // Prefills the field with the query passed in the arguments, if any.
        if (searchQuery != null) {
            searchText.setText(searchQuery.query);
        }
        // Focus swaps the search icon and the underline drawable between their focused and idle
        // variants. Each view is changed only if the layout has it.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (leftIconView != null) {
                        leftIconView.setImageResource(R.drawable.search_hover);
                    }
                    if (delimiterView != null) {
                        delimiterView.setBackgroundResource(R.drawable.mail_app_input_area_focused);
                    }
                } else {
                    if (leftIconView != null) {
                        leftIconView.setImageResource(R.drawable.ic_search);
                    }
                    if (delimiterView != null) {
                        delimiterView.setBackgroundResource(R.drawable.mail_app_input_area);
                    }
                }
            }
        });
        watchSearchText();
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The condition reads SEARCH || (event non-null && key-down), since && binds
                // tighter than ||. A hardware Enter key-down therefore also searches. Focus is
                // cleared and the keyboard hidden after the search starts.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    searchText.clearFocus();
                    runSearch();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        // Tapping the search icon also searches, but leaves the keyboard as it is.
        if (leftIconView != null) {
            leftIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchText.clearFocus();
                    runSearch();
                }
            });
        }
        // With no prefilled query, the field takes focus and the window asks for the soft keyboard
        // to be shown.
        if (searchText.getText().length() == 0) {
            searchText.requestFocus();
            searchText.setSelection(0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void hideKeyboard() {
        // Hides the keyboard using the search field's window token. With HIDE_NOT_ALWAYS, a
        // keyboard the user opened explicitly stays up.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void watchSearchText() {
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both the button visibility and the typeface switch are nested under the button
                // check, so without a clean button the font does not change after edits.
                if (cleanButton != null) {
                    cleanButton.setVisibility(isSearchEmpty() ? View.GONE : View.VISIBLE);
                    updateSearchTypeface();
                }
            }
        });
    }

    private void updateSearchTypeface() {
        // Uses the light font while the field is empty and the regular font once it has text. The
        // path is "fonts/" plus the file name FontTextView gives for that font.
        Fonts fontName = isSearchEmpty() ? lightFont : primaryFont;
        if (fontName != null) {
            searchText.setTypeface(TypefaceUtil.getTypeface(getActivity(),
                                                            "fonts/"
                                                                + FontTextView.getFontFileName(fontName)));
        }
    }

    private boolean isSearchEmpty() {
        return (searchText.getText().length() <= 0);
    }

    private boolean hasQuery() {
        // True for any non-empty query, including one made only of spaces.
        return !searchQuery.query.equals("");
    }

    @Override
    protected void refreshAdapter() {
        hideKeyboard();
        AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder accessHolder) throws AccessibilityException {
                getDataManager().searchMailMessages(accessHolder, searchQuery, 0, resultsAdapter.getCount(), new CompletionListener() {
                    @Override
                    public void onCommandComplete(Command command) {
                        PagedMailSearchCommand cmd = (PagedMailSearchCommand) command;
                        ((SearchMailMessagesAdapter) resultsAdapter).replaceMessages(cmd.getMessages());
                    }
                });
            }
        };
        accessor.access(action, new AccessCallBack() {
            @Override
            public boolean onCancelled() {
                return false;
            }

            @Override
            public void onAccessed() {
                accessor.access(action, this);
            }

            @Override
            public void onAccessDenied() {
            }
        });
    }

    private void buildSubtitles() {
        // Gives each item one lowercase subtitle built from its value and title, followed by
        // transliterations of both. Requires suggestions to be non-null, which bindSuggestions
        // guarantees.
        for (NamedItem namedItem: suggestions) {
            StringBuilder strBuilder = new StringBuilder(namedItem.getValue());
            strBuilder.append(namedItem.getTitle())
                .append(Transliterator.getInstance().transliterate(namedItem.getValue()))
                .append(Transliterator.getInstance().transliterate(namedItem.getTitle()));
            namedItem.setSubtitle(strBuilder.toString().toLowerCase());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // No results adapter yet means the plain search screen is being shown; otherwise the
        // screen already holds results.
        if (resultsAdapter == null) {
            Flurry.logSearchView();
        } else {
            Flurry.logSearchResultsView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    void runSearch() {
        // Always takes the field's current text and replaces the whole query object, rather than
        // editing the old one.
        searchQuery = new MailboxSearch(searchText.getText().toString());
        setupPullToRefresh();
    }

    @Override
    protected void setupAdapter() {
        // Creates a fresh results adapter and wraps it in an EndlessSearchAdapter. The wrapper
        // receives the searchQuery object current at this call; a later runSearch replaces the
        // field with a new object without updating this wrapper.
        resultsAdapter = new SearchMailMessagesAdapter(this,
                                                                                      getActivity(),
                                                                                      new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(),
                                                                                                               null));
        ((ListView) mailListView.getRefreshableView()).setAdapter(new EndlessSearchAdapter(getActivity(),
                                                                                           (SearchMailMessagesAdapter) resultsAdapter,
                                                                                           searchQuery,
                                                                                           accessor,
                                                                                           false,
                                                                                           0,
                                                                                           60,
                                                                                           null));
        // Shows the "nothing found" view whenever the results list is empty.
        mailListView.setEmptyView(emptyStateView);
    }

    @Override
    protected void setupRefreshListener() {
        // Pulling down the list triggers the inherited reloadData.
        mailListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });
    }

    @Override
    protected void loadData(int offset) {
        AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder accessHolder) throws AccessibilityException {
                getDataManager().searchMailMessages(accessHolder, searchQuery, resultsAdapter.getCount(), 60, searchCompleteListener);
            }
        };
        accessor.access(action, new AccessCallBack() {
            @Override
            public boolean onCancelled() {
                return false;
            }

            @Override
            public void onAccessed() {
                accessor.access(action, this);
            }

            @Override
            public void onAccessDenied() {
            }
        });
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.mapp_search_list_nothing_finded);
    }

    @Override
    protected void onSelectionUpdated() {
    }

    @Override
    protected String getErrorText() {
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void bindSuggestions() {
        // Subtitles are built before the adapter is created. The adapter gets a "people" section
        // backed by the same suggestion list and an "in letters" section, and setting it on the
        // field replaces any earlier suggestion adapter.
        buildSubtitles();
        SearchSuggestAdapter searchResultsAdapter = new SearchSuggestAdapter(getActivity(), suggestions, getDataManager().getMailboxContext());
        searchResultsAdapter.addSection(new CompositeAdapter.Section2(getResources().getString(R.string.search_suggestions_people), new PersonSuggestAdapter(
                getActivity(), suggestions)));
        searchResultsAdapter.addSection(new CompositeAdapter.Section2(getResources().getString(R.string.search_suggestions_in_letters), new MessageSuggestAdapter(
                getActivity())));
        searchText.setAdapter(searchResultsAdapter);
    }

}
