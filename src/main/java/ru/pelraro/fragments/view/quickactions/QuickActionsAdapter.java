/*
 * Wraps a list adapter so that each row, except rows of the EndlessAdapter's own view type, sits
 * inside a QuickActionView with a QuickActionLayout of mail actions beside it. One ScrollState per
 * position is kept in a SparseArray, so a reused row takes on the scroll values and animation
 * objects of the position it now shows instead of those of the one it left. createActions turns
 * each row's MailMessage into a QuickAction whose buttons get an icon and a tag built by the
 * MailQueryFactory.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.ListAdapterWrapper;
import ru.pelraro.fragments.mailbox.MailQueryFactory;
import ru.pelraro.mailbox.content.MailMessage;

@Log.LogConfig(level = Log.Level.V, tag = "QuickActionsAdapter")
public class QuickActionsAdapter extends ListAdapterWrapper implements ActionFactory {

    private static final Log LOG = Log.forClass(QuickActionsAdapter.class);

	private final QuickActionView.QuickActionListener listener;
	private final Context context;

    private QAListView.ViewRecycler listCallback;

    /**
     * Scroll state per adapter position; a position's first new view registers the state it
     * created itself.
     */
    private SparseArray<ScrollState> states = new SparseArray<ScrollState>();

    private MailQueryFactory mailboxActions;

    public QuickActionsAdapter(ListAdapter adapter, Context context, QuickActionView.QuickActionListener listener,
                               QAListView.ViewRecycler listCallback, MailQueryFactory mailboxActions) {
		super(adapter);
		this.context = context;
		this.listener = listener;
        this.listCallback = listCallback;
        this.mailboxActions = mailboxActions;
	}

	/**
	 * Rows whose view type matches the EndlessAdapter's viewType get no quick actions; with any
	 * other wrapped adapter every row gets them.
	 */
	private boolean isActionPosition(int position) {
		if (getWrappedAdapter() instanceof EndlessAdapter) {
			return getItemViewType(position) != ((EndlessAdapter) getWrappedAdapter()).viewType;
		}
        return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
			// A new row is built by the wrapped adapter first, then placed as child 0 of a fresh
			// QuickActionView.
			view = super.getView(position, convertView, parent);
			if (isActionPosition(position)) {
                view = wrapInQuickActions(view);
                final QuickActionView qaView = (QuickActionView) view;
                // SparseArray.append falls back to put for a key that is not the largest, so an
                // existing entry for this position is replaced.
                states.append(position, qaView.getState());
				qaView.setActionListener(listener);
                if (!listCallback.hasAvailable()) {
                    listCallback.setLayoutResource(qaView.getItemLayoutId());
                }
                qaView.setPosition(position);
                qaView.setActions(createActions(position, super.getItem(position)));
			}
		} else if (isActionPosition(position)) {
			view = convertView;
			final QuickActionView qaView = (QuickActionView) view;
            // Reused row: a position seen for the first time gets a new ScrollState with its own
            // scroller, detector and handler; a known position shown by a view that held another
            // one gets its stored state back; the same position keeps what it has.
            if (states.indexOfKey(position) < 0) {
                //append new states
                ScrollState state = new ScrollState(context);
                qaView.setState(state);
                states.append(position, state);
            } else if (position != qaView.getPosition()) {
                //restore states
                qaView.setState(states.get(position));
            }
            qaView.setPosition(position);
            qaView.setActions(createActions(position, super.getItem(position)));
			// Child 0 is rebound in place and the returned view is ignored, so the wrapped adapter
			// must reuse the view it is given.
			super.getView(position, qaView.getChildAt(0), parent);
		} else {
			view = super.getView(position, convertView, parent);
		}
		return view;
	}

	private QuickActionView wrapInQuickActions(View child) {
		// Children are added in the order QuickActionView reads them: content at index 0, actions
		// at index 1.
		final QuickActionView view = (QuickActionView) LayoutInflater.from(context).inflate(R.layout.quick_action_viewgroup, null, false);
		view.addView(child);
		view.addView(new QuickActionLayout(context));
		return view;
	}

	@Override
	public QuickAction createActions(int position, Object item) {
		// The item is cast to MailMessage; a null item yields zero actions.
		final MailMessage message = (MailMessage)item;
		return new QuickAction() {

			@Override
			public QAListView.ViewRecycler getListCallback() {
				return listCallback;
			}

			@Override
			public int getActionCount() {
				// Folder ids 500000 and 500001 get four actions, every other folder five.
				return message == null ? 0 : (isRegularFolder() ? 5 : 4);
			}

			@Override
			public void bindAction(View view, int position) {
                final ImageButton but = (ImageButton) view;
				switch (mapIndex(position)) {
                    case 0:
                        but.setImageResource(R.drawable.ic_quick_action_trash);
                        but.setTag(mailboxActions.createDeleteAction(new String[]{message.getId()}));
                        break;

                    case 1:
                        // Folder id 950 gets the unspam icon and a not-spam action, any other
                        // folder the spam pair.
                        if (message.getFolder() == 950L) {
                            but.setImageResource(R.drawable.ic_quick_action_unspam);
                            but.setTag(mailboxActions.createMarkNotSpamAction(message.getId()));
                        } else {
                            but.setImageResource(R.drawable.ic_quick_action_spam);
                            but.setTag(mailboxActions.createMarkSpamAction(new String[]{message.getId()}));
                        }
                        break;

                    case 2:
                        but.setImageResource(R.drawable.ic_quick_action_move);
                        but.setTag(mailboxActions.createMoveAction(message.getId()));
                        break;

                    case 3:
                        // The icon and the integer passed to createFlagAction both follow
                        // isFlagged().
                        if (message.isFlagged()) {
                            but.setImageResource(R.drawable.ic_quick_action_flag);
                            but.setTag(mailboxActions.createFlagAction(7, new String[]{message.getId()}));
                        } else {
                            but.setImageResource(R.drawable.ic_quick_action_unflag);
                            but.setTag(mailboxActions.createFlagAction(6, new String[]{message.getId()}));
                        }
                        break;

                    case 4:
                        if (message.isNew()) {
                            but.setImageResource(R.drawable.ic_quick_action_unread);
                            but.setTag(mailboxActions.createReadAction(2, new String[]{message.getId()}));
                        } else {
                            but.setImageResource(R.drawable.ic_quick_action_read);
                            but.setTag(mailboxActions.createReadAction(1, new String[]{message.getId()}));
                        }
                        break;
				}
			}

			// In the two four-action folders slot 1 is skipped: slots 0, 1, 2, 3 map to kinds 0,
			// 2, 3, 4, so those rows get no spam or unspam button.
			private int mapIndex(int position) {
				if (isRegularFolder()) {
					return position;
				} else {
					return position == 0 ? 0 : position + 1;
				}
			}

			private boolean isRegularFolder() {
				return message.getFolder() != 500000L && message.getFolder() != 500001L;
			}
		};
	}

}
