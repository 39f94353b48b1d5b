package net.mivorio.dev260045.app790958;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme (the toolbar_theme attribute) for the player controls.
 */
public class ThemeUtils {
    /** Below this contrast ratio a colour is not readable on the toolbar. */
    private static final double MIN_CONTRAST = 3.0;

    /** Resource id the theme attribute refers to, 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** Primary text colour of the themed context. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The colour as it is, when it stands out against the theme's primary colour; otherwise the
     * contrast colour of that primary colour.
     */
    public static int getTintColor(Context themed, int color) {
        int primary = ColorUtils.setAlphaComponent(resolveColor(themed, R.attr.colorPrimary, Color.WHITE), 255);
        if (ColorUtils.calculateContrast(color, primary) >= MIN_CONTRAST) {
            return color;
        }
        return getContrastColor(primary);
    }

    /** Primary colour of the given theme laid over the context's. */
    public static int getPrimaryColor(Context context, int themeResId) {
        return resolveColor(getThemedContext(context, themeResId), R.attr.colorPrimary, Color.WHITE);
    }

    /** Black on light colours, white on dark ones. */
    public static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(ColorUtils.setAlphaComponent(color, 255)) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The two colours mixed half and half. */
    public static int blendColor(int color1, int color2) {
        return ColorUtils.blendARGB(color1, color2, 0.5f);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
