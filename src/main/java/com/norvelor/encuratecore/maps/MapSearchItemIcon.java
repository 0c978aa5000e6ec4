/*
 * A round point-of-interest badge that shows one image or cycles through several, and pulses its
 * background with the indicator color. The constructor sets the size, padding and circle
 * background, gives the ImageSwitcher a factory for fit-center image views, and prepares an
 * endless reversing 1→0 animator. init chooses images from the overrides or from a single search
 * item. With more than one image, a self-reposting runnable swaps through
 * bitmapDrawablesForImageOverride every imageDisplayTime ms, and addImageSourceOverride can grow
 * that array while the loop runs. The pulse starts in init when an indicator color exists, and
 * onViewDetachedFromWindow ends it.
 */
package com.norvelor.encuratecore.maps;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.models.AssetModel;
import com.norvelor.encuratecore.models.MapRegionModel;
import com.norvelor.encuratecore.models.StyleModel;

public class MapSearchItemIcon extends LinearLayoutCompat implements View.OnAttachStateChangeListener {

  private ImageSwitcher images;
  final int imageDisplayTime = 2000; // the time to spend displaying a unique image when rendering out a map (milliseconds)
  private ValueAnimator colorAnim;
  private MapSearchItem[] mapSearchItems;
  /**
   * Starts as an empty array so addImageSourceOverride can copy from it even when init created no
   * drawables.
   */
  private BitmapDrawable[] bitmapDrawablesForImageOverride = new BitmapDrawable[0];
  private MapRegionModel mapInfo;
  /**
   * Once true it is never reset. At most one rotation runnable is ever posted per view.
   */
  private boolean imageRotationStarted = false;

  public MapSearchItemIcon(@NonNull Context context) {
    this(context, null, 0);
  }

  public MapSearchItemIcon(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MapSearchItemIcon(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LinearLayout.inflate(context, R.layout.map_search_item_icon, this);

    // set default layout values
    int bgSize = (int) getResources().getDimension(R.dimen.map_poi_icon_bg_size);
    // The badge is a square whose side is the background size dimension.
    this.setLayoutParams(new LinearLayoutCompat.LayoutParams(bgSize, bgSize));
    // circle bg
    setBackground(this.getResources().getDrawable(R.drawable.map_poi_marker_circle, null));
    // padding for the image that will go on top of the circle
    int padding = (int) getResources().getDimension(R.dimen.map_poi_icon_padding);
    this.setPadding(padding, padding, padding, padding);
    // make our children stack on top of each other
    this.setOrientation(LinearLayout.VERTICAL);
    // center our children
    this.setGravity(Gravity.CENTER);
    // init our image view that will be placed as a child of our container
    images = this.findViewById(R.id.map_poi_icons);
    // ViewSwitcher calls this factory to create the child image views it alternates between. Each
    // child fills the switcher.
    images.setFactory(new ViewSwitcher.ViewFactory() {
      @Override
      public View makeView() {
        ImageView view = new StyledImageView(context);

        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setAdjustViewBounds(true);
        view.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT)
        );

        return view;
      }
    });
    // The value runs from 1 to 0 over 1000 ms, then reverses back to 1, without end. A full
    // fade-out and fade-in takes 2 s.
    this.colorAnim = ObjectAnimator.ofFloat(1f, 0f);
    colorAnim.setDuration(1000);
    colorAnim.setRepeatMode(ValueAnimator.REVERSE);
    colorAnim.setRepeatCount(ValueAnimator.INFINITE);
  }

  /**
   * Same as the three-argument init with no image overrides.
   */
  public void init(MapSearchItem[] mapSearchItems, StyleModel styles) {
    this.init(mapSearchItems, styles, null);
  }

  /** init ************************************************
   * desc: will pass the appropriate image and init our layout styles
   * @param mapSearchItems
   * @param styles
   * @param imageOverrides a collection of images. if set, will override mapSearchItems asset image (such as for multiple images in one facility)
   */
  public void init(MapSearchItem[] mapSearchItems, StyleModel styles, AssetModel[] imageOverrides) {
    this.mapSearchItems = mapSearchItems;
    int bgWidth = (int) getResources().getDimension(R.dimen.map_poi_icon_bg_size);
    // Four cases are handled. One override shows that image with no rotation. Several overrides
    // show the first and start rotation. No overrides with exactly one item shows that item's
    // asset. Any other case, such as two items and no overrides, leaves the switcher's current
    // image.
    if(imageOverrides != null && imageOverrides.length == 1) {
      this.bitmapDrawablesForImageOverride = new BitmapDrawable[1];
      this.bitmapDrawablesForImageOverride[0] = new BitmapDrawable(
              getResources(),
              AppManager.getInstance().getScaledImage(imageOverrides[0], bgWidth)
      );
      this.images.setImageDrawable(this.bitmapDrawablesForImageOverride[0]);
    } else if(imageOverrides != null && imageOverrides.length > 1) {
      this.bitmapDrawablesForImageOverride = new BitmapDrawable[imageOverrides.length];
      for(int a = 0; a < imageOverrides.length; a++) {
        AssetModel img = imageOverrides[a];
        this.bitmapDrawablesForImageOverride[a] = new BitmapDrawable(
                getResources(),
                AppManager.getInstance().getScaledImage(img, bgWidth)
          );
      }
      this.images.setImageDrawable(this.bitmapDrawablesForImageOverride[0]);
      // Starts the one rotation cycle if none runs yet, and nothing here stops it.
      this.startImageRotationCycle();
    } else if(mapSearchItems.length == 1) {
      this.bitmapDrawablesForImageOverride = new BitmapDrawable[1];
      this.bitmapDrawablesForImageOverride[0] = new BitmapDrawable(
              getResources(),
              AppManager.getInstance().getScaledImage(this.mapSearchItems[0].getImageAsset(), bgWidth)
      );
      this.images.setImageDrawable(this.bitmapDrawablesForImageOverride[0]);
    }

    // When there is no indicator color, no listener is added and the pulse never starts.
    if(styles.getIndicatorColor() != null) {
      int color = styles.getIndicatorColor();
      this.colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float progress = (float) animation.getAnimatedValue();
          // The alpha scales with progress. Example: a color alpha of 255 at progress 0.5 gives
          // round(127.5) = 128. The result holds full ARGB despite the name rgb.
          int alpha = Math.round(Color.alpha(color) * progress);
          int rgb = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
          // SRC_ATOP tints only the drawn pixels of the circle, so its round shape is kept.
          MapSearchItemIcon.this.getBackground().setColorFilter(rgb, PorterDuff.Mode.SRC_ATOP);
          // At progress 0 the filter is removed entirely rather than left as a fully transparent
          // tint.
          if(progress == 0) {
            MapSearchItemIcon.this.getBackground().setColorFilter(null);
          }
        }
      });

      this.colorAnim.start();
    }
  }

  /**
   * getHitRect gives bounds in the parent's coordinates, so x and y must be in the parent's
   * coordinate space.
   */
  public boolean isPointInBounds(int x, int y) {
    Rect rect = new Rect();
    this.getHitRect(rect);
    return rect.contains(x, y);
  }

  /**
   * Builds a new array one element longer and appends the item at the end. mapSearchItems must
   * already be set by init.
   */
  public void addMapSearchItem(MapSearchItem mapSearchItem) {
    MapSearchItem[] items = new MapSearchItem[this.mapSearchItems.length + 1];
    System.arraycopy(this.mapSearchItems, 0, items, 0, this.mapSearchItems.length);
    items[this.mapSearchItems.length] = mapSearchItem;
    this.mapSearchItems = items;
  }

  /**
   * New images are scaled to the background size and appended after the existing drawables.
   * Nothing is replaced.
   */
  public void addImageSourceOverride(AssetModel[] images) {
    int bgWidth = (int) getResources().getDimension(R.dimen.map_poi_icon_bg_size);
    BitmapDrawable[] newImages = new BitmapDrawable[this.bitmapDrawablesForImageOverride.length + images.length];
    System.arraycopy(this.bitmapDrawablesForImageOverride, 0, newImages, 0, this.bitmapDrawablesForImageOverride.length);
    for(int a = 0; a < images.length; a++) {
      newImages[this.bitmapDrawablesForImageOverride.length + a] = new BitmapDrawable(
              getResources(),
              AppManager.getInstance().getScaledImage(images[a], bgWidth)
      );
    }
    this.bitmapDrawablesForImageOverride = newImages;
    // With a single image there is nothing to rotate, so no loop is started.
    if(this.bitmapDrawablesForImageOverride.length > 1) {
      // Starts the one rotation loop if none runs yet; a running loop picks the new images up.
      this.startImageRotationCycle();
    }
  }

  /** startImageRotationCycle ****************************
   * desc: create an infinite loop to swap between images every X ms
   */
  private void startImageRotationCycle() {
    if (imageRotationStarted) {
      return;
    }
    imageRotationStarted = true;
    images.postDelayed(new Runnable() {
      // i starts at 0, so the first swap shows index 1, matching the case where index 0 is already
      // on screen.
      int i = 0;
      @Override
      public void run() {
        // The array length is read on every run, so images added later are picked up. Example with
        // 3 images: i goes 1, 2, 0, 1, and so on.
        if(i >= MapSearchItemIcon.this.bitmapDrawablesForImageOverride.length - 1) {
          i = 0;
        } else {
          i++;
        }

        MapSearchItemIcon.this.images.setImageDrawable(MapSearchItemIcon.this.bitmapDrawablesForImageOverride[i]);
        MapSearchItemIcon.this.images.postDelayed(this, imageDisplayTime);
      }
    }, imageDisplayTime);
  }

  public MapSearchItem[] getMapSearchItems() {
    return mapSearchItems;
  }

  public void setMapInfo(MapRegionModel mapInfo) {
    this.mapInfo = mapInfo;
  }

  public MapRegionModel getMapInfo() {
    return mapInfo;
  }

  @Override
  public void onViewAttachedToWindow(View v) {

  }

  // stop the color animation once removed from the window
  @Override
  public void onViewDetachedFromWindow(View v) {
    // end() stops the infinite pulse animator. The image rotation loop is not affected here.
    colorAnim.end();
  }
}
