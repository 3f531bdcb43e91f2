package com.norlavo.hcm.Utils;

import android.content.Context;

/**
 * Small display helpers.
 */
public class MinorUtilities {
    Context context;

    public MinorUtilities(Context context) {
        this.context = context;
    }

    /**
     * Density-independent pixels to pixels on this screen, rounded.
     */
    public int inDP(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
