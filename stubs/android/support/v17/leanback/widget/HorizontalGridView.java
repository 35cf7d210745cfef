/*
 * Stand-in for android.support.v17.leanback.widget.HorizontalGridView (leanback-v17), which is not
 * served at any version: a RecyclerView laid out in one horizontal row.
 */
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A list that scrolls horizontally, usable in layout XML.
 */
public class HorizontalGridView extends RecyclerView {

    public HorizontalGridView(Context context) {
        this(context, null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Always one row; unlike leanback's class, this stub ignores the numberOfRows and
        // rowHeight attributes.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }
}
