/*
 * Opens the map from tour selection, from search and from locator broadcasts, and checks what the
 * map fragment draws. It looks at the floor checked in the header menu, the MapSearchItemIcon
 * children of the map layer and where they sit, the location marker, and the images an icon
 * rotates through. onImage turns a pixel of the 600x400 map image into the layer's coordinates,
 * and view centres are compared to it within one unit. setUp starts an empty tour list, so only
 * the tests that start a tour see tour state.
 */
package com.norvelor.encuratecore.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.AssetModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;
import com.norvelor.encuratecore.pointsofinterest.PointsOfInterestActivity;
import com.norvelor.encuratecore.tours.TourSelectionActivity;
import com.norvelor.encuratecore.tours.TourSelectionCell;
import com.norvelor.thegroveglenview.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    @Before
    public void launch() throws Exception {
        Screens.launch();
        // An empty list clears any tours that an earlier test in the JVM left started.
        AppManager.getInstance().startTours(new ArrayList<TourModel>());
    }

    @Test
    public void readyOnTheTourScreenSelectsTheTourAndATapOpensItsPlace() throws Exception {
        // The screen is built through a controller so that it can be paused before the map opens,
        // as it is when the user leaves it.
        ActivityController<TourSelectionActivity> tours = Robolectric.buildActivity(TourSelectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TourSelectionActivity.class)).setup();
        ViewGroup cells = tours.get().findViewById(R.id.tour_selection_cells_wrap);
        for (int i = 0; i < cells.getChildCount(); i++) {
            // Clicks only the cell whose tour has the ID tour-history.
            if (((TourSelectionCell) cells.getChildAt(i)).getTour().getId().equals("tour-history")) {
                cells.getChildAt(i).performClick();
            }
        }
        // The ready button starts the map for the selected tour, and that intent opens the map.
        tours.get().findViewById(R.id.tour_selection_ready_btn).performClick();
        Intent next = shadowOf(tours.get()).getNextStartedActivity();
        tours.pause();
        MapActivity map = Screens.open(next);

        // Both stops are in the courtyard, on the upper map: one icon on its centre (430, 140).
        View frag = frag(map);
        assertEquals("Upper", checked(frag));
        List<MapSearchItemIcon> icons = icons(frag);
        assertEquals(1, icons.size());
        assertEquals(2, icons.get(0).getMapSearchItems().length);
        // For example, an image 1200 wide and 800 high at left 0 and top 0 puts (430, 140) at
        // (860, 280).
        float[] centre = onImage(frag, 430, 140);
        assertEquals(centre[0], icons.get(0).getX() + icons.get(0).getWidth() / 2f, 1);
        assertEquals(centre[1], icons.get(0).getY() + icons.get(0).getHeight() / 2f, 1);
        Screens.screenshot(map, "map-tour-upper");

        // A down and up at the icon's centre open the places screen for that icon's location.
        tap(frag.findViewById(R.id.map_layer), centre[0], centre[1]);
        Intent places = shadowOf(map).getNextStartedActivity();
        assertEquals(PointsOfInterestActivity.class.getName(), places.getComponent().getClassName());
        assertEquals("loc-courtyard", places.getStringExtra(PointsOfInterestActivity.LOCATION_ID));

        // The header shows the ground floor, where nothing is selected.
        Object upperImage = ((BitmapDrawable) ((ImageView) frag.findViewById(R.id.map_img)).getDrawable()).getBitmap();
        ((ViewGroup) frag.findViewById(R.id.map_header_menu)).getChildAt(0).performClick();
        // Child 0 of the header is the ground floor. Idling lets the switch finish before the map
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ground", checked(frag));
        assertEquals(0, icons(frag).size());
        // A different bitmap object shows that the floor's own image replaced the upper one.
        assertNotSame(upperImage, ((BitmapDrawable) ((ImageView) frag.findViewById(R.id.map_img)).getDrawable()).getBitmap());
    }

    @Test
    public void aSearchResultIsSelectedWhenPicked() {
        MapActivity map = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        assertEquals(0, icons(frag(map)).size());

        // The view argument is null, just as when the search is opened without a tapped view.
        map.onSearch(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The exhibit spaces (highlights): the garden on the ground floor, the courtyard upstairs.
        ViewGroup highlights = map.getSupportFragmentManager().findFragmentByTag(MapActivity.SEARCH_FRAG).getView()
                .findViewById(R.id.highlights_wrap);
        // The first highlight is the garden, which brings the map to the ground floor with one
        // icon on it.
        highlights.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View frag = frag(map);
        assertEquals("Ground", checked(frag));
        List<MapSearchItemIcon> icons = icons(frag);
        assertEquals(1, icons.size());
        float[] centre = onImage(frag, 150, 115);
        assertEquals(centre[0], icons.get(0).getX() + icons.get(0).getWidth() / 2f, 1);
        assertEquals(centre[1], icons.get(0).getY() + icons.get(0).getHeight() / 2f, 1);
    }

    @Test
    public void theLocatorBroadcastMovesTheMarker() throws Exception {
        // Only the first tour is started, and the marker stays hidden until a location arrives.
        AppManager.getInstance().startTours(Arrays.asList(AppManager.getApp().getTours()[0]));
        MapActivity map = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        View frag = frag(map);
        MapMarkerIcon marker = frag.findViewById(R.id.map_marker);
        assertEquals(View.INVISIBLE, marker.findViewById(R.id.map_marker_icon_view).getVisibility());

        // A broadcast naming the garden makes the marker visible there.
        locator("loc-garden");
        // The marker's tip is on the garden's centre.
        float[] centre = onImage(frag, 150, 115);
        assertEquals(View.VISIBLE, marker.findViewById(R.id.map_marker_icon_view).getVisibility());
        // The offset width and height place the marker's tip inside the view, so its position plus
        // the offset lands on the garden's centre.
        assertEquals(centre[0], marker.getX() + marker.getOffsetWidth(), 1);
        assertEquals(centre[1], marker.getY() + marker.getOffsetHeight(), 1);
        Screens.screenshot(map, "map-selection-marker");

        // A broadcast with no location extra hides the marker again.
        locator(null);
        assertEquals(View.INVISIBLE, marker.findViewById(R.id.map_marker_icon_view).getVisibility());
    }

    @Test
    public void anImageAddedToARunningRotationJoinsItsOneLoop() {
        MapActivity map = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        AppModel app = AppManager.getApp();
        AssetModel[] images = {app.getAsset("img-poi-fountain"), app.getAsset("img-poi-sculpture"), app.getAsset("img-poi-rose")};
        // The icon is added to the layer before init, in the same map activity.
        MapSearchItemIcon icon = new MapSearchItemIcon(map);
        ((ViewGroup) frag(map).findViewById(R.id.map_layer)).addView(icon);
        icon.init(new MapSearchItem[]{app.getPointOfInterest("poi-fountain")}, new StyleModel(app.getStyle()),
                new AssetModel[]{images[0], images[1]});
        // Every 2 s the next image: the second at 2 s, the third (added at 2.5 s) at 4 s, shown still at 4.6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        icon.addImageSourceOverride(new AssetModel[]{images[2]});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ImageView shown = (ImageView) ((ImageSwitcher) icon.findViewById(R.id.map_poi_icons)).getCurrentView();
        // getDimension returns pixels, and the cast truncates them to whole pixels for the scaled
        // image.
        int size = (int) map.getResources().getDimension(R.dimen.map_poi_icon_bg_size);
        // The shown bitmap is compared pixel for pixel with the third image scaled to the icon's
        // background size.
        assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(AppManager.getInstance().getScaledImage(images[2], size)));
    }

    /**
     * A null ID sends the broadcast with no location extra, which clears the location. Idling
     * delivers it before the next assertion.
     */
    private static void locator(String locationId) {
        Intent intent = new Intent(AppManager.UPDATE_LOCATION_REQUEST);
        if (locationId != null) intent.putExtra(AppManager.UPDATE_CURRENT_LOCATION, locationId);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View frag(MapActivity map) {
        // The map fragment's root view, found by its tag.
        return map.getSupportFragmentManager().findFragmentByTag(MapActivity.MAP_FRAG).getView();
    }

    private static String checked(View frag) {
        MapHeaderMenu header = frag.findViewById(R.id.map_header_menu);
        // Returns the label of the checked radio button. If none is checked, the ID is -1, the
        // lookup gives null and the call throws.
        return ((RadioButton) header.findViewById(header.getCheckedRadioButtonId())).getText().toString();
    }

    private static List<MapSearchItemIcon> icons(View frag) {
        ViewGroup layer = frag.findViewById(R.id.map_layer);
        List<MapSearchItemIcon> icons = new ArrayList<>();
        // Only MapSearchItemIcon children are counted, so the marker and the image are skipped.
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof MapSearchItemIcon) icons.add((MapSearchItemIcon) layer.getChildAt(i));
        }
        return icons;
    }

    /** A pixel of the 600x400 map image, in the layer's coordinates. */
    private static float[] onImage(View frag, int x, int y) {
        View image = frag.findViewById(R.id.map_img);
        // Scales from the 600x400 image to the image view's size and adds the view's offset. For
        // example, x 150 on a view 900 wide at left 10 gives 10 + 150 × 900 / 600 = 235.
        return new float[]{image.getLeft() + x * image.getWidth() / 600f, image.getTop() + y * image.getHeight() / 400f};
    }

    /**
     * A down and an up at the same point, 10 ms apart, make a tap on the view.
     */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
