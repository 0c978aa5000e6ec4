package com.norvelor.encuratecore;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.res.ResourcesCompat;

import com.norvelor.encuratecore.logging.EventLogger;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.FontModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.pointsofinterest.PointsOfInterestCell;

import java.util.Locale;

/**
 * All <code>Activity</code> classes that make use of the features of the {@link StyleModel}
 * must extend this class. It contains common code for all such <code>Activity</code>s.
 *
 */
public class StyledActivity extends AppCompatActivity {
    /**
     * Written by every onCreate and read by the static setBackgroundImage, so they hold the
     * dimensions seen by the most recently created styled activity, and zero before any has been
     * created.
     */
    private static int screenWidth;
    private static int screenHeight;

    // The instance of the app model held by the application's activities.
    final protected AppModel app = AppManager.getApp();

    // The "logical component" styles used by `applyStyles` to access all displayable regions.
    protected StyleModel pageStyle = null;
    protected StyleModel itemStyle = null;
    protected StyleModel headerStyle = null;
    protected StyleModel footerStyle = null;
    private View itemView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove the title bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Get the previous and the new view names from the intent
        Intent intent = getIntent();
        String viewFrom = intent.getStringExtra("old");
        String viewTo = intent.getStringExtra("new");

        // Log user experience (UX) push event
        EventLogger logger = AppManager.getInstance().getLogger();
        logger.uxPush(viewFrom, viewTo);

        // Remove the view's background to prevent overdraw
        getWindow().setBackgroundDrawable(null);

        // Store screen dimensions for later use
        DisplayMetrics metrics = new DisplayMetrics();
        // getDefaultDisplay().getMetrics reports the display size available to the app, which can
        // be smaller than the physical screen because system bars are excluded.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Use this context to override language from settings in xml (values/strings.xml)
     *
     * Reminder: Recreate this activity (if created) if language changed
     *
     * @param newBase context
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String language;
        String STRING_APP_LANGUAGE = "app_language";
        Resources res = newBase.getResources();
        // The language comes from the "app_language" string resource, so each build or resource
        // set picks its own locale. If that resource is missing, getIdentifier returns 0 and the
        // getString call below throws.
        int langResId = res.getIdentifier(STRING_APP_LANGUAGE, "string", newBase.getPackageName());

        language = res.getString(langResId);

        Locale locale = new Locale(language);
        // Copying the existing configuration keeps density, orientation and the other settings, so
        // only the locale changes.
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.setLocale(locale);
        Context ctx = newBase.createConfigurationContext(configuration);

        // The localized context has to be passed here, before onCreate, for every resource lookup
        // made by this activity to use the chosen language.
        super.attachBaseContext(ctx);
    }

    /*
     * Applies the page, item and footer styles to their views, where both are present.
     * */
    public void applyStyles() {
        View pageView = findViewById(R.id.page_wrap);
        View footerView = findViewById(R.id.page_footer);

        if (pageView != null && pageStyle != null) {
            applyStyleToView(getApplicationContext(), pageView, pageStyle);
        }

        // itemView is never assigned in this class, so this branch is skipped unless a subclass
        // sets that field.
        if (itemView != null && itemStyle != null) {
            applyStyleToView(getApplicationContext(), itemView, itemStyle);
        }

        if (footerView != null && footerStyle != null) {
            applyStyleToView(getApplicationContext(), footerView, footerStyle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // =========================================================================================
    // GENERAL STYLING HELPER FUNCTIONS
    // =========================================================================================

    /**
     * Applies the styles to the given view.
     *
     * If the view is a `ViewGroup`, recursively traverse the hierarchy applying styles
     * as we go.
     *
     * @param context    Where the view came from. Used for some, but not all, styles.
     * @param currView   The view hierarchy we want to style
     * @param styleModel The style model for this view
     */
    public static void applyStyleToView(Context context, View currView, StyleModel styleModel) {

        // A PointsOfInterestCell is checked before ViewGroup, which keeps its whole subtree
        // unstyled.
        if (currView instanceof PointsOfInterestCell) {
            /* Don't apply styles to PointsOfInterest cells. */
            Log.d("StyledActivity", "Skip over the Points of Interest Cell");
        } else if (currView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) currView;

            applyStyleTo(group, styleModel);
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                applyStyleToView(context, group.getChildAt(i), styleModel);
            }
        } else if (currView instanceof StyledButton) {
            StyledButton styledButton = (StyledButton) currView;
            applyStyleTo(context, styledButton, styleModel);

        } else if (currView instanceof TitleTextView) {
            TitleTextView titleTextView = (TitleTextView) currView;
            applyStyleTo(context,titleTextView, styleModel);

        } else if (currView instanceof BodyTextView) {
            BodyTextView bodyTextView = (BodyTextView) currView;
            applyStyleTo(context, bodyTextView, styleModel);

        } else if (currView instanceof AppCompatRadioButton) {
            AppCompatRadioButton radioButton = (AppCompatRadioButton) currView;
            applyStyleTo(context, radioButton, styleModel);

        } else if (currView instanceof IconView) {
            IconView icon = (IconView) currView;
            applyStyleTo(icon, styleModel);

        } else if (currView instanceof TextView) {
            String logMsg = String.format("applyStyles to TextView called from %s.", currView.getClass());
            Log.d("StyledActivity", logMsg);
            /* Plain TextViews are not styled. */
        } else if (currView instanceof ImageView) {
            setBackgroundImage((ImageView) currView, styleModel);
        } else {
            Log.d("StyledActivity", String.format("%s views aren't handled yet!", currView.getClass().toString()));
        }
    }

    /*========= Apply specific style properties to specific types of views. ======================*/

    /**
     * Applies the given `StyleModel` to the given `StyledButton`.
     *
     * @param styledButton The `StyledButton` to which the styles are to be applied.
     * @param styleModel   The `StyleModel` containing the style.
     */
    private static void applyStyleTo(Context context, StyledButton styledButton, StyleModel styleModel) {
        FontModel fontToUse;

        // A button that uses text styles takes the foreground color and keeps its own background.
        // Any other button takes the button text and face colors.
        if (styledButton.useTextStyles()) {
            if (styleModel.getForegroundColor() != null) {
                styledButton.setTextColor(styleModel.getForegroundColor());
            }
        } else {
            if (styleModel.getButtonTextColor() != null) {
                styledButton.setTextColor(styleModel.getButtonTextColor());
            }

            if (styleModel.getButtonFaceColor() != null) {
                styledButton.setBackgroundColor(styleModel.getButtonFaceColor());
            }
        }

        int baseFontSize = styledButton.getBaseFontSize();
        fontToUse = styleModel.getButtonFont();

        // Size is set before the typeface, and setTypeface only changes the face, so the size
        // stays as set here.
        setFontSize(styledButton, fontToUse, baseFontSize);
        setTypeface(context, styledButton, fontToUse);

        /* Apply the button shape */
        if (styleModel.getButtonShape() != null) {
            switch (styleModel.getButtonShape()) {
                case roundedRectangle:
                    // Load the rounded rectangle drawable.
                    GradientDrawable roundedRectBackgroundDrawable = (GradientDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.styled_button_rounded_rect, null);
                    // Set the button face color, or transparent if there is none.
                    if (styleModel.getButtonFaceColor() != null && roundedRectBackgroundDrawable != null) {
                        roundedRectBackgroundDrawable.setColor(styleModel.getButtonFaceColor());
                    } else if (roundedRectBackgroundDrawable != null) {
                        roundedRectBackgroundDrawable.setColor(Color.TRANSPARENT);
                    }
                    // ... and use the new drawable in the background
                    styledButton.setBackground(roundedRectBackgroundDrawable);
                    break;
            }
        }
    }

    /**
     * Applies the given `StyleModel` to the given `BodyTextView`.
     *
     * @param bodyTextView The `BodyTextView` to which the styles are to be applied.
     * @param styleModel   The `StyleModel` containing the style.
     */
    private static void applyStyleTo(Context context, BodyTextView bodyTextView, StyleModel styleModel) {
        FontModel fontToUse;
        if (styleModel.getForegroundColor() != null) {
            bodyTextView.setTextColor(styleModel.getForegroundColor());

            /* Set default link text color to the newly set text color */
            bodyTextView.setLinkTextColor(bodyTextView.getCurrentTextColor());
        }
        int baseFontSize = bodyTextView.getBaseFontSize();

        fontToUse = styleModel.getTextFont();

        setTypeface(context, bodyTextView, fontToUse);
        setFontSize(bodyTextView, fontToUse, baseFontSize);
    }

    /**
     * Applies the given `StyleModel` to the given `TitleTextView`.
     *
     * @param titleTextView The TitleTextView to which the styles are to be applied.
     * @param styleModel    The `StyleModel` containing the styles.
     */
    private static void applyStyleTo(Context context, TitleTextView titleTextView, StyleModel styleModel) {
        FontModel fontToUse;
        if (styleModel.getForegroundColor() != null) {
            titleTextView.setTextColor(styleModel.getForegroundColor());
        }
        fontToUse = styleModel.getTitleFont();

        // Only the scale is taken from the title font. The size itself is worked out later by
        // TitleTextView.autoFitText when the view is measured.
        if (fontToUse != null && !Double.isNaN(fontToUse.getSizeScale())) {
            /* Set the baseFontScale to whatever we loaded from the StyleModel */
            /* NaN values from the model have been excluded above. */
            titleTextView.setBaseFontScale((float)fontToUse.getSizeScale());
        }

        setTypeface(context, titleTextView, fontToUse);
    }

    /**
     * Applies the given `StyleModel` to the given `IconView`.
     *
     * @param iconView   The `IconView` to which the styles are to be applied.
     * @param styleModel The `StyleModel` containing the styles.
     */
    private static void applyStyleTo(IconView iconView, StyleModel styleModel) {
        // An icon that overrides text styles is always drawn black, and its background is left
        // unchanged.
        if (iconView.overrideTextStyles()) {
            iconView.setTextColor(Color.BLACK);
        } else if (styleModel.getForegroundColor() != null) {
            iconView.setTextColor(styleModel.getForegroundColor());
        }

        if (!iconView.overrideTextStyles() && iconView.getBackground() != null) {
            try {
                // make a mutable copy of the drawable
                GradientDrawable iconBackground = (GradientDrawable) iconView.getBackground().getConstantState().newDrawable().mutate();

                if (styleModel.getBackgroundColor() != null) {
                    iconBackground.setColor(styleModel.getBackgroundColor());
                }

                if (styleModel.getForegroundColor() != null) {
                    // The outline is a 2 px stroke in the foreground color.
                    iconBackground.setStroke(2, styleModel.getForegroundColor());
                }

                iconView.setBackground(iconBackground);
            } catch(NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the given `StyleModel` to the given `RadioButton`.
     *
     * @param radioButton The `RadioButton` to which the styles are to be applied.
     * @param styleModel  The `StyleModel` containing the styles.
     */
    private static void applyStyleTo(Context context, AppCompatRadioButton radioButton, StyleModel styleModel) {
        // set the typeface
        setTypeface(context, radioButton, styleModel.getButtonFont());
    }

    /**
     * Applies the style to the {@link ViewGroup}.
     * For now, simply sets the backgrounds.
     *
     * @param viewGroup  The {@link ViewGroup} to which the styles are to be applied.
     * @param styleModel The {@link StyleModel} containing the style.
     */
    private static void applyStyleTo(ViewGroup viewGroup, StyleModel styleModel) {
        // apply the background color.
        if ((viewGroup.getId() == R.id.page_wrap || viewGroup.getId() == R.id.page_footer) && styleModel.getBackgroundColor() != null) {
            viewGroup.setBackgroundColor(styleModel.getBackgroundColor());
        }
    }

    /**
     * Applies the background image from the StyleModel to an `ImageView` with the id
     * `home_bg_img` or `bg_img`.
     * Otherwise, does nothing.
     */
    private static void setBackgroundImage(ImageView imageView, StyleModel styleModel) {
        if (imageView.getId() == R.id.home_bg_img) {
            // Check to see if the background image already exists before we apply another one.
            Drawable currentImage = imageView.getDrawable();

            /* If the image already exists, don't scale it any further. */
            if (currentImage != null &&
                    !(currentImage instanceof BitmapDrawable &&
                            ((BitmapDrawable) currentImage).getBitmap() == null)
            ) {
                Log.d("StyledActivity", "Background image already exists!");
            } else {
                // Scale the image to fit the screen width
                AppManager appManager = AppManager.getInstance();
                Bitmap scaledBitmap = appManager.getScaledImage(styleModel.getBackgroundImageAsset(), screenWidth, screenHeight);


                if (scaledBitmap != null) {
                    imageView.setImageBitmap(scaledBitmap);
                    Matrix scaleMatrix = new Matrix();
                    float drawableWidth = imageView.getDrawable().getIntrinsicWidth();
                    float viewWidth = screenWidth;
                    // Scales the image to fill the screen width while keeping its aspect ratio.
                    // For example, an image 540 px wide on a 1080 px wide screen gives a factor of
                    // 2.0 on both axes. This matrix only takes effect when the view's scale type
                    // is MATRIX.
                    float scaleFactor = viewWidth / drawableWidth;

                    scaleMatrix.postScale(scaleFactor, scaleFactor);
                    imageView.setImageMatrix(scaleMatrix);
                }
            }
        } else if (imageView.getId() == R.id.bg_img) {
            AppManager appManager = AppManager.getInstance();
            Bitmap scaledBitmap = appManager.getScaledImage(styleModel.getBackgroundImageAsset(), screenWidth, screenHeight);

            if (scaledBitmap != null) {
                imageView.setImageBitmap(scaledBitmap);
                // CENTER_CROP fills the view and crops whatever overflows, unlike the width-fitted
                // matrix used for home_bg_img.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    /**
     * Given a `TextView` and a `FontModel`,
     * set the typeface to the (family, weight, slant, width)
     * specified by the `FontModel`.
     *
     * @param view      The view to use
     * @param fontModel A FontModel containing (family, weight, slant, width)
     */
    private static void setTypeface(Context context, TextView view, FontModel fontModel) {
        if (fontModel != null) {
            String family = fontModel.getFamily();
            String weight = fontModel.getWeight();
            String slant = fontModel.getSlant();
            String width = fontModel.getWidth();

            if (family != null) {
                Typeface typeface = FontCache.getFont(context.getApplicationContext(), family, weight, slant, width);

                // For the families named here, bold and italic are also requested through the
                // style argument. Every other family uses the cached typeface as it is.
                switch (family) {
                    case "default":
                    case "Helvetica":
                    case "Trebuchet MS":
                    case "Verdana":
                    case "Georgia":
                    case "Courier New":
                        if (FontCache.isBold(weight) && FontCache.isItalic(slant)) {
                            view.setTypeface(typeface, Typeface.BOLD_ITALIC);
                        } else if (FontCache.isItalic(slant)) {
                            view.setTypeface(typeface, Typeface.ITALIC);
                        } else if (FontCache.isBold(weight)) {
                            view.setTypeface(typeface, Typeface.BOLD);
                        } else {
                            view.setTypeface(typeface);
                        }
                        break;
                    default:
                        view.setTypeface(typeface);
                }
            }
        }
    }

    /**
     * Given a TextView and a FontModel, set the font size for the view, using
     * `baseFontSize` if no size is otherwise specified.
     *
     * @param view         The TextView whose font size needs to be set.
     * @param fontModel    The given FontModel.
     * @param baseFontSize The starting font size, used if no size is supplied in
     *                     `fontModel`
     */
    private static void setFontSize(TextView view, FontModel fontModel, int baseFontSize) {
        if (fontModel != null) {
            float fontSize;
            float fontSizeScale;


            // A NaN point size falls back to the view's base size, and a NaN scale to 1. For
            // example, a base size of 15 with a scale of 1.2 gives a text size of 18 sp.
            fontSize = !Double.isNaN(fontModel.getSizePoints()) ? (float) fontModel.getSizePoints() : baseFontSize;
            fontSizeScale = !Double.isNaN(fontModel.getSizeScale()) ? (float) fontModel.getSizeScale() : 1;

            view.setTextSize(fontSize * fontSizeScale);
        }
    }

    /**
     * Convert a HTML string to Android Spanned
     * @param html  html formatted string
     * @return null if html is null, formatted string otherwise
     */
    public static Spanned fromHtml(String html) {
        Spanned result = null;

        if (html == null) {
            return null;
        }

        // The flag form of fromHtml exists from API 24 onward. Older versions use the
        // single-argument form, which behaves the same way as legacy mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    public EventLogger getLogger() {
        return AppManager.getInstance().getLogger();
    }

}
