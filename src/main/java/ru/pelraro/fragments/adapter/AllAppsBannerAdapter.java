/*
 * Binds a list of ad banners to list rows and reports each banner's impression to AdmanService.
 * Each row shows the banner's icon, its button text as the title and its advertiser as the
 * subtitle. Rows are inflated once and keep their child views in a ViewHolder stored as the view
 * tag, so recycled rows skip the lookups. Impressions are recorded at most once per adapter
 * instance, keyed by the banner's description string, the first time a row for it is bound.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.adman.AdmanService;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

public class AllAppsBannerAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Decoded once in the constructor and shared by every row as the image shown while an icon is
     * loading.
     */
    private final Bitmap placeholder;

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
    }

    private final List<Banner> banners;
    /**
     * Description strings of banners already passed to AdmanService.showBanner. The list only
     * grows, for the life of this adapter, and each lookup is a linear scan.
     */
    private List<String> shownBannerIds = new ArrayList<String>();
    private final MailImageLoader imageLoader;
    private final LayoutInflater inflater;
    private final int iconSize;

    @Override
    public Object getItem(int position) {
        return getBanner(position);
    }

    public AllAppsBannerAdapter(List<Banner> banners, Context context) {
        this.banners = banners;
        // The application context must be a MailApplication, or this cast throws
        // ClassCastException.
        this.imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        inflater = LayoutInflater.from(context);
        // getDimension returns a pixel value as a float, which is truncated to int for the loader.
        iconSize = (int) context.getResources().getDimension(R.dimen.adman_all_apps_item_icon_size);
        this.context = context;
        placeholder = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_adman_all_apps_placeholder);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    public Banner getBanner(int i) {
        return banners.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes whenever the list contents shift.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Holder fields are filled only when a new row is inflated; recycled rows reuse the
            // holder from the tag.
            view = inflater.inflate(R.layout.adman_all_apps_list_item, null);
            ViewHolder holder = new ViewHolder();

            holder.icon = (ImageView) view.findViewById(R.id.left_icon);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.description = (TextView) view.findViewById(R.id.description);
            view.setTag(holder);
        }

        final Banner banner = banners.get(i);
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Runs on every bind, so a recycled row's old icon is replaced by the placeholder or by
        // the new banner's icon.
        loadIcon(banner, holder.icon);
        holder.title.setText(banner.getButtonText());
        holder.description.setText(banner.getAdvertiser());

        // Scrolling a row back into view binds it again but does not report it again. A second
        // banner with an equal description is treated as already shown.
        if (!shownBannerIds.contains(banner.getDescription())) {
            shownBannerIds.add(banner.getDescription());
            AdmanService.showBanner(context, banner);
        }
        return view;
    }

    private void loadIcon(Banner banner, ImageView icon) {
        // The campaign id is the image key, requested at the icon size and showing the shared
        // placeholder until the image arrives.
        imageLoader.displayBitmap(icon, banner.getCampaignId(), iconSize, context, placeholder);
    }
}
