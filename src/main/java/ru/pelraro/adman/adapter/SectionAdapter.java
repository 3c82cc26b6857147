/*
 * Flattens a list of sections into one adapter. Each section becomes a header row, one row per
 * banner, and a footer row when it has fallback banners. getCount, getItem and getItemViewType
 * each walk the sections with a running offset to turn a flat position into a section-relative
 * one. getView then dispatches by row type to abstract view factories that subclasses supply.
 * Banner rows report a show only the first time a given description is seen, until
 * clearShownBanners empties that record.
 */
package ru.pelraro.adman.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.adman.BaseAdmanService;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;

public abstract class SectionAdapter extends BaseAdapter {

    private final Context context;
    private List<Section> sections;
    /**
     * Descriptions of banners already reported. Because the key is the description, two banners
     * sharing one description are reported only once.
     */
    private List<String> shownBannerIds = new ArrayList<>();

    public SectionAdapter(List<Section> sections, Context context) {
        this.sections = sections;
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Only swaps the list; it does not call notifyDataSetChanged itself.
     */
    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Section section : sections) {
            count += getSectionItemCount(section);
        }
        return count;
    }

    private int getSectionItemCount(Section section) {
        // The extra row is the section header. For example, 2 banners plus non-empty fallback
        // banners gives 2 + 1 + 1 = 4 rows.
        int sectionItemCount = section.getBanners().size() + 1;
        if (!section.getFallbackBanners().isEmpty()) {
            sectionItemCount += 1;
        }
        return sectionItemCount;
    }

    @Override
    public Object getItem(int position) {
        int offset = 0;
        for (Section section : sections) {
            // Example: sections of 4 and 3 rows, position 5. The first section is skipped because
            // 5 >= 4, so offset becomes 4. In the second section the relative position is 1, which
            // is its first banner.
            int relativePos = position - offset;
            if (relativePos >= getSectionItemCount(section)) {
                offset += getSectionItemCount(section);
            } else {
                return getSectionOrBannerItem(relativePos, section);
            }
        }
        return -1;
    }

    private Object getSectionOrBannerItem(int relativePos, Section section) {
        Object item;
        if (relativePos == 0) {
            item = section;
        } else if (relativePos <= section.getBanners().size()) {
            item = section.getBanners().get(relativePos - 1);
        } else {
            // Positions after the last banner can only be the footer row, which maps back to its
            // section.
            item = section;
        }
        return item;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public static final int TYPE_SECTION = 0;
    public static final int TYPE_BANNER = 1;
    public static final int TYPE_SECTION_FOOTER = 2;

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of TYPE constants, since getItemViewType returns values
        // from 0 to 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (Section section : sections) {
            int relativePos = position - offset;
            if (relativePos >= getSectionItemCount(section)) {
                offset += getSectionItemCount(section);
            } else {
                return getItemTypeByPosition(relativePos, section);
            }
        }
        return super.getItemViewType(position);
    }

    private int getItemTypeByPosition(int relativePos, Section section) {


        int itemType;

        if (relativePos == 0) {
            itemType = TYPE_SECTION;
        } else if (relativePos <= section.getBanners().size()) {
            itemType = TYPE_BANNER;
        } else {
            itemType = TYPE_SECTION_FOOTER;
        }


        return itemType;
    }

    protected abstract View getSectionHeaderView(int i, Section section, View view, ViewGroup viewGroup);

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View res = null;
        final int viewType = getItemViewType(i);
        switch (viewType) {
            case TYPE_SECTION:
                final Section section = (Section) getItem(i);
                res = getSectionHeaderView(i, section, convertView, parent);
                break;
            case TYPE_BANNER:
                final Banner banner = (Banner) getItem(i);
                // Reporting happens when a row is built, so a banner counts as shown once its view
                // is first requested.
                if (!shownBannerIds.contains(banner.getDescription())) {
                    shownBannerIds.add(banner.getDescription());
                    trackBannerShow(banner);
                }
                res = getBannerView(i, banner, convertView, parent);
                break;
            case TYPE_SECTION_FOOTER:
                final Section sectionFooter = (Section) getItem(i);
                res = getSectionFooterView(i, sectionFooter, convertView, parent);
                break;
        }
        return res;
    }

    /**
     * Protected so subclasses can change how a show is reported.
     */
    protected void trackBannerShow(Banner banner) {
        BaseAdmanService.showBanner(context, banner);
    }

    protected abstract View getBannerView(int i, Banner banner, View view, ViewGroup viewGroup);

    protected abstract View getSectionFooterView(int i, Section section, View view, ViewGroup viewGroup);

    /**
     * After this call, the next getView for each banner reports it again.
     */
    public void clearShownBanners() {
        shownBannerIds.clear();
    }

    public List<Section> getSections() {
        return sections;
    }
}
