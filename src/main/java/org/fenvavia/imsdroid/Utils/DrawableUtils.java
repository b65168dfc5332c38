package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Resources looked up by name, and density conversions.
 */
public class DrawableUtils {

    /**
     * The id of the drawable of that name, or 0 when there is none.
     */
    public static int getDrawable(Context p_context, String p_name) {
        return p_context.getResources().getIdentifier(p_name, "drawable", p_context.getPackageName());
    }

    /**
     * The id of the array of that name, or 0 when there is none (getStringArray(0) then throws
     * NotFoundException).
     */
    public static int getArray(Context p_context, String p_name) {
        return p_context.getResources().getIdentifier(p_name, "array", p_context.getPackageName());
    }

    /**
     * Density-independent pixels to pixels.
     */
    public static int getSizeInPx(Context p_context, double p_dp) {
        return (int) Math.round(p_dp * p_context.getResources().getDisplayMetrics().density);
    }

    /**
     * The screen width in density-independent pixels.
     */
    public static int getScreenWidth(Context p_context) {
        DisplayMetrics displayMetrics = p_context.getResources().getDisplayMetrics();
        return (int) (displayMetrics.widthPixels / displayMetrics.density);
    }
}
