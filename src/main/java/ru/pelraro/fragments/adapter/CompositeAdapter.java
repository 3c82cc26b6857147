/*
 * Concatenates several child adapters into one list. Each child forms a section that may be
 * preceded by a caption row, built by the subclass's getHeaderView. Every position lookup walks
 * the sections in order, skipping empty ones and subtracting each section's row count until the
 * position falls inside one section. View types are laid out as one header type followed by a
 * block of each child's types in section order, so recycling never mixes rows of different
 * children. Observers attached to this adapter are also attached to the child adapters present at
 * that moment, so sections should be added before a list registers.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeAdapter extends BaseAdapter {
    // Section item types are offset past this header type
    private static int VIEW_TYPE_HEADER = 0;


    private Context context;
    /**
     * List order is row order; subclasses read children from here by index.
     */
    protected List<Section2> sections = new ArrayList<Section2>();

    public CompositeAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }


    public void addSection(Section2 section) {
        sections.add(section);
    }

    public void removeSection(int index) {
        sections.remove(index);
    }

    @Override
    public int getViewTypeCount() {
        // Starts at 1 for the shared header type.
        int count = 1;
        for (Section2 section : sections) {
            count += section.adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: section A has one view type, three items and a header, and section B has two
        // view types, two items and no header. Position 0 is A's header (type 0). Positions 1 to 3
        // give 1 plus A's type. Position 4 becomes 0 in B and gives 2 plus B's type.
        int type = VIEW_TYPE_HEADER + 1;
        for (Section2 section : sections) {
            int itemCount = section.adapter.getCount();
            if (itemCount == 0) {
                // Empty sections still reserve their block of types, so types don't shift when a
                // section empties or fills.
                type += section.adapter.getViewTypeCount();
                continue;
            }

            if (position == 0 && section.showHeader) {
                return VIEW_TYPE_HEADER;
            }

            if (section.showHeader) itemCount++;
            if (position < itemCount) {
                int itemPosition = section.showHeader ? position - 1 : position;
                return type + section.adapter.getItemViewType(itemPosition);
            }
            position -= itemCount;
            type += section.adapter.getViewTypeCount();
        }
        // Positions past the end give -1.
        return -1;
    }

    public boolean isHeaderSticky(){
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Caption rows can't be clicked.
        return getItemViewType(position) != VIEW_TYPE_HEADER;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Section2 section : sections) {
            int count = section.adapter.getCount();
            // A section with no items shows no header either.
            if (count != 0 && section.showHeader) {
                count++;
            }
            total += count;
        }
        return total;
    }

    protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

    @Override
    public Object getItem(int position) {
        Object item = null;
        for (Section2 section : sections) {
            int count = section.adapter.getCount();
            if (count == 0) {
                continue;
            }
            item = section;
            // The header position returns the Section2 itself rather than a child item.
            if (position == 0 && section.showHeader) {
                return item;
            }

            if (section.showHeader) count++;
            if (position < count) {
                int itemPosition = section.showHeader ? position - 1 : position;
                return section.adapter.getItem(itemPosition);
            }
            position -= count;
        }
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        for (Section2 section : sections) {
            // Changes in a child then reach the list directly, without this adapter calling
            // notifyDataSetChanged.
            section.adapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        for (Section2 section : sections) {
            section.adapter.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionIndex = 0;
        for (Section2 section : sections) {
            int count = section.adapter.getCount();
            if (count == 0) {
                sectionIndex++;
                continue;
            }

            if (position == 0 && section.showHeader) {
                // The index counts empty sections too, so it matches the section's place in the
                // sections list.
                return getHeaderView(section.title, sectionIndex, convertView, parent);
            }

            if (section.showHeader) count++;
            if (position < count) {
                int itemPosition = section.showHeader ? position - 1 : position;
                return section.adapter.getView(itemPosition, convertView, parent);
            }
            position -= count;
            sectionIndex++;
        }
        return null;
    }

    public Adapter getAdapter(int index) {
        return sections.get(index).adapter;
    }

    public Section2 getSection(int index) {
        return sections.get(index);
    }

    /**
     * Pairs a child adapter with its caption and a flag for whether the caption gets a row; the
     * adapter-only constructor makes an untitled section with no header.
     */
    public static class Section2 {
        private final String title;
        protected final Adapter adapter;
        private final boolean showHeader;

        public Section2(String caption, Adapter adapter, boolean showHeader) {
            this.title = caption;
            this.adapter = adapter;
            this.showHeader = showHeader;
        }

        public Section2(String caption, Adapter adapter) {
            this(caption, adapter, true);
        }

        public Section2(Adapter adapter) {
            this("", adapter, false);
        }
    }
}
