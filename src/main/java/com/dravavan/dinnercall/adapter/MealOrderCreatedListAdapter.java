package com.dravavan.dinnercall.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to display created meal orders in sections on ListView.
 *
 */
public abstract class MealOrderCreatedListAdapter extends BaseAdapter {

    /**
     * Headers use type 0, and each section's row types are shifted to follow all earlier sections'
     * types.
     */
    private static int TYPE_SECTION_HEADER = 0;

    /**
     * Each section fills one header position followed by its rows; with 2 rows in A and 3 in B,
     * A's header is at 0, A's rows at 1-2, B's header at 3, B's rows at 4-6.
     */
    private List<MealOrderCreatedSection> sections = new ArrayList<MealOrderCreatedListAdapter.MealOrderCreatedSection>();

    /**
     * Add section to list.
     *
     * @param caption section caption
     * @param adapter adapter of the section's rows
     */
    public void addSection(final String[] caption, final MealOrderCreatedListViewAdapter adapter) {
        // Sections appear in the order they are added.
        sections.add(new MealOrderCreatedSection(caption, adapter));
    }

    /**
     * Method abstract to access child class methods.
     *
     * @param caption     section's caption
     * @param sectionIndex section's index
     * @param convertView  view to recycle
     * @param group        parent view
     * @return section's view
     */
    public abstract View getHeaderView(String[] caption, int sectionIndex, View convertView, ViewGroup group);

    /**
     * Clear sections.
     */
    public void clear() {
        sections.clear();
    }

    /**
     * Provide the object in the section.
     *
     * @param position position in the list
     * @return object in that position
     */
    @Override
    public Object getItem(final int position) {
        // Returns the section object for a header position, the row item for a row, and null past
        // the end.
        int ntotal = 0;
        Object result = null;
        for (MealOrderCreatedSection section : sections) {
            if (position == ntotal) {
                result = section;
                break;
            }
            int size = section.adapter.getCount() + 1;
            if (position < ntotal + size) {
                // Subtracting the header gives the row index inside the section; position 4 above
                // maps to row 0 of B.
                result = section.adapter.getItem(position - ntotal - 1);
                break;
            }
            ntotal += size;
        }
        return result;
    }

    /**
     * Provide the ID for the item.
     *
     * @param position position in the list
     * @return its position
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Get rows count, headers included.
     *
     * @return number of rows
     */
    @Override
    public int getCount() {
        int total = 0;
        for (MealOrderCreatedSection section : sections) {
            // The extra 1 counts the section's header, so the example above gives 7.
            total += section.adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * Provide the number of view types.
     *
     * @return number of views
     */
    @Override
    public int getViewTypeCount() {
        // One type for headers plus each section's own types; this must match the offsets used in
        // getItemViewType. Two sections with one type each give 3 types.
        int total = 1;
        for (MealOrderCreatedSection section : sections) {
            total += section.adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * Get view item type.
     *
     * @param position position in the list
     * @return view type, -1 if the position is out of range
     */
    @Override
    public int getItemViewType(final int position) {
        int type = TYPE_SECTION_HEADER + 1;
        int ntotal = 0;
        for (MealOrderCreatedSection section : sections) {
            if (position == ntotal) {
                return TYPE_SECTION_HEADER;
            }
            int size = section.adapter.getCount() + 1;
            if (position < ntotal + size) {
                // Adds the section's offset, so in that example rows of A are type 1 and rows of B
                // are type 2.
                return type + section.adapter.getItemViewType(position - ntotal - 1);
            }
            ntotal += size;
            type += section.adapter.getViewTypeCount();
        }
        // A position past the end gets -1, which isEnabled treats as enabled.
        return -1;
    }

    /**
     * Provide if all rows selectable
     *
     * @return false
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Provide whether the view is clickable.
     *
     * @param position position in the list
     * @return true if is not header view type
     */
    @Override
    public boolean isEnabled(final int position) {
        // Header rows are not clickable.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    /**
     * Get the view of the row requested.
     *
     * @param position    position in the list
     * @param convertView view to recycle
     * @param group       parent view group
     * @return row's view
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup group) {
        int ntotal = 0;
        int sectionnum = 0;
        View view = null;
        for (MealOrderCreatedSection section : sections) {
            if (position == ntotal) {
                // sectionnum counts headers passed, so it is the index of the section being drawn.
                view = getHeaderView(section.caption, sectionnum, convertView, group);
                break;
            }
            int size = section.adapter.getCount() + 1;
            if (position < ntotal + size) {
                // The recycled view comes from the same type slot, because each section's row
                // types are distinct.
                view = section.adapter.getView(position - ntotal - 1, convertView, group);
                break;
            }
            ntotal += size;
            sectionnum++;
        }
        return view;
    }

    /**
     * Class which represents the information for a header cell.
     */
    class MealOrderCreatedSection {
        // define section's attributes
        String[] caption;
        MealOrderCreatedListViewAdapter adapter;

        /**
         * Constructor to initialize section constructor
         *
         * @param caption section caption
         */
        MealOrderCreatedSection(final String[] caption) {
            this.caption = caption;
        }

        /**
         * Save the adapter related with the header cell.
         *
         * @param caption section caption
         * @param adap    adapter related with the header cell
         */
        MealOrderCreatedSection(final String[] caption, final MealOrderCreatedListViewAdapter adap) {
            this.caption = caption;
            adapter = adap;
        }
    }
}
