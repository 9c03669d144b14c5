package de.seltatec.android.core.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import de.herder.kindergartenheute.R;

/**
 * View helpers.
 */
public class UIUtils {

    /**
     * Gives the check box the app's primary colour.
     */
    public static void styleCheckBox(CheckBox checkBox, Context context) {
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary)));
    }

    /**
     * The metrics of the default display (its full size in pixels and its density).
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
