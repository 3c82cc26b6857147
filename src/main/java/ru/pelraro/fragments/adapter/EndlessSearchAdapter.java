/*
 * Wraps a SearchMailMessagesAdapter and, while loading is on, turns the row at the wrapped count
 * into a footer. Drawing that footer sends a server search through the SimpleAccessor and
 * DataManager, with the current result count as the offset and pageSize as the limit. The footer's
 * retry button repeats the same request, but only while the network is available. Both paths
 * report to commandCallback. It switches loading off when a page comes back empty, then passes the
 * command to the fragment's RequestCallback, or appends its messages to the wrapped adapter when
 * there is no callback.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.PagedMailSearchCommand;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.util.MiscUtils;

@Log.LogConfig(level = Log.Level.D, tag = "EndlessSearchAdapter")
public class EndlessSearchAdapter extends EndlessAdapter {

    private static final Log LOG = Log.forClass(EndlessSearchAdapter.class);

    private final Context context;
    private final SimpleAccessor accessor;
    private final MailboxSearch search;
    private final int pageSize;
    /**
     * Passed to the footer binder as hasMore, where it picks the label shown while online.
     */
    private final boolean hasMore2;
    private DataManager dataManager;
    private final RequestArbitor.CompletionListener commandCallback;
    private int offset;


    public EndlessSearchAdapter(Context context, SearchMailMessagesAdapter wrapped, MailboxSearch search, SimpleAccessor accessor,
                                boolean more, int offset, int pageSize, final MailboxListFragment.RequestCallback callback) {
        super(wrapped);
        this.context = context;
        this.search = search;
        // The cast requires the application object to be a MailApplication.
        this.dataManager = ((MailApplication) this.context.getApplicationContext()).getDataManager();
        this.accessor = accessor;
        hasMore2 = more;
        this.offset = offset;
        this.pageSize = pageSize;
        // Shared by the footer-draw request and the retry request, so both handle results the same
        // way.
        commandCallback = new RequestArbitor.CompletionListener() {
            @Override
            public void onCommandComplete(Command command) {
                // The cast assumes every command delivered here is a PagedMailSearchCommand.
                PagedMailSearchCommand searchCommand = (PagedMailSearchCommand) command;
                // An empty page turns loading off, so the footer stops sending requests.
                setLoading(!searchCommand.getMessages().isEmpty());
                // When a callback exists, the messages are not added here; the callback is
                // responsible for the result.
                if (callback != null) {
                    callback.dispatchResult(command);
                } else {
                    ((SearchMailMessagesAdapter) getWrappedAdapter()).addMessages(searchCommand.getMessages());
                }
            }
        };
    }


    @Override
    protected boolean loadNextPage() {
        return true;
    }

    @Override
    protected void onLoadComplete() {

    }

    @Override
    public Object getItem(int position) {
        // The footer index has no message behind it, so null is returned.
        return position == getWrappedAdapter().getCount() ? null : super.getItem(position);
    }

    @Override
    public boolean isEmpty() {
        // Counts only real results, so the list reports empty even while a footer row is present.
        return getWrappedAdapter().getCount() == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // The footer branch needs loading on; otherwise this position falls through to the wrapped
        // adapter.
        if (position == getWrappedAdapter().getCount() && isLoading()) {
            final AccessibilityAction action = new AccessibilityAction() {
                @Override
                public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
                    // With 20 results and pageSize 10, the request asks for up to 10 results
                    // starting at offset 20.
                    dataManager.searchMailMessages(callBackHolder, search, getWrappedAdapter().getCount(), pageSize, commandCallback);
                }
            };
            // onAccessed retries the action with the same callback; cancellation and denial are
            // ignored.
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

            // A new footer is inflated each time, and each draw of the footer while loading sends
            // another request.
            setLoadingView(createLoadingView(parent));
            return getLoadingView();
        } else {
            v = getWrappedAdapter().getView(position, convertView, parent);
        }
        return v;
    }


    @Override
    protected View createLoadingView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.additional_loading_layout, parent, false);
        // mHandleEmpty is false and searching is true, so the offline branch always shows the
        // no-connection message.
        return LoadingFooterBinder.bindFooter(footer, context, false, new View.OnClickListener() {
            public void onClick(View v) {
                // Offline taps do nothing.
                if (MiscUtils.isNetworkAvailable(context)) {
                    // Refreshes the list before the request so the footer is redrawn.
                    EndlessSearchAdapter.this.notifyDataSetChanged();
                    final AccessibilityAction action = new AccessibilityAction() {
                        @Override
                        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
                            // Retry uses the current result count as the offset.
                            dataManager.searchMailMessages(callBackHolder, search, getWrappedAdapter().getCount(), pageSize, commandCallback);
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
            }
        }, true, hasMore2);
    }

}
