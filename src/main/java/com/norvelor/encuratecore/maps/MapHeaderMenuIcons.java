/*
 * Inflates a layout with three wrappers, one for a facility bitmap, one for a facility font glyph
 * and one for a marker glyph, and switches which of them are visible. The constructor looks the
 * wrappers up once, and init stores position, map, styles and a width, then tints the glyphs.
 * updateFacilityIcon reads the item's image type and either loads a scaled bitmap or sets text in
 * one of three fonts. Each facility show method hides the other facility wrapper, so these methods
 * never leave both visible at once.
 */
package com.norvelor.encuratecore.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.FontCache;
import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.models.BuildingMapModel;
import com.norvelor.encuratecore.models.StyleModel;

public class MapHeaderMenuIcons extends LinearLayout {

  private int position;
  private BuildingMapModel map;
  private StyleModel styles;
  private int width;
  private RelativeLayout facilityAssetWrap;
  private RelativeLayout facilityIconWrap;
  private RelativeLayout markerIconWrap;

  public MapHeaderMenuIcons(Context context) {
    this(context, null, 0);
  }

  public MapHeaderMenuIcons(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public MapHeaderMenuIcons(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    LinearLayout.inflate(context, R.layout.map_header_menu_icons, this);

    this.facilityAssetWrap = this.findViewById(R.id.facility_asset_wrap);
    this.facilityIconWrap = this.findViewById(R.id.facility_icon_wrap);
    this.markerIconWrap = this.findViewById(R.id.marker_icon_wrap);
  }

  /**
   * Call this before updateFacilityIcon handles an asset item, because width is the target size
   * for getScaledImage and the field holds 0 until this runs.
   */
  public void init (int position, BuildingMapModel map, StyleModel styles, int width) {
    this.position = position;
    this.map = map;
    this.styles = styles;
    this.width = width;

    setIconColor(styles);
  }

  /**
   * Both child views are found inside their wrappers on every call. The poi's image type chooses
   * exactly one branch.
   */
  public void updateFacilityIcon(MapSearchItem poi) {
    IconView facilityIconView = this.facilityIconWrap.findViewById(R.id.facility_icon);
    StyledImageView facilityAsset = this.facilityAssetWrap.findViewById(R.id.facility_asset);

    switch(poi.imageSource().getImageType()) {
      case asset:
        // The bitmap is scaled to the width stored by init.
        Bitmap imageAsset = AppManager.getInstance().getScaledImage(poi.getImageAsset(), width);

        facilityAsset.setImageBitmap(imageAsset);
        showFacilityAsset();
        break;
      case fontAwesome:
        facilityIconView.setTypeface(FontCache.getFont(getContext(), "Font Awesome"));
        facilityIconView.setText(StyledActivity.fromHtml(poi.imageSource().getText()));
        // Drops the previous bitmap from the hidden asset view, so a later image type does not
        // leave an old image behind.
        facilityAsset.setImageBitmap(null);

        showFacilityIcon();
        break;
      case symbolSigns:
        facilityIconView.setTypeface(FontCache.getFont(getContext(), "Symbol Signs"));
        facilityIconView.setText(StyledActivity.fromHtml(poi.imageSource().getText()));
        facilityAsset.setImageBitmap(null);

        showFacilityIcon();
        break;
      case emoji:
        facilityIconView.setTypeface(FontCache.getFont(getContext(), "default"));
        facilityIconView.setText(StyledActivity.fromHtml(poi.imageSource().getText()));
        facilityAsset.setImageBitmap(null);

        showFacilityIcon();
        break;
      case none:
        // no image to display
        facilityAsset.setImageBitmap(null);
        // Hides both facility wrappers. The glyph text from an earlier call is kept but not shown.
        hideFacilityIcons();
        break;
      // Image types with no case here leave the views exactly as they were.
      default:
        break;
    }
  }

  public void setIconColor(StyleModel styles) {
    // When no indicator color is set, both glyphs keep their current colors.
    if(styles.getIndicatorColor() != null) {
      IconView markerIconView = this.markerIconWrap.findViewById(R.id.marker_icon);
      markerIconView.setTextColor(styles.getIndicatorColor());

      IconView facilitiesIconView = this.facilityIconWrap.findViewById(R.id.facility_icon);
      facilitiesIconView.setTextColor(styles.getIndicatorColor());
    }
  }

  /**
   * Showing the glyph wrapper also hides the asset wrapper, keeping the two exclusive.
   */
  public void showFacilityIcon() {
    this.facilityIconWrap.setVisibility(VISIBLE);
    this.facilityAssetWrap.setVisibility(GONE);
  }

  public void hideFacilityIcon() {
    this.facilityIconWrap.setVisibility(GONE);
  }

  public void showFacilityAsset() {
    this.facilityAssetWrap.setVisibility(VISIBLE);
    this.facilityIconWrap.setVisibility(GONE);
  }

  public void hideFacilityAsset() {
    this.facilityAssetWrap.setVisibility(GONE);
  }

  public void showMarkerIcon() {
    this.markerIconWrap.setVisibility(VISIBLE);
  }

  public void hideMarkerIcon() {
    this.markerIconWrap.setVisibility(GONE);
  }

  /**
   * Hides both facility wrappers. The marker wrapper is not touched.
   */
  public void hideFacilityIcons() {
    this.hideFacilityIcon();
    this.hideFacilityAsset();
  }


  /**
   * Returns the value stored by init, or 0 if init has not run.
   */
  public int getPosition() {
    return this.position;
  }

  public BuildingMapModel getMap() {
    return this.map;
  }
}
