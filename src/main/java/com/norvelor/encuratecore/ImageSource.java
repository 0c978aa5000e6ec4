/*
 * Describes an image by a kind, a text value and an asset ID, each set once in the constructor and
 * read back through getters.
 */
package com.norvelor.encuratecore;

public class ImageSource {
    public ImageType getImageType() {
        return imageType;
    }

    public String getText() {
        return text;
    }

    public String getAssetID() {
        return assetID;
    }

    private final ImageType imageType;
    private final String text;
    private final String assetID;

    public enum ImageType {
        none, fontAwesome, emoji, asset, symbolSigns;
    }

    /**
     * No argument is checked, so a null type, text or asset ID is stored and returned as given.
     */
    public ImageSource(ImageType iType, String text, String assetID) {
        this.imageType = iType;
        this.text = text;
        this.assetID = assetID;
    }
}
