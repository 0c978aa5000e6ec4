package com.norvelor.encuratecore.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.BodyTextView;
import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledButton;
import com.norvelor.thegroveglenview.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // Merging leaves the base untouched: it keeps the face colour the merge reset.
        assertEquals(Integer.valueOf(Color.parseColor("#1F4E79")), base.getButtonFaceColor());
    }

    @Test
    public void aFontWithoutAScaleKeepsItsSize() throws Exception {
        // This test launches no screens; its style is built on an empty AppModel.
        Context context = RuntimeEnvironment.getApplication();
        // org.json accepts these unquoted keys. The button font is an empty object, and neither
        // font gives a scale.
        StyleModel style = new JSONDataLoader("test.json", AppManager.getInstance().getLogger())
                .loadFromJSON(new StyleModel(new AppModel()), new JSONObject("{textFont:{sizePoints:20}, buttonFont:{}}"));
        BodyTextView body = new BodyTextView(context);
        StyledButton button = new StyledButton(context);
        // Both views are styled from the same model; each must end at its own size.
        StyledActivity.applyStyleToView(context, body, style);
        StyledActivity.applyStyleToView(context, button, style);
        // The given 20 sp, and the button's base 15 sp
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension scales sp by the display's metrics, so the expected pixels follow the
        // test device's density.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, metrics), body.getTextSize(), 0.01);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, metrics), button.getTextSize(), 0.01);
    }
}
