package svg;

import android.content.res.AssetManager;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Loads SVG images from the app's assets with AndroidSVG. While loading, one colour of the image
 * can be swapped for another, so a single asset serves in several colours.
 */
public class SvgLoader {

    /**
     * Reads the asset at path, replaces every occurrence of searchColor (written as #rrggbb in the
     * SVG text, any case) with replaceColor and parses the result. The alpha of both colours is
     * ignored.
     *
     * @throws IOException if the asset cannot be read or is no valid SVG
     */
    public static SvgImage loadAsset(AssetManager assets, String path, int searchColor, int replaceColor) throws IOException {
        String text;
        InputStream input = assets.open(path);
        try {
            text = IOUtils.toString(input, "UTF-8");
        } finally {
            input.close();
        }

        text = Pattern.compile(Pattern.quote(toHex(searchColor)), Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(toHex(replaceColor));

        try {
            return new SvgImage(SVG.getFromString(text));
        } catch (SVGParseException e) {
            throw new IOException("could not parse svg asset " + path + ": " + e.getMessage(), e);
        }
    }

    private static String toHex(int color) {
        return String.format(Locale.US, "#%06x", color & 0xFFFFFF);
    }
}
