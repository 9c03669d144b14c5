package de.seltatec.android.core.utils.format;

import java.util.Locale;

/**
 * Formatting of values for display.
 */
public class FormatUtils {

    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    /**
     * Formats a size in bytes for display in German notation, for example "512 B", "1,5 KB" or
     * "12,3 MB" (1 KB = 1024 bytes).
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.GERMANY, "%.1f %s", size, UNITS[unit]);
    }
}
