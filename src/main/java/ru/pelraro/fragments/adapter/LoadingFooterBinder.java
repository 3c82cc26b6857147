/*
 * Sets up a loading footer for three states. Offline with mHandleEmpty false, it shows a
 * no-connection image, message and retry button. Offline with mHandleEmpty true and not searching,
 * it shows a progress spinner with the saved-letters label. Online, it shows the spinner with
 * either the loading label or, when searching with no more results, the search label. In the
 * offline, mHandleEmpty and searching case, only the cleared title and the retry listener are
 * changed. The same footer view is returned.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.util.MiscUtils;

public class LoadingFooterBinder {

    public static View bindFooter(View footer, Context context, boolean mHandleEmpty, View.OnClickListener retryListener, boolean searching, boolean hasMore) {
        ViewGroup pullToRefreshTextAndSubtextLayout = (ViewGroup) footer.findViewById(R.id.pullToRefreshTextAndSubtextLayout);
        ImageView pullToRefreshImage = (ImageView) footer.findViewById(R.id.pull_to_refresh_image);
        ProgressBar pullToRefreshProgress = (ProgressBar) footer.findViewById(R.id.pull_to_refresh_progress);
        TextView centerTitle = (TextView) footer.findViewById(R.id.center_title);
        // Cleared first so the branch that sets no text shows no stale title.
        centerTitle.setText(null);
        Button repeat = (Button) footer.findViewById(R.id.repeat);
        // The listener is always attached, but the button is made visible only in the
        // no-connection branch.
        repeat.setOnClickListener(retryListener);
        // Any font scale above 1 shrinks both texts to 10sp.
        if (isLargeFont(context)) {
            repeat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            centerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        if (!MiscUtils.isNetworkAvailable(context)) {
            if (!mHandleEmpty) {
                pullToRefreshTextAndSubtextLayout.setVisibility(View.GONE);
                pullToRefreshProgress.setVisibility(View.GONE);

                pullToRefreshImage.setImageResource(R.drawable.mail_app_no_connection);
                pullToRefreshImage.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerTitle.getLayoutParams();
                // Places the title to the right of the no-connection image; the other branches
                // place it next to the progress bar.
                params.addRule(RelativeLayout.RIGHT_OF, R.id.pull_to_refresh_image);
                centerTitle.setLayoutParams(params);

                centerTitle.setText(R.string.no_connection);
                centerTitle.setVisibility(View.VISIBLE);
                repeat.setVisibility(View.VISIBLE);
            } else if (!searching) {

                pullToRefreshTextAndSubtextLayout.setVisibility(View.GONE);

                pullToRefreshImage.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerTitle.getLayoutParams();
                params.addRule(RelativeLayout.RIGHT_OF, R.id.pull_to_refresh_progress);
                centerTitle.setLayoutParams(params);

                centerTitle.setText(R.string.mapp_loading_saved_letters);
                centerTitle.setVisibility(View.VISIBLE);
                pullToRefreshProgress.setVisibility(View.VISIBLE);
            }
        } else {
            pullToRefreshTextAndSubtextLayout.setVisibility(View.GONE);

            pullToRefreshImage.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerTitle.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.pull_to_refresh_progress);
            centerTitle.setLayoutParams(params);

            // searching true with hasMore false gives the search label; every other combination
            // gives the loading label.
            centerTitle.setText(!hasMore && searching ? R.string.pull_to_refresh_search_label : R.string.mapp_loading);
            centerTitle.setVisibility(View.VISIBLE);
            pullToRefreshProgress.setVisibility(View.VISIBLE);
        }
        return footer;
    }

    private static boolean isLargeFont(Context context) {
        // A scale of exactly 1.0 does not count as large.
        return context.getResources().getConfiguration().fontScale > 1;
    }
}
