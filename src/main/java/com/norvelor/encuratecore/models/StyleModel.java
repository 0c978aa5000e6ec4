/*
 * Holds visual style settings (colors, fonts, shapes, background image) parsed key by key from
 * JSON, and builds combined styles by layering several StyleModel instances. setFieldFromJSON
 * sends each key to a parser. Color strings go through colorFromString, font objects are loaded
 * into new FontModel instances through the loader, and shape strings go through
 * imageShapeFromString, which also writes a radius into a RadiusByValue holder. The layering
 * constructors copy a base and then each later non-null style over it via merge, so a later style
 * wins for every field it sets and null fields never erase earlier values.
 */
package com.norvelor.encuratecore.models;

import android.graphics.Color;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class StyleModel implements JSONLoadable {
    public StyleModel(AppModel app) {
        this.app = app;
    }

    // JSONLoadable
    @Override
    public void setFieldFromJSON(String key, JSONObject json, JSONDataLoader loader) throws JSONException {
        switch (key) {
            case "foregroundColor":
                // An explicit JSON null clears the color to null. Any other value is read as a
                // string and must be accepted by colorFromString, otherwise Color.parseColor
                // throws IllegalArgumentException out of this method.
                foregroundColor = (json.isNull(key)) ? null : colorFromString(json.getString(key));
                break;
            case "backgroundColor":
                backgroundColor = (json.isNull(key)) ? null : colorFromString(json.getString(key));
                break;
            case "highlightColor":
                highlightColor = (json.isNull(key)) ? null : colorFromString(json.getString(key));
                break;
            case "indicatorColor":
                indicatorColor = (json.isNull(key)) ? null : colorFromString(json.getString(key));
                break;
            case "titleFont":
                // Parses the nested object into a fresh FontModel. getJSONObject throws
                // JSONException when the value is not an object.
                titleFont = fontFromJSON(json.getJSONObject(key), loader);
                break;
            case "textFont":
                textFont = fontFromJSON(json.getJSONObject(key), loader);
                break;
            case "backgroundImage":
                backgroundimageAssetID = json.getString(key);
                break;
            case "imageShape":
                // The radius holder is passed in so the parser can record a radius alongside the
                // shape. An unparseable string leaves the shape null.
                imageShape = imageShapeFromString(json.getString(key), imageShapeRadius);
                break;
            case "buttonFaceColor":
                buttonFaceColor = (json.isNull(key)) ? null : colorFromString(json.getString(key));
                break;
            case "buttonTextColor":
                buttonTextColor = (json.isNull(key)) ? null : colorFromString(json.getString(key));
                break;
            case "buttonShape":
                buttonShape = imageShapeFromString(json.getString(key), buttonShapeRadius);
                break;
            case "buttonFont":
                buttonFont = fontFromJSON(json.getJSONObject(key), loader);
                break;
            default:
                loader.keyNotFound(key);
        }
    }
    public Integer getForegroundColor() { return foregroundColor; }
    public Integer getBackgroundColor() { return backgroundColor; }
    public Integer getHighlightColor() { return highlightColor;}
    public Integer getIndicatorColor() { return indicatorColor;}
    public FontModel getTitleFont() { return titleFont; }
    public FontModel getTextFont() { return textFont; }
    public ImageShape getImageShape() { return imageShape; }
    /**
     * For shapes without a radius part this holds the default 10.0, written by
     * imageShapeFromString or by the field initializer.
     */
    public double getImageShapeRadius() { return imageShapeRadius.radius; }
    public String getBackgroundImageAssetID() { return backgroundimageAssetID; }
    /**
     * Resolves the stored ID through the app on each call rather than caching the asset.
     */
    public AssetModel getBackgroundImageAsset() { return app.getAsset(backgroundimageAssetID); }
    public Integer getButtonFaceColor() { return buttonFaceColor; }
    public Integer getButtonTextColor() { return buttonTextColor; }
    public ImageShape getButtonShape() { return buttonShape; }
    public double getButtonShapeRadius() { return buttonShapeRadius.radius; }
    public FontModel getButtonFont() { return buttonFont; }

    /*
     * Convenience methods
     */

    private Integer colorFromString(String src) throws IllegalArgumentException {
        // Null or empty input means no color, not an error.
        if(src == null || src.isEmpty()) {
            return null;
        }

        // 6-digit hex colors starting with # sign
        if(src.startsWith("#")) {

            if( src.length() == 7 )
                return Color.parseColor(src);

            // Handle 3-digit hex colors (e.g. #fa4)
            else if( src.length() == 4 ) {
                // Each digit is doubled, so #fa4 becomes #ffaa44 before parsing.
                final char[] aHexStr = { '#', src.charAt(1), src.charAt(1), src.charAt(2), src.charAt(2), src.charAt(3), src.charAt(3) };
                return Color.parseColor(new String(aHexStr));
            }

            // Handle 8-digit hex colors (#RRGGBBAA), reordered to Android's #AARRGGBB
            else if( src.length() == 9 ) {
                // The two trailing alpha digits move to the front, so #11223344 becomes #44112233.
                final char[] aHexStr = {'#', src.charAt(7), src.charAt(8), src.charAt(1), src.charAt(2), src.charAt(3), src.charAt(4), src.charAt(5), src.charAt(6)};
                return Color.parseColor(new String(aHexStr));
            }
        }
        // "clear" means a fully transparent color
        else if(src.equals("clear")){
            return Color.TRANSPARENT;
        }

        // Reached for strings without a leading # and for # strings of any other length.
        // Color.parseColor throws IllegalArgumentException for anything it cannot read.
        return Color.parseColor(src);
    }

    private FontModel fontFromJSON(JSONObject json, JSONDataLoader loader) {
        final FontModel newFont = new FontModel();
        loader.loadObjectFromJSON(newFont, json);
        return newFont;
    }

    private ImageShape imageShapeFromString(String src, RadiusByValue radiusOut) {
        // Input is either shape or shape:radius, so roundedSquare:6 gives roundedSquare with
        // radius 6.0. More than one colon returns null without touching the radius.
        final String[] imageSplit = src.split(":");
        if (imageSplit.length > 2)
            return null;

        // Default
        radiusOut.radius = 10.0;

        // The radius was reset to 10.0 just above. A shape without a radius part, or with a radius
        // that fails to parse, therefore ends with 10.0 rather than a value left over from an
        // earlier key.
        try {
            switch (imageSplit[0]) {
                case "rectangle":
                    return ImageShape.rectangle;

                case "roundedRectangle":
                    // Only the rounded shapes read the radius part. A radius given with any other
                    // shape is ignored.
                    if (imageSplit.length == 2)
                        radiusOut.set(imageSplit[1]);

                    return ImageShape.roundedRectangle;

                case "square":
                    return ImageShape.square;

                case "roundedSquare":
                    if (imageSplit.length == 2)
                        radiusOut.set(imageSplit[1]);

                    return ImageShape.roundedSquare;

                case "oval":
                    return ImageShape.oval;

                case "circle":
                    return ImageShape.circle;
            }

            // Unknown shape names return null.
            return null;
        }
        catch( NumberFormatException exc ) {
            // Double.parseDouble failed, so the shape is dropped as null while the radius keeps
            // the 10.0 default.
            return null;
        }
    }

    /**
     * Copies every non-null field of other onto this object, so earlier values survive wherever
     * other leaves a field unset. Fonts are shared FontModel references, not copies.
     */
    private void merge(StyleModel other) {
        if(other.foregroundColor != null)
            foregroundColor = other.foregroundColor;
        if(other.backgroundColor != null)
            backgroundColor = other.backgroundColor;
        if(other.highlightColor != null)
            highlightColor = other.highlightColor;
        if(other.indicatorColor != null)
            indicatorColor = other.indicatorColor;
        if(other.titleFont != null)
            titleFont = other.titleFont;
        if(other.textFont != null)
            textFont = other.textFont;
        // The radius is copied together with the shape so the pair stays consistent. This object
        // keeps its own holder and only takes the number.
        if(other.imageShape != null) {
            imageShape = other.imageShape;
            imageShapeRadius.radius = other.imageShapeRadius.radius;
        }
        if(other.backgroundimageAssetID != null)
            backgroundimageAssetID = other.backgroundimageAssetID;
        if(other.buttonFaceColor != null)
            buttonFaceColor = other.buttonFaceColor;
        if(other.buttonTextColor != null)
            buttonTextColor = other.buttonTextColor;
        if(other.buttonShape != null) {
            buttonShape = other.buttonShape;
            buttonShapeRadius.radius = other.buttonShapeRadius.radius;
        }
        if(other.buttonFont != null)
            buttonFont = other.buttonFont;
    }

    /**
     * Mutable holder that lets imageShapeFromString return the shape while also writing the
     * radius. Each StyleModel owns two of them, one per shape field.
     */
    class RadiusByValue {
        public double radius = 10.0;

        public void set(String value) {
            radius = Double.parseDouble(value);
        }
    }

    // App pointer
    private final AppModel app;

    /**
     * Builds a layered style: base first, then each non-null entry of others in order, with later
     * styles overriding earlier ones field by field. The app comes from base, so base must be
     * non-null.
     */
    public StyleModel(StyleModel base, StyleModel... others){
        app = base.app;
        merge(base);
        for (StyleModel other : others)
        {
            if(other == null)
                continue;
            merge(other);
        }
    }

    public StyleModel(StyleModel base, boolean resetButtonFaceColor, StyleModel... others){
        app = base.app;
        merge(base);
        // Clearing happens after base but before the others, so a later style can still supply its
        // own button face color.
        if(resetButtonFaceColor)
            buttonFaceColor = null;
        for (StyleModel other : others)
        {
            if(other == null)
                continue;
            merge(other);
        }
    }

    // Values
    private Integer foregroundColor     = null;
    private Integer backgroundColor     = null;
    private Integer highlightColor      = null;
    private Integer indicatorColor      = null;
    private FontModel   titleFont       = null;
    private FontModel   textFont        = null;
    private ImageShape  imageShape      = null;
    /**
     * Final, so merge and the parser update the radius in place instead of replacing the holder.
     */
    final private RadiusByValue imageShapeRadius = new RadiusByValue();
    private String      backgroundimageAssetID = null;
    private Integer     buttonFaceColor = null;
    private Integer     buttonTextColor = null;
    private ImageShape  buttonShape         = null;
    final private RadiusByValue buttonShapeRadius = new RadiusByValue();
    private FontModel   buttonFont          = null;

    public enum ImageShape {
        rectangle,
        roundedRectangle,
        square,
        roundedSquare,
        oval,
        circle
    }
}
