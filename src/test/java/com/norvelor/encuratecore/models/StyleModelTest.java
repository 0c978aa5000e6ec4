package com.norvelor.encuratecore.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.thegroveglenview.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Style merging: later non-null fields win, a shape comes with its own radius, the base keeps the rest. */
@RunWith(RobolectricTestRunner.class)
public class StyleModelTest {

    @Test
    public void laterStylesWinFieldByFieldAndTheBaseKeepsTheRest() throws Exception {
        Screens.launch();
        AppModel app = AppManager.getApp();
        StyleModel base = app.getStyle();

        // As the home page merges: the base's button face colour is reset, then the others layered on.
        StyleModel merged = new StyleModel(base, true, app.getListItemStyle(), null, app.getDetailStyle(), app.getGalleryStyle());

        assertEquals(Integer.valueOf(Color.BLACK), merged.getBackgroundColor());
        assertEquals(Integer.valueOf(Color.WHITE), merged.getForegroundColor());
        // detailStyle's roundedRectangle:12 replaces listItemStyle's roundedSquare:6, radius and all.
        assertEquals(StyleModel.ImageShape.roundedRectangle, merged.getImageShape());
        assertEquals(12.0, merged.getImageShapeRadius(), 0);
        // Set by the base alone: kept.
        assertEquals(base.getIndicatorColor(), merged.getIndicatorColor());
        assertEquals(base.getTextFont(), merged.getTextFont());
        assertEquals(StyleModel.ImageShape.roundedRectangle, merged.getButtonShape());
        assertEquals(8.0, merged.getButtonShapeRadius(), 0);
        // Reset, and no later style gives one.
        assertNull(merged.getButtonFaceColor());
        assertEquals(Integer.valueOf(Color.parseColor("#1F4E79")), base.getButtonFaceColor());
    }
}
