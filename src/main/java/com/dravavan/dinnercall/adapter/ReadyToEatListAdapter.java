package com.dravavan.dinnercall.adapter;

/**
 * Adapter to display the ready-to-eat meals (ReadyToEatListViewAdapter rows) in day sections on a ListView.
 */
public abstract class ReadyToEatListAdapter extends SectionListAdapter {
}
