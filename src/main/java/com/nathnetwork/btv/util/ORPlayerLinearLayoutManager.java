/*
 * Lays out RecyclerView items in a single row or column, exactly as its base LinearLayoutManager
 * does.
 */
package com.nathnetwork.btv.util;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ORPlayerLinearLayoutManager extends LinearLayoutManager {
    public ORPlayerLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // Orientation takes LinearLayoutManager.HORIZONTAL or VERTICAL; reverseLayout true starts
        // items from the opposite end.
        super(context, orientation, reverseLayout);
    }
}
