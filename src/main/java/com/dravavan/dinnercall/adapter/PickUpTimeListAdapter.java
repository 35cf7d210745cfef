package com.dravavan.dinnercall.adapter;

/**
 * Adapter to display the cart meals (PickUpTimeListViewAdapter rows) in pickup sections on a ListView.
 */
public abstract class PickUpTimeListAdapter extends SectionListAdapter {
}
