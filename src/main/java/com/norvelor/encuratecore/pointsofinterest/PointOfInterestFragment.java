/*
 * Builds one page of a swipeable detail view for either a location or a point of interest.
 * onCreateView reads the index, id and type from the arguments, looks the model up in the app
 * model, sizes the image area from the screen width, and fills in the image, title and HTML
 * description. For a point of interest it also adds a like toggle, social media icons, gallery
 * thumbnails or pulsing gallery, video and audio buttons, and cells for active tours. It then
 * draws one position dot per pager page and styles the slider and footer. The click listeners read
 * the poi field, so they only work once setupContent(PointOfInterestModel) has assigned it.
 */
package com.norvelor.encuratecore.pointsofinterest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.BodyTextView;
import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.VideoPlayerActivity;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.GalleryItemModel;
import com.norvelor.encuratecore.models.LocationModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;
import com.norvelor.encuratecore.socialmedia.SocialMediaActivity;
import com.norvelor.encuratecore.socialmedia.SocialMediaIcons;

public class PointOfInterestFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreateView; ARG_TYPE holds the
     * Class.toString() text of the model class, which onCreateView compares to pick the lookup.
     */
    public final static String ARG_INDEX = "FRAGMENT_INDEX";
    public final static String ARG_ID = "RESOURCE_ID";
    public final static String ARG_TYPE = "RESOURCE_CLASS_TO_STRING";

    private ViewGroup rootView;
    private StyledImageView mainImg;
    private TitleTextView mainTitle;
    private BodyTextView mainBody;
    private IconView likeIcon;
    private IconView emptyLikeIcon;
    private LinearLayoutCompat activeToursWrap;

    private LocationModel location;
    private PointOfInterestModel poi;

    /**
     * Taken from AppManager when the fragment object is constructed, before any lifecycle call.
     */
    private final AppModel app = AppManager.getApp();
    /**
     * Screen width in pixels, set in onCreateView before anything is sized; the image wrap, the
     * image bitmap and the thumbnail cells all derive their sizes from it.
     */
    private int width;
    /**
     * This page's position in the pager; setupPositionIcons highlights the dot with this index.
     */
    private int currentIndex;

    private String resourceId;
    private String resourceType;

    /**
     * These styles stay null until onCreateView builds them, so the setup methods must run after
     * that point.
     */
    private StyleModel pageStyle = null;
    private StyleModel galleryItemStyle = null;
    private StyleModel footerStyle = null;

    // Blocks like toggling while the fade animations are running
    private boolean likeAllowed = true;

    private GalleryItemModel videoGalleryItem;

    /**
     * Keeps the values in the argument Bundle rather than in fields, so the framework can
     * re-create the fragment with the same page.
     */
    public static PointOfInterestFragment newInstance(int index, String resourceId, String resourceType) {
        PointOfInterestFragment pointOfInterestFragment = new PointOfInterestFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        args.putString(ARG_ID, resourceId);
        args.putString(ARG_TYPE, resourceType);

        pointOfInterestFragment.setArguments(args);

        return pointOfInterestFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        rootView = (ViewGroup) inflater.inflate(R.layout.point_of_interest_frag, container, false);

        // Fragments made through newInstance always carry these three arguments; the type check
        // further down relies on resourceType having been set here.
        if( getArguments() != null ) {
            currentIndex = getArguments().getInt(ARG_INDEX);
            resourceId = getArguments().getString(ARG_ID);
            resourceType = getArguments().getString(ARG_TYPE);
        }

        // Each style combines the app's base style with two more specific styles, for the page,
        // the footer and the gallery cells.
        pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[] { app.getDetailStyle(), app.getPointOfInterestPageStyle()});
        footerStyle = new StyleModel(app.getStyle(), false, new StyleModel[] { app.getFooterStyle(), app.getPointOfInterestFooterStyle() });
        galleryItemStyle = new StyleModel(app.getStyle(), false, new StyleModel[]{app.getListItemStyle(), app.getLikesItemStyle()});

        mainImg = rootView.findViewById(R.id.point_of_interest_img);
        mainTitle = rootView.findViewById(R.id.point_of_interest_title);
        mainBody = rootView.findViewById(R.id.point_of_interest_description);

        // Uses the default display's full pixel width, not the container's width, as the basis for
        // every size below.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;

        // Runs before setupContent so the image wrap already has its 4:3 size when the bitmap is
        // set.
        setImageDimensions();

        // The type string looks like "class com.norvelor.encuratecore.models.LocationModel". A
        // type matching neither class leaves both models null and the content empty, but the dots
        // and styles below are still applied.
        if(resourceType.equals(LocationModel.class.toString())) {
            location = app.getLocation(resourceId);
            setupContent(location);
        } else if(resourceType.equals(PointOfInterestModel.class.toString())) {
            poi = app.getPointOfInterest(resourceId);
            setupContent(poi);
        }

        // Needs the page count from the host activity, so this fragment must be hosted by
        // PointOfInterestActivity.
        setupPositionIcons();

        applyStyles();

        return rootView;
    }

    /**
     * The null checks let a layout that lacks the slider wrap or the footer skip that part of the
     * styling.
     */
    protected void applyStyles() {
        View pageSliderWrap = rootView.findViewById(R.id.point_of_interest_page_slider_wrap);
        View footerView = rootView.findViewById(R.id.page_footer);

        if (pageSliderWrap != null && pageStyle != null) {
            StyledActivity.applyStyleToView(getContext(), pageSliderWrap, pageStyle);
        }

        if (footerView != null && footerStyle != null) {
            StyledActivity.applyStyleToView(getContext(), footerView, footerStyle);
        }
    }

    // Non-POI version
    private void setupContent(LocationModel location) {
        if(location == null){ return; }

        // The content width is the screen width minus the horizontal margin on each side, with a
        // 4:3 height; for example, 1080 px with a 48 px margin gives 984 by 738.
        int padding = (int) getResources().getDimension(R.dimen.horz_margin);
        int imgContentWidth = width - padding * 2;
        int imgContentHeight = imgContentWidth * 3 / 4;

        mainImg.setStyle(pageStyle);
        Bitmap bitmap = AppManager.getInstance().getScaledImage(location.getImageAsset(), imgContentWidth, imgContentHeight);
        mainImg.setImageBitmap(bitmap);

        mainTitle.setText(location.getFullName());

        // The description is parsed as HTML, and LinkMovementMethod makes its links clickable.
        mainBody.setText(StyledActivity.fromHtml(location.getDescription()));
        mainBody.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupContent(PointOfInterestModel poi) {
        if(poi == null){ return; }

        int padding = (int) getResources().getDimension(R.dimen.horz_margin);
        int imgContentWidth = width - padding * 2;
        int imgContentHeight = imgContentWidth * 3 / 4;

        mainImg.setStyle(pageStyle);
        Bitmap bitmap = AppManager.getInstance().getScaledImage(poi.getImageAsset(), imgContentWidth, imgContentHeight);
        mainImg.setImageBitmap(bitmap);

        mainTitle.setText(poi.getFullName());

        mainBody.setText(StyledActivity.fromHtml(poi.getDescription()));
        mainBody.setMovementMethod(LinkMovementMethod.getInstance());

        // setupActiveTourCells reads the poi field, which is assigned just before this method is
        // called.
        if(AppManager.getInstance().getActiveTours().size() > 0) {
            setupActiveTourCells();
        }

        likeIcon = rootView.findViewById(R.id.point_of_interest_like_icon);
        emptyLikeIcon = rootView.findViewById(R.id.point_of_interest_like_empty_icon);

        // Exactly one of the two like icons starts visible, matching the stored like state;
        // onLikeTouch later swaps which one shows.
        if(AppManager.getInstance().getLikedPointsOfInterests().contains(poi)){
            likeIcon.setVisibility(View.VISIBLE);
            emptyLikeIcon.setVisibility(View.GONE);
        } else {
            likeIcon.setVisibility(View.GONE);
            emptyLikeIcon.setVisibility(View.VISIBLE);
        }

        likeIcon.setOnClickListener(onLikeTouch);
        emptyLikeIcon.setOnClickListener(onLikeTouch);

        // The social media icons are shown and made clickable only when the point has at least one
        // social media id.
        if(poi.getSocialMediaIDs().length > 0){
            SocialMediaIcons socialMediaIcons = rootView.findViewById(R.id.point_of_interest_cycling_social_media_icons);
            socialMediaIcons.setVisibility(View.VISIBLE);
            socialMediaIcons.setOnClickListener(onSocialMediaTouch);
        }

        // show gallery icon or thumbnails if present
        if(poi.getGallery().length > 0){
            if(poi.getGalleryType() == PointOfInterestModel.GalleryType.thumbnails) {
                setupGalleryThumbnails(poi);
            } else if(poi.getGalleryType() == PointOfInterestModel.GalleryType.button) {
                setupGalleryIcon(poi);
                setupVideoIcon(poi);
                setupAudioIcon(poi);
            }
        }

    }

    /**
     * Gives the image wrap the same 4:3 content size that the bitmap is scaled to, so the image
     * fills it exactly.
     */
    private void setImageDimensions() {
        FrameLayout imgWrap = rootView.findViewById(R.id.point_of_interest_img_wrap);

        // Set inner sizes of image
        int padding = (int) getResources().getDimension(R.dimen.horz_margin);
        int imgContentWidth = width - padding * 2;
        int imgContentHeight = imgContentWidth * 3 / 4;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgContentWidth, imgContentHeight);
        imgWrap.setLayoutParams(params);
    }

    /**
     * Items without an image asset get no cell, but the loop index still counts them, so the index
     * stored in each cell is its position in the whole gallery.
     */
    private void setupGalleryThumbnails(PointOfInterestModel poi) {
        if(poi.getGallery().length > 0) {
            GridLayout galleryWrap = rootView.findViewById(R.id.point_of_interest_gallery_wrap);
            GalleryItemModel[] gallery = poi.getGallery();
            int padding = (int) getResources().getDimension(R.dimen.horz_margin);
            int cellWidth = width - padding * 2;

            for (int i = 0; i < gallery.length; i++) {
                final GalleryItemModel galleryItem = gallery[i];

                if(galleryItem.getImageAsset() == null) { continue; }

                GalleryItemCell galleryItemWrap = new GalleryItemCell(getContext());
                // Every cell is given the full content width, the same width as the main image.
                galleryItemWrap.setDimensions(cellWidth);

                galleryItemWrap.init(galleryItem, galleryItemStyle);

                // The point and the index are stored on the cell so the listener can read them
                // back from the clicked view.
                galleryItemWrap.storeValues(poi, i);
                galleryItemWrap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = null;

                        // Images open the gallery viewer at STARTING_INDEX, which counts images
                        // only (the images before this one); video and audio both open the video
                        // player with GALLERY_ITEM_INDEX, the position in the whole gallery.
                        if(galleryItem.getImageAsset().isImage()) {
                            intent = new Intent(getContext(), GalleryItemActivity.class);
                            GalleryItemCell galleryItemWrapImg = (GalleryItemCell) v;
                            intent.putExtra("POINT_OF_INTEREST_ID", galleryItemWrapImg.getPointOfInterest().getId());
                            // Counts only the image items before the tapped one. For a gallery of
                            // image, video, image, audio, image, tapping position 4 finds images
                            // at 0 and 2, so the viewer starts at 2.
                            int imageIndex = 0;
                            for (int j = 0; j < galleryItemWrapImg.getGalleryItemIndex(); j++)
                                if (gallery[j].getImageAsset() != null && gallery[j].getImageAsset().isImage()) imageIndex++;
                            intent.putExtra("STARTING_INDEX", imageIndex);
                        } else if(galleryItem.getImageAsset().isVideo()) {
                            intent = new Intent(getContext(), VideoPlayerActivity.class);
                            GalleryItemCell galleryItemWrapImg = (GalleryItemCell) v;
                            intent.putExtra("POINT_OF_INTEREST_ID", galleryItemWrapImg.getPointOfInterest().getId());
                            intent.putExtra("GALLERY_ITEM_INDEX", galleryItemWrapImg.getGalleryItemIndex());
                        } else if(galleryItem.getImageAsset().isAudio()) {
                            intent = new Intent( getContext(), VideoPlayerActivity.class);
                            GalleryItemCell galleryItemWrapImg = (GalleryItemCell) v;
                            intent.putExtra("POINT_OF_INTEREST_ID", galleryItemWrapImg.getPointOfInterest().getId());
                            intent.putExtra("GALLERY_ITEM_INDEX", galleryItemWrapImg.getGalleryItemIndex());
                        }

                        startActivity(intent);
                    }
                });

                galleryWrap.addView(galleryItemWrap);
            }
        }
    }

    /**
     * The gallery button pulses with the blink animation and opens the carousel for the whole
     * gallery.
     */
    private void setupGalleryIcon(PointOfInterestModel poi) {
            RelativeLayout galleryIconWrap = rootView.findViewById(R.id.gallery_icon_wrap);
            galleryIconWrap.setVisibility(View.VISIBLE);
            IconView galleryIcon = rootView.findViewById(R.id.point_of_interest_gallery_icon);
            Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
            galleryIcon.startAnimation(pulse);
            galleryIcon.setOnClickListener(onGalleryTouch);
    }

    /**
     * The video button appears once the first video item is found; the break stops the loop so the
     * button is set up a single time.
     */
    private void setupVideoIcon(PointOfInterestModel poi) {
            GalleryItemModel[] gallery = poi.getGallery();

            for (GalleryItemModel galleryItem : gallery) {
                if(galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isVideo()) {
                    RelativeLayout videoIconWrap = rootView.findViewById(R.id.video_icon_wrap);
                    videoIconWrap.setVisibility(View.VISIBLE);
                    IconView videoIcon = rootView.findViewById(R.id.point_of_interest_video_icon);
                    Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
                    videoIcon.startAnimation(pulse);
                    videoIcon.setOnClickListener(onPlayVideoTouch);

                    break;
                }
            }
    }

    /**
     * Works the same way as setupVideoIcon, but matches the first audio item.
     */
    private void setupAudioIcon(PointOfInterestModel poi) {
        GalleryItemModel[] gallery = poi.getGallery();

        for (GalleryItemModel galleryItem : gallery) {
            if(galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isAudio()) {
                RelativeLayout audioIconWrap = rootView.findViewById(R.id.audio_icon_wrap);
                audioIconWrap.setVisibility(View.VISIBLE);
                IconView audioIcon = rootView.findViewById(R.id.point_of_interest_audio_icon);
                Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
                audioIcon.startAnimation(pulse);
                audioIcon.setOnClickListener(onPlayAudioTouch);

                break;
            }
        }
    }

    private void setupPositionIcons() {
        // Needs more than one page to show anything; with zero or one page the dots container is
        // left empty.
        int count = ((PointOfInterestActivity) getActivity()).getPagerAdapter().getCount();

        if(count <=1) {
            return;
        }

        LinearLayout dotsWrap = rootView.findViewById(R.id.point_of_interest_dots_wrap);

        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.position_dot);

            if (i == currentIndex) {
                // SRC_ATOP tints only the dot's own pixels: this page's dot gets the footer
                // highlight colour and every other dot the foreground colour.
                drawable.setColorFilter(new PorterDuffColorFilter(footerStyle.getHighlightColor(), PorterDuff.Mode.SRC_ATOP));
            } else {
                drawable.setColorFilter(new PorterDuffColorFilter(footerStyle.getForegroundColor(), PorterDuff.Mode.SRC_ATOP));
            }

            // Only the left and right padding are set, which spaces the dots in a row.
            int padding = (int) getResources().getDimension(R.dimen.position_icon_padding);
            dot.setPadding(padding,0,padding,0);
            dot.setImageDrawable(drawable);
            dotsWrap.addView(dot);
        }
    }

    /**
     * The cells are added through this local lookup of the container; the activeToursWrap field is
     * not assigned here.
     */
    private void setupActiveTourCells() {
        LinearLayoutCompat activeToursWrap = rootView.findViewById(R.id.point_of_interest_active_tour_icons);
        TourModel[] activeTours = AppManager.getInstance().getActiveToursForPointOfInterest(this.poi);

        if(activeTours.length > 0) {
            for (TourModel activeTour : activeTours) {
                // Each cell is built with the application context and styled with the page style.
                ActiveTourIconsCell activeTourCell = new ActiveTourIconsCell(getContext().getApplicationContext());
                activeTourCell.init(activeTour, pageStyle);
                activeToursWrap.addView(activeTourCell);
            }
        }
    }

    /**
     * The "old" and "new" extras carry the class-name text of the source fragment and the target
     * activity; POINT_OF_INTEREST_ID tells the carousel which gallery to load.
     */
    View.OnClickListener onGalleryTouch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent( getContext(), GalleryCarouselActivity.class);
            intent.putExtra("old", PointOfInterestFragment.this.getClass().toString());
            intent.putExtra("new", GalleryCarouselActivity.class.toString());
            intent.putExtra("POINT_OF_INTEREST_ID", poi.getId());
            startActivity(intent);
        }
    };

    View.OnClickListener onPlayVideoTouch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent( getContext(), VideoPlayerActivity.class);
            intent.putExtra("old", PointOfInterestFragment.this.getClass().toString());
            intent.putExtra("new", VideoPlayerActivity.class.toString());
            intent.putExtra("POINT_OF_INTEREST_ID", poi.getId());

            // Sends the position of the first video item in the whole gallery. The button only
            // gets this listener when such an item exists, so the extra is set whenever the button
            // can be tapped.
            for (int i = 0; i < poi.getGallery().length; i++) {
                if(poi.getGallery()[i].getImageAsset() != null && poi.getGallery()[i].getImageAsset().isVideo()) {
                    intent.putExtra("GALLERY_ITEM_INDEX", i);
                    break;
                }
            }

            startActivity(intent);
        }
    };

    View.OnClickListener onPlayAudioTouch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent( getContext(), VideoPlayerActivity.class);
            intent.putExtra("old", PointOfInterestFragment.this.getClass().toString());
            intent.putExtra("new", VideoPlayerActivity.class.toString());
            intent.putExtra("POINT_OF_INTEREST_ID", poi.getId());

            // Sends the position of the first audio item, the same way the video handler does.
            for (int i = 0; i < poi.getGallery().length; i++) {
                if(poi.getGallery()[i].getImageAsset() != null && poi.getGallery()[i].getImageAsset().isAudio()) {
                    intent.putExtra("GALLERY_ITEM_INDEX", i);
                    break;
                }
            }

            startActivity(intent);
        }
    };

    /**
     * Cross-fades the two like icons over 200 ms and updates the stored like right away, without
     * waiting for the fade to end. The tapped view's id sets the direction: the filled icon
     * unlikes and the empty one likes. Every animation start clears likeAllowed and every end sets
     * it again, so taps during the fade are ignored.
     */
    View.OnClickListener onLikeTouch = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            if(likeAllowed == false){
                return;
            }

            if(v.getId() == R.id.point_of_interest_like_icon) {
                // Setting alpha to zero before making the icon visible stops it flashing at full
                // opacity before its fade-in starts.
                emptyLikeIcon.setAlpha(0f);
                emptyLikeIcon.setVisibility(View.VISIBLE);
                emptyLikeIcon.animate().alpha(1f).setDuration(200) .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        likeAllowed = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        likeAllowed = true;
                    }
                });

                v.animate().alpha(0f).setDuration(200) .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        likeAllowed = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        likeAllowed = true;
                        // After the fade the tapped icon is made GONE, so it stops taking taps and
                        // space; its alpha stays zero until the other branch resets it before
                        // fading it back in.
                        v.setVisibility(View.GONE);
                    }
                });

                AppManager.getInstance().unlikeAPointOfInterest(poi);
            } else if(v.getId() == R.id.point_of_interest_like_empty_icon) {
                // Mirror of the branch above: the filled icon fades in and the empty one fades
                // out.
                likeIcon.setAlpha(0f);
                likeIcon.setVisibility(View.VISIBLE);
                likeIcon.animate().alpha(1f).setDuration(200) .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        likeAllowed = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        likeAllowed = true;
                    }
                });

                v.animate().alpha(0f).setDuration(200) .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        likeAllowed = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        likeAllowed = true;
                        // The empty icon is made GONE after its fade, as in the unlike branch.
                        v.setVisibility(View.GONE);
                    }
                });

                AppManager.getInstance().likeAPointOfInterest(poi);
            }
        }
    };

    /**
     * Passes this point's full list of social media ids, so the social media screen shows the same
     * accounts as the cycling icons.
     */
    View.OnClickListener onSocialMediaTouch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent( getContext(), SocialMediaActivity.class);
            intent.putExtra("old", PointOfInterestFragment.this.getClass().toString());
            intent.putExtra("new", SocialMediaActivity.class.toString());
            intent.putExtra("INCOMING_SELECTED_SOCIAL_MEDIA_IDS", poi.getSocialMediaIDs());
            startActivity(intent);
        }
    };

}
