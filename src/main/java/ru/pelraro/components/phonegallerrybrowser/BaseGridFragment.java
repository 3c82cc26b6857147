/*
 * Provides the shared base for gallery grid screens: it reads edge padding and drawables from the
 * theme on attach, binds the header and footer summary once the activity exists, and wraps grid
 * adapters so that edge rows get extra padding. The padding values loaded in onAttach are read
 * later by the inner PaddedGridAdapter, so attaching must happen before padded items are drawn.
 * The summary hides both panels when the no-argument getColumnCount() returns zero. The refresh
 * button's behaviour depends on the GalleryParams in use.
 */
package ru.pelraro.components.phonegallerrybrowser;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

import ru.pelraro.components.phonegallerrybrowser.widget.ListAdapterWrapper;

public abstract class BaseGridFragment extends Fragment implements GalleryControls {

    /**
     * Immutable flag set that is Serializable so it can travel in Intent extras and fragment
     * argument Bundles under EXTRA_GALLERY_PARAMS.
     */
    public static class GalleryParams implements Serializable {
        private final boolean allowSelection;
        private final boolean showHidden;
        private final boolean refreshOnClick;

        public GalleryParams(boolean allowSelection, boolean showHidden, boolean refreshOnClick) {
            this.allowSelection = allowSelection;
            this.showHidden = showHidden;
            this.refreshOnClick = refreshOnClick;
        }

        public boolean getAllowSelection() {
            return allowSelection;
        }

        public boolean getShowHidden() {
            return showHidden;
        }

        public boolean getRefreshOnClick() {
            return refreshOnClick;
        }
    }

    public static final String EXTRA_GALLERY_PARAMS = "GALLERY_SHOW_EXTRA_PARAMS";

    /**
     * Sizes strictly above this go to formatSize's MB branch; exactly 5242880 bytes still prints
     * as 5120.0 KB.
     */
    private static final int MEGABYTE_THRESHOLD = 5242880; // 5 MB
    private static final double BYTES_PER_MB = 1024 * 1024;
    private static final double BYTES_PER_KB = 1024;

    /**
     * Default passed to the theme lookups and returned by the pre-Honeycomb column count; a
     * padding still equal to it disables padding in applyPadding.
     */
    private static final int NO_VALUE = -1;
    private static final int MIN_COLUMNS = 2;
    private static final int GRID_SPACING = 10;
    private static final int EMPTY_COUNT = 0;

    private View headerPanel;
    private View footerPanel;
    private TextView countText;
    private TextView sizeText;
    private ImageButton refreshButton;

    private int topPadding;
    private int bottomPadding;

    protected BitmapDrawable topBitmap;
    protected BitmapDrawable bottomBitmap;
    protected Drawable topDrawable;
    protected Drawable bottomDrawable;

    protected GalleryParams galleryParams;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs on attach, before any view exists, so the theme values are ready for adapters
        // created later.
        loadStyleAttributes();
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        View view = getView();
        // Views must be bound before updateSummary, which writes to them, so updateSummary must
        // not run before onActivityCreated.
        bindViews(view);
        updateSummary();
    }

    private void loadStyleAttributes() {
        TypedArray ta = null;
        try {
            // Attributes are read by position from the GalleryTheme styleable; a missing attribute
            // yields NO_VALUE or null.
            ta = getActivity().getTheme()
                    .obtainStyledAttributes(null, R.styleable.GalleryTheme, 0, 0);
            topPadding = (int) ta.getDimension(8, NO_VALUE);
            bottomPadding = (int) ta.getDimension(9, NO_VALUE);

            // The theme entries at 10 and 11 must resolve to bitmap drawables, otherwise the cast
            // throws ClassCastException.
            topBitmap = (BitmapDrawable) ta.getDrawable(10);
            topDrawable = ta.getDrawable(12);
            bottomBitmap = (BitmapDrawable) ta.getDrawable(11);
            bottomDrawable = ta.getDrawable(13);
        } finally {
            if (ta != null) {
                // Recycling in finally returns the TypedArray even if a cast above throws.
                ta.recycle();
            }
        }
    }

    private final View.OnClickListener refreshClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // With no params the click always toggles selection; with params it does so only when
            // refreshOnClick is true.
            if (galleryParams == null || galleryParams.getRefreshOnClick()) {
                toggleSelectAll();
            }
        }
    };

    private String getCountText(int count) {
        return getResources().getQuantityString(R.plurals.selected_count, count, count);
    }

    private String formatSize(long size) {
        // Scales to MB or KB and rounds to two decimals by rounding size*100 and dividing by
        // 100.0; for example 6000000 bytes gives 5.7220 MB, then 572, then "5.72 MB", and 2048
        // bytes gives "2.0 KB".
        return size > MEGABYTE_THRESHOLD ?
                String.valueOf(Math.round(size / BYTES_PER_MB * 100) / 100.0) + ' ' + "MB"
                : String.valueOf(Math.round(size / BYTES_PER_KB * 100) / 100.0) + ' ' + "KB";
    }

    private void bindViews(View view) {
        countText = (TextView) view.findViewById(R.id.count_text);
        sizeText = (TextView) view.findViewById(R.id.size_text);
        refreshButton = (ImageButton) view.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(refreshClickListener);
        footerPanel = view.findViewById(R.id.footer_panel);
        headerPanel = view.findViewById(R.id.header_panel);
    }

    protected void updateSummary() {
        if (getColumnCount() == EMPTY_COUNT) {
            headerPanel.setVisibility(View.GONE);
            footerPanel.setVisibility(View.GONE);
        } else {
            int num = getColumnCount();
            // The count goes in twice: once to pick the plural form, once as the format argument;
            // Html.fromHtml lets the string carry markup.
            countText.setText(Html.fromHtml(getCountText(num)));
            // The value from getBucketId() is treated as a byte count and passed through
            // formatSize.
            sizeText.setText(String.valueOf(formatSize(getBucketId())));
            headerPanel.setVisibility(View.VISIBLE);
            footerPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Honeycomb, GridView has no getNumColumns, so the count is estimated as the grid width
     * divided by the first child's measured width, e.g. 480 / 160 = 3; with no children or a zero
     * width it returns NO_VALUE.
     */
    private static int getColumnCount(GridView gridView) {
        int columns = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            columns = gridView.getNumColumns();
        } else {
            if (gridView.getChildCount() > 0) {
                int columnWidth = gridView.getChildAt(0).getMeasuredWidth();
                if (columnWidth > 0) {
                    columns = gridView.getWidth() / columnWidth;
                }
            }
            if (columns <= 0) {
                columns = NO_VALUE;
            }
        }
        return columns;
    }

    /**
     * Inner, non-static class so each item can read the enclosing fragment's topPadding and
     * bottomPadding.
     */
    public class PaddedGridAdapter<T extends ListAdapter> extends ListAdapterWrapper<T> {

        private final LayoutInflater inflater;
        private final GridView gridView;

        public PaddedGridAdapter(T innerAdapter, GridView gridView, Context context) {
            super(innerAdapter);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.gridView = gridView;
        }

        protected int getColumns() {
            return getColumnCount(gridView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            applyPadding(position, view);
            return view;
        }

        private void applyPadding(int position, View view) {
            View paddedView = view.findViewById(R.id.padded_content);
            // Padding is applied only when both theme dimensions were present; the padding is
            // reset on each call, which matters for recycled convert views.
            if (topPadding != NO_VALUE && bottomPadding != NO_VALUE) {
                paddedView.setPadding(0, getTopPadding(position), 0, getBottomPadding(position));
            }
        }

        private int getTopPadding(int position) {
            return isFirstRow(position) ? topPadding : 0;
        }

        private int getBottomPadding(int position) {
            return isLastRow(position) ? bottomPadding : 0;
        }

        public LayoutInflater getInflater() {
            return inflater;
        }

        protected boolean isFirstRow(int position) {
            // The position == 0 check still marks the first item as first-row when getColumns()
            // returns NO_VALUE.
            return position == 0 || position < getColumns();
        }

        protected boolean isLastRow(int position) {
            // Finds how many items sit in the last row; for 7 items and 3 columns that is 7 - 2*3
            // = 1, so only position 6 qualifies, and for 6 items the zero remainder becomes a full
            // row of 3, so positions 3 to 5 qualify.
            int completeRows = getCount() / getColumns();
            int lastRowItems = getCount() - (completeRows * getColumns());
            if (lastRowItems == 0) {
                lastRowItems = getColumns();
            }
            return (getCount() - position - 1) < lastRowItems;
        }
    }

}
