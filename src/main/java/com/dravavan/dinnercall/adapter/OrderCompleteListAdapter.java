package com.dravavan.dinnercall.adapter;

/**
 * Adapter to display the paid meals (OrderCompleteListViewAdapter rows) in pickup sections on a ListView.
 */
public abstract class OrderCompleteListAdapter extends SectionListAdapter {
}
