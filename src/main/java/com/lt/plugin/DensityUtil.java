package com.lt.plugin;

import android.content.Context;

public class DensityUtil {
    /** dp to whole pixels at the display's density. */
    public static int dpToPx(Context context, float dp) {
        // Rounds to nearest: 44 dp at density 2.75 gives 121 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
