package de.seltatec.android.core.utils.graphics;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.IOException;

import svg.SvgLoader;

/**
 * Image helpers: dp conversion and menu items with an SVG icon from the assets.
 */
public class ImageUtils {

    /**
     * Converts dp to whole pixels with the display density of the context.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Adds an item with the SVG asset as icon, drawn in the given colour (a tint over the icon's
     * shape, whatever colour the asset has).
     */
    public static MenuItem addTintedMenuItem(SubMenu subMenu, String assetSvg, String title, int color, Context context) {
        MenuItem menuItem = addMenuItem(subMenu, assetSvg, title, context);
        if (menuItem.getIcon() != null) {
            menuItem.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return menuItem;
    }

    /**
     * Adds an item with the SVG asset as icon in its own colours. An icon that cannot be loaded is
     * logged and the item is added without one.
     */
    public static MenuItem addMenuItem(SubMenu subMenu, String assetSvg, String title, Context context) {
        MenuItem menuItem = subMenu.add(title);
        try {
            // the same search and replace colour: the asset keeps its colours
            Drawable icon = SvgLoader.loadAsset(context.getAssets(), assetSvg, 0, 0).getDrawable(context);
            menuItem.setIcon(icon);
        } catch (IOException e) {
            Log.e("SELTATEC", "could not load menu icon " + assetSvg + ": " + e.getMessage());
        }
        return menuItem;
    }
}
