/*
 * Applies the Raleway Regular font from the assets to every item of a spinner, both in the closed
 * view and in its drop-down list.
 */
package com.dravavan.dinnercall.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter whose item layout is a TextView, shown in the app's font.
 */
public class SpinnerArrayAdapter extends ArrayAdapter<String> {

    private final Typeface mTypeface;

    public SpinnerArrayAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
        // The font is loaded once per adapter, not once per row.
        mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the item layout passed as resource to be a TextView; any other root makes
        // it fail.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(mTypeface);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(mTypeface);
        return view;
    }
}
