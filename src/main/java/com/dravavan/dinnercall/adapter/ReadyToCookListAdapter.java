package com.dravavan.dinnercall.adapter;

/**
 * Adapter to display the ready-to-cook meals (ReadyToCookListViewAdapter rows) in day sections on a ListView.
 */
public abstract class ReadyToCookListAdapter extends SectionListAdapter {
}
