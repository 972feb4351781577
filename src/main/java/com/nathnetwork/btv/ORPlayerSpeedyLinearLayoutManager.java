/*
 * A LinearLayoutManager that adds nothing of its own; orientation and reverse layout go straight
 * to the base constructor.
 */
package com.nathnetwork.btv;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ORPlayerSpeedyLinearLayoutManager extends LinearLayoutManager {
    public ORPlayerSpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
