/*
 * Flattens several sections into one ListView. Each section takes its row adapter's count plus one
 * positions, the first being its header. Every lookup walks the sections in order, adding up the
 * positions passed, to map a list position to a header or to a row index in one section's adapter.
 * View types are numbered the same way: 0 for headers, then each section's own types shifted past
 * those of the sections before it. Subclasses supply only the header view.
 */
package com.dravavan.dinnercall.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to display rows in sections on a ListView: each section is a header with a caption,
 * followed by the rows of its own adapter.
 */
public abstract class SectionListAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private List<Section> sections = new ArrayList<Section>();

    /**
     * Add section to list.
     *
     * @param caption section caption
     * @param adapter adapter of the section's rows
     */
    public void addSection(final String caption, final BaseAdapter adapter) {
        sections.add(new Section(caption, adapter));
    }

    /**
     * Provide the header view of a section.
     *
     * @param caption     section's caption
     * @param index       section's index
     * @param convertView view to recycle
     * @param parent      parent view
     * @return section's view
     */
    protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

    /**
     * Clear sections.
     */
    public void clear() {
        // Nothing here notifies observers, so callers must refresh the list themselves after clear
        // or addSection.
        sections.clear();
    }

    /**
     * Provide the row's object: the section for a header, null past the end.
     */
    @Override
    public Object getItem(final int position) {
        // With sections A of 2 rows and B of 3 rows, position 0 is A's header, 1 and 2 are A's
        // rows 0 and 1, 3 is B's header, and 4 to 6 are B's rows 0 to 2. So position 4 gives B's
        // item 0, and 7 gives null.
        int ntotal = 0;
        for (Section section : sections) {
            if (position == ntotal) {
                return section;
            }
            int size = section.adapter.getCount() + 1;
            if (position < ntotal + size) {
                return section.adapter.getItem(position - ntotal - 1);
            }
            ntotal += size;
        }
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Get rows count, headers included.
     */
    @Override
    public int getCount() {
        // For the same sections the count is 3 + 4 = 7.
        int total = 0;
        for (Section section : sections) {
            total += section.adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * One type for headers plus each section's own types.
     */
    @Override
    public int getViewTypeCount() {
        // With section adapters of 1 and 2 types the result is 4. ListView reads this when the
        // adapter is set, so sections should be added before that.
        int total = 1;
        for (Section section : sections) {
            total += section.adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(final int position) {
        // Row types of the first section start at 1, and each later section starts past the types
        // of the one before. With 1 and 2 types, A's rows get 1 and B's rows get 2 or 3.
        int type = TYPE_SECTION_HEADER + 1;
        int ntotal = 0;
        for (Section section : sections) {
            if (position == ntotal) {
                return TYPE_SECTION_HEADER;
            }
            int size = section.adapter.getCount() + 1;
            if (position < ntotal + size) {
                return type + section.adapter.getItemViewType(position - ntotal - 1);
            }
            ntotal += size;
            type += section.adapter.getViewTypeCount();
        }
        return -1;
    }

    /**
     * Header rows are not clickable.
     */
    @Override
    public boolean isEnabled(final int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup group) {
        int ntotal = 0;
        int sectionnum = 0;
        for (Section section : sections) {
            if (position == ntotal) {
                // sectionnum counts the sections passed, which gives each header its index in the
                // order the sections were added.
                return getHeaderView(section.caption, sectionnum, convertView, group);
            }
            int size = section.adapter.getCount() + 1;
            if (position < ntotal + size) {
                // convertView is passed on unchanged. ListView recycles views by the type from
                // getItemViewType, and those numbers are unique per section, so a reused view
                // always comes from the same section and type.
                return section.adapter.getView(position - ntotal - 1, convertView, group);
            }
            ntotal += size;
            sectionnum++;
        }
        return null;
    }

    /**
     * A header caption with the adapter of the rows under it.
     */
    static class Section {
        final String caption;
        final BaseAdapter adapter;

        Section(final String caption, final BaseAdapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }
}
