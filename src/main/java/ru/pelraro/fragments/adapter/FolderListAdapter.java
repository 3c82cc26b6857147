/*
 * SectionAdapter subclass that renders the folder list's ad area in three row kinds: section
 * headers, banner rows and section footers. Headers show the section name and an extra label when
 * the section has an active banner. Banner rows show the button text, an icon loaded by campaign
 * id and a highlight for skippable banners. Footers reuse the banner row layout to show a fixed
 * "more" entry with the all-apps icon. SectionAdapter chooses which of the three view methods runs
 * for a position.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.adman.adapter.SectionAdapter;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

public class FolderListAdapter extends SectionAdapter {

    /**
     * Holder for both banner and footer rows, which are inflated from the same layout.
     */
    private static class BannerHolder {
        TextView title;
        ImageView icon;
        View highlight;
    }

    private static class SectionHolder {
        TextView label;
        View rightLabel;
    }

    private final LayoutInflater inflater;
    private final MailImageLoader imageLoader;

    private final int iconSize;
    /**
     * Decoded once and shared by all banner icons while they load.
     */
    private final Bitmap placeholder;

    public FolderListAdapter(Context context) {
        // Starts with no sections.
        this(context, new ArrayList<Section>());
    }

    public FolderListAdapter(Context context, List<Section> sections) {
        // getContext, used below, comes from SectionAdapter, which receives the context here.
        super(sections, context);
        inflater = LayoutInflater.from(context);
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        iconSize = (int) context.getResources().getDimension(R.dimen.adman_left_icon_size);
        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_adman_folders_placeholder);
    }

    @Override
    protected View getSectionHeaderView(int position, Section section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_section_item, null);
            // Section headers consume clicks so they are not handled as list items
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        SectionHolder holder = getSectionHolder(convertView);
        holder.label.setText(section.getName());
        // GONE rather than INVISIBLE, so a header without an active banner leaves no space for the
        // label.
        holder.rightLabel.setVisibility(section.hasActiveBanner() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Reuses a holder found in the view's tag; otherwise it builds one by looking up the header's
     * child views.
     */
    private SectionHolder getSectionHolder(View convertView) {
        SectionHolder holder = null;
        final Object tag = convertView.getTag();

        if (tag == null) {
            holder = new SectionHolder();
            holder.label = (TextView) convertView.findViewById(R.id.text);
            holder.rightLabel = convertView.findViewById(R.id.section_right_label);
        } else {
            holder = (SectionHolder) tag;
        }
        return holder;
    }

    @Override
    protected View getBannerView(int position, Banner banner, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
        }

        BannerHolder holder = getBannerHolder(convertView);
        holder.title.setText(banner.getButtonText());
        loadBannerIcon(banner, holder.icon);
        // The highlight shows only for skippable banners.
        holder.highlight.setVisibility(banner.isSkippable() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private void loadBannerIcon(Banner banner, ImageView icon) {
        // The banner's campaign id is the image key, requested at the left-icon size.
        imageLoader.displayBitmap(icon, banner.getCampaignId(), iconSize, getContext(), placeholder);
    }

    /**
     * The footer ignores the section's contents: the text and icon are the same for every section.
     */
    @Override
    protected View getSectionFooterView(int position, Section section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
        }

        BannerHolder holder = getBannerHolder(convertView);
        holder.title.setText(getContext().getString(R.string.more));
        holder.icon.setImageResource(R.drawable.ic_folder_all_apps);
        return convertView;
    }

    /**
     * Same reuse rule as getSectionHolder, for rows built from the banner layout.
     */
    private BannerHolder getBannerHolder(View convertView) {
        BannerHolder holder = null;
        final Object tag = convertView.getTag();

        if (tag == null) {
            holder = new BannerHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.left_icon);
            holder.highlight = convertView.findViewById(R.id.icon_highlighted);
        } else {
            holder = (BannerHolder) tag;
        }
        return holder;
    }
}
