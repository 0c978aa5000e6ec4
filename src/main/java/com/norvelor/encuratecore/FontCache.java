package com.norvelor.encuratecore;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used to convert a font specification to a Typeface object. This is necessary
 * because certain font specifications include an option for the font to be italic or bold, which
 * have the same font name, but a separate font file. This places the burden of finding the correct
 * font file and then converting and caching it to a Typeface on this class
 */
public class FontCache {
    /**
     * Shared by all callers and never cleared; not synchronized, so it assumes calls from one
     * thread.
     */
    private static Map<String, Typeface> fontMap = new HashMap<>();

    public static Typeface getFont(Context context, String font) {
        return getFont(context, font, null, null, null);
    }

    /**
     * Get the typeface for a given font name.
     * @param context application context
     * @param fontFamily font family name (ex: "Times New Roman")
     * @param fontWeightString Font weight. One of ultralight, thin, light, regular,
     *             medium, semibold, bold, heavy, black
     * @param fontStyleString font style, either "italic" or null
     * @param fontVariantString nullable font variant
     * @return Typeface object with the specified styling
     */
    public static Typeface getFont(Context context, String fontFamily, String fontWeightString,
                                   String fontStyleString, String fontVariantString) {

        // Weight and style select different font files, so they are part of the cache key
        String cacheKey = fontFamily + "|" + isBold(fontWeightString) + "|"
                + isItalic(fontStyleString);
        Typeface cacheItem;
        // An unknown family caches Typeface.DEFAULT too, so the lookup runs only once per key.
        if (fontMap.containsKey(cacheKey)) {
            return fontMap.get(cacheKey);
        }
        cacheItem = loadFontFileFromAssets(context, fontFamily, fontWeightString,
                fontStyleString, fontVariantString);
        fontMap.put(cacheKey, cacheItem);

        return cacheItem;
    }

    /**
     * Load the font file
     * @param context context used to access the assets
     * @param fontFamily font family name (ex: "Times New Roman")
     * @param fontWeight Font weight. One of ultralight, thin, light, regular,
     *             medium, semibold, bold, heavy, black
     * @param fontStyleString font style, either "italic" or null
     * @param fontVariantString nullable font variant
     * @return Typeface to be used for the font specified
     */
    private static Typeface loadFontFileFromAssets(Context context, String fontFamily, String
            fontWeight, String fontStyleString, String fontVariantString) {
        // Families not matched below, including Helvetica and Trebuchet MS, fall back to the
        // default typeface.
        Typeface t = Typeface.DEFAULT;
        // A null fontFamily makes this switch throw NullPointerException.
        switch (fontFamily) {
            case "Times New Roman":
                if (isItalic(fontStyleString) && isBold(fontWeight)) {
                    t = Typeface.createFromAsset(context.getAssets(),
                            String.format(Locale.US, "fonts/%s", "07712_CGTimesBoldItalic.ttf"));
                } else if (isItalic(fontStyleString)) {
                    t = Typeface.createFromAsset(context.getAssets(),
                            String.format(Locale.US, "fonts/%s", "CGTR46X.ttf"));
                } else {
                    if (isBold(fontWeight)) {
                        t = Typeface.createFromAsset(context.getAssets(),
                                String.format(Locale.US, "fonts/%s", "07713_CGTimesBold.ttf"));
                    } else {
                        t = Typeface.createFromAsset(context.getAssets(),
                                String.format(Locale.US, "fonts/%s", "07715_CGTimes.ttf"));
                        // Only this branch wraps the asset typeface with NORMAL style; the other
                        // branches return the asset typeface as loaded.
                        t = Typeface.create(t, android.graphics.Typeface.NORMAL);
                    }
                }
                break;
            case "Liberation Sans":
                if (isItalic(fontStyleString) && isBold(fontWeight)) {
                    t = Typeface.createFromAsset(context.getAssets(),
                            String.format(Locale.US, "fonts/%s", "LiberationSans-BoldItalic.ttf"));
                } else if (isItalic(fontStyleString)) {
                    t = Typeface.createFromAsset(context.getAssets(),
                            String.format(Locale.US, "fonts/%s", "LiberationSans-Italic.ttf"));
                } else {
                    if (isBold(fontWeight)) {
                        t = Typeface.createFromAsset(context.getAssets(),
                                String.format(Locale.US, "fonts/%s", "LiberationSans-Bold.ttf"));
                    } else {
                        t = Typeface.createFromAsset(context.getAssets(),
                                String.format(Locale.US, "fonts/%s", "LiberationSans-Regular.ttf"));
                    }
                }
                break;
            case "Liberation Serif":
                if (isItalic(fontStyleString) && isBold(fontWeight)) {
                    t = Typeface.createFromAsset(context.getAssets(),
                            String.format(Locale.US, "fonts/%s", "LiberationSerif-BoldItalic.ttf"));
                } else if (isItalic(fontStyleString)) {
                    t = Typeface.createFromAsset(context.getAssets(),
                            String.format(Locale.US, "fonts/%s", "LiberationSerif-Italic.ttf"));
                } else {
                    if (isBold(fontWeight)) {
                        t = Typeface.createFromAsset(context.getAssets(),
                                String.format(Locale.US, "fonts/%s", "LiberationSerif-Bold.ttf"));
                    } else {
                        t = Typeface.createFromAsset(context.getAssets(),
                                String.format(Locale.US, "fonts/%s", "LiberationSerif-Regular.ttf"));
                    }
                }
                break;
            // Georgia, Verdana and Courier New each have one file, so weight and style are ignored
            // for them.
            case "Georgia":
                t = Typeface.createFromAsset(context.getAssets(),
                        String.format(Locale.US, "fonts/%s", "16902_Georgia.ttf"));
                break;
            case "Verdana":
                t = Typeface.createFromAsset(context.getAssets(),
                        String.format(Locale.US, "fonts/%s", "40479_VerdanaRef.ttf"));
                break;
            case "Courier New":
                t = Typeface.createFromAsset(context.getAssets(),
                        String.format(Locale.US, "fonts/%s", "22815_LCOUR.ttf"));

                break;
            case "Helvetica":
                Log.d(FontCache.class.getSimpleName(), "This font is not currently supported.");
                break;
            case "Trebuchet MS":
                Log.d(FontCache.class.getSimpleName(), "This font is not currently supported.");
                break;
            // Several spellings map to the same icon font so that config values in any of these
            // forms work.
            case "fa":
            case "font-awesome":
            case "fontAwesome":
            case "Font Awesome":
                t = Typeface.createFromAsset(context.getAssets(),
                        String.format(Locale.US, "fonts/%s", "fontawesome-webfont.ttf"));

                break;
            case "symbol-signs":
            case "symbolSigns":
            case "Symbol Signs":
            case "Wayfinder Symbols":
                t = Typeface.createFromAsset(context.getAssets(),
                        String.format(Locale.US, "fonts/%s", "symbol-signs.otf"));
                break;
        }
        return t;
    }

    /**
     * Matching is exact and case sensitive, so "Italic" is not italic; null is treated as upright.
     */
    public static boolean isItalic(String style) {
        if (style == null)
            return  false;

        return style.equals("italic");
    }

    /**
     * Medium and heavier weights count as bold; ultralight through regular, unknown values and
     * null do not.
     */
    public static boolean isBold(String weight) {
        if (weight == null) {
            return false;
        }
        switch (weight) {
            case "bold":
            case "black":
            case "heavy":
            case "medium":
            case "semibold":
                return true;
            default:
                return false;
        }
    }
}
