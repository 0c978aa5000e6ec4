/*
 * A map marker made of a font glyph with a circular background behind it, inflated from a layout.
 * The constructor combines the app style with the building-maps style, loads a splash animation
 * and a circle drawable, and tints both views with the indicator color. onLayout centers the glyph
 * within the marker icon width and places the circle at the glyph's vertical middle and the view's
 * horizontal middle. The background plays the splash animation each time it changes from not
 * visible to visible.
 */
package com.norvelor.encuratecore.maps;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.models.MapRegionModel;
import com.norvelor.encuratecore.models.StyleModel;

public class MapMarkerIcon extends FrameLayout {

  private Animation splashAnimation;
  private View mapMarkerBg;
  private IconView mapMarkerIconView;
  private StyleModel pageStyle;
  private MapRegionModel mapInfo;
  private GradientDrawable bgDrawable;

  public MapMarkerIcon(@NonNull Context context) {
    this(context, null, 0, 0);
  }

  public MapMarkerIcon(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0, 0);
  }

  public MapMarkerIcon(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public MapMarkerIcon(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    LinearLayout.inflate(context, R.layout.map_marker_icon, this);

    mapMarkerBg = findViewById(R.id.map_marker_bg);
    mapMarkerIconView = findViewById(R.id.map_marker_icon_view);
    // The app-wide style is layered with the building-maps style. setIconColors applies this
    // combined style until it is called again with another one.
    pageStyle = new StyleModel(AppManager.getApp().getStyle(), false, new StyleModel[] { AppManager.getApp().getBuildingMapsStyle() });
    splashAnimation = AnimationUtils.loadAnimation(context, R.anim.splash);
    bgDrawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.map_marker_circle, null);
    setIconColors(pageStyle);
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    float mapMarkerIconWidth = getResources().getDimension(R.dimen.map_marker_icon_width);
    // x = half the dimension width minus half the glyph's measured width. Example: a 40 px
    // dimension and a 25 px glyph give 20 - 12 = 8, since 25 / 2 is integer division.
    mapMarkerIconView.setX((mapMarkerIconWidth / 2) - (mapMarkerIconView.getMeasuredWidth()) / 2);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mapMarkerBg.getLayoutParams();
    // The margins must be set before super.onLayout so the frame positions the circle with them.
    // Example: a 30 px glyph height and a 20 px circle height give topMargin 15 - 10 = 5.
    params.topMargin = (mapMarkerIconView.getMeasuredHeight() / 2) - (mapMarkerBg.getHeight() / 2);
    params.leftMargin = (this.getWidth() / 2) - (mapMarkerBg.getMeasuredWidth() / 2);
    mapMarkerBg.setLayoutParams(params);

    super.onLayout(changed, left, top, right, bottom);
  }

  public void setIconColors(StyleModel styles) {
    if(styles.getIndicatorColor() != null) {
      mapMarkerIconView.setTextColor(styles.getIndicatorColor());
      bgDrawable.setColor(styles.getIndicatorColor());
      mapMarkerBg.setBackground(bgDrawable);
    }
  }

  public void showMapMarkerIconBackground() {
    // The visibility check stops the splash from restarting while the circle is already visible.
    if(mapMarkerBg.getVisibility() != VISIBLE) {
      mapMarkerBg.setVisibility(VISIBLE);
      this.mapMarkerBg.startAnimation(splashAnimation);
    }
  }

  /**
   * INVISIBLE keeps the circle's space in the layout. Any animation still attached is cleared, so
   * it cannot keep running on the hidden view.
   */
  public void hideMapMarkerIconBackground() {
    if(this.mapMarkerBg.getVisibility() == VISIBLE) {
      this.mapMarkerBg.setVisibility(INVISIBLE);
    }
    if (this.mapMarkerBg.getAnimation() != null) {
      this.mapMarkerBg.clearAnimation();
    }
  }

  public void showMapMarkerIconView() {
    if(this.mapMarkerIconView.getVisibility() != VISIBLE) {
      this.mapMarkerIconView.setVisibility(VISIBLE);
    }
  }

  public void hideMapMarkerIconView() {
    if(this.mapMarkerIconView.getVisibility() != INVISIBLE) {
      this.mapMarkerIconView.setVisibility(INVISIBLE);
    }
  }

  public void setMapInfo(MapRegionModel mapInfo) {
    this.mapInfo = mapInfo;
  }

  public MapRegionModel getMapInfo() {
    return mapInfo;
  }

  /**
   * Half the current width, for example 48 gives 24. It is 0 before the first layout.
   */
  public int getOffsetWidth() {
    return this.getWidth() / 2;
  }

  /**
   * The glyph's laid-out height, which is also 0 until layout has run.
   */
  public int getOffsetHeight() {
    return this.mapMarkerIconView.getHeight();
  }
}
