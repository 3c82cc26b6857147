package ru.pelraro.ctrl;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of an adapter's views that scrolls sideways; the row is rebuilt whenever the adapter's
 * data changes.
 */
public class HorizontalListView extends HorizontalScrollView {

	private final LinearLayout row;
	private ListAdapter adapter;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		addView(row);
	}

	/**
	 * The old adapter's observer is removed so its changes stop refilling this row; adapter must
	 * not be null.
	 */
	public void bindAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		fill();
	}

	private void fill() {
		row.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// No recycling: every change builds one new view per item.
			row.addView(adapter.getView(i, null, row));
		}
	}

	/**
	 * Scrolls to x once the pending layout is done; values past the end stop at the last item.
	 */
	public void scrollTo(final int x) {
		// Posted so it runs after layout; before that the row has no width and the scroll would
		// stop at 0.
		post(new Runnable() {
			@Override
			public void run() {
				// This is the two-argument HorizontalScrollView method, so it does not recurse
				// into this one.
				scrollTo(x, 0);
			}
		});
	}
}
