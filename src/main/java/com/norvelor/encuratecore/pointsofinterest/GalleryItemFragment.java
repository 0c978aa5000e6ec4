/*
 * Shows one image from a point of interest's gallery as a page in a pager. onCreateView reads the
 * index and id arguments and keeps only the gallery entries whose asset is an image. It fills the
 * image, title and HTML description for the entry at that index, and sizes the image box to the
 * screen width minus margins at a 4:3 ratio. It then builds one position dot per pager page and
 * shows arrows that a quick animation hides, replayed on each onResumeFragment. Dots and arrows
 * cast the host activity to GalleryItemActivity to read its pager count, so the fragment only
 * works inside that activity.
 */
package com.norvelor.encuratecore.pointsofinterest;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.BodyTextView;
import com.norvelor.encuratecore.FragmentLifecycle;
import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.GalleryItemModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;

import java.util.ArrayList;
import java.util.List;

public class GalleryItemFragment extends Fragment implements FragmentLifecycle {

	private ViewGroup rootView;

	private final AppModel app = AppManager.getApp();
	private StyleModel pageStyle = null; // The reoccurring style for the gallery item page
	/**
	 * Its highlight and foreground colors tint the current and the other position dots in
	 * setupPositionIcons.
	 */
	private StyleModel footerStyle = null; // The reoccurring style for the footer

	public static final String ARG_INDEX = "FRAGMENT_INDEX";
	/**
	 * Position within the image-only list built in onCreateView, and also compared against the
	 * pager count for arrows and dots; stays 0 when no arguments are set.
	 */
	private int currentIndex;
	public static final String ARG_ID = "RESOURCE_ID";
	private String resourceId;

	private StyledImageView mainImg;
	private TitleTextView mainTitle;
	private BodyTextView mainBody;

	private PointOfInterestModel poi;

	/**
	 * Values travel in the arguments Bundle so onCreateView can read them back, including when the
	 * system recreates the fragment.
	 */
	public static GalleryItemFragment newInstance(int index, String resource) {
		// Creates a fragment for the given gallery index and point of interest id

		GalleryItemFragment fragment = new GalleryItemFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_INDEX, index);
		args.putString(ARG_ID, resource);
		fragment.setArguments(args);
		return fragment;
	}

	// Android Override Method
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.gallery_item_frag, container, false);

		// Without arguments resourceId stays null, so content setup is skipped but arrows, dots
		// and styles are still applied.
		if (getArguments() != null) {
			currentIndex = getArguments().getInt(ARG_INDEX);
			resourceId = getArguments().getString(ARG_ID);
		}

		// Both styles are built before setupContent and setupPositionIcons, which read them.
		pageStyle = new StyleModel(app.getStyle(), false, app.getDetailStyle(), app.getGalleryStyle());
		footerStyle = new StyleModel(app.getStyle(), false, app.getFooterStyle(), app.getPointOfInterestFooterStyle());

		mainImg = rootView.findViewById(R.id.gallery_item_frag_img);
		mainTitle = rootView.findViewById(R.id.gallery_item_frag_title);
		mainBody = rootView.findViewById(R.id.gallery_item_frag_description);

		setImageDimensions();

		if (resourceId != null) {
			poi = app.getPointOfInterest(resourceId);

			// only go through images
			List<GalleryItemModel> galleryItemModelList = new ArrayList<>();
			// Entries without an image asset are dropped, so the index counts images only: a
			// gallery of image, non-image, image gives two models, and index 1 shows the third
			// entry.
			for (GalleryItemModel model : poi.getGallery()) {
				if (model.getImageAsset() != null && model.getImageAsset().isImage()) {
					galleryItemModelList.add(model);
				}
			}
			GalleryItemModel[] models = new GalleryItemModel[galleryItemModelList.size()];
			galleryItemModelList.toArray(models);


			// currentIndex must be below the number of image entries, or this array access throws.
			setupContent(models[currentIndex]);
		}

		setupArrowIcons();
		startArrowIconAnimation();
		setupPositionIcons();
		applyStyles();

		return rootView;
	}

	@Override
	public void onResumeFragment() {
		startArrowIconAnimation();
	}

	/**
	 * Applies the page and footer styles to the page slider wrapping view & the footer
	 */
	protected void applyStyles() {
		View pageSliderWrap = rootView.findViewById(R.id.gallery_item_page_slider_wrap);
		View footer = rootView.findViewById(R.id.page_footer);

		if (pageSliderWrap != null && pageStyle != null) {
			StyledActivity.applyStyleToView(getContext(), pageSliderWrap, pageStyle);
		}

		if (footer != null && footerStyle != null) {
			StyledActivity.applyStyleToView(getContext(), footer, footerStyle);
		}
	}

	/**
	 * Sets the relevant content to the respective view
	 * @param item the gallery item model
	 */
	private void setupContent(GalleryItemModel item) {

		// A null item leaves all three views unchanged.
		if (item == null) {
			return;
		}

		// Apply colors
		mainImg.setStyle(pageStyle);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Screen width less the horizontal margin on both sides, e.g. 1080 px with a 48 px margin
		// gives 984 px, the same width setImageDimensions gives the image box.
		int width = displaymetrics.widthPixels - (2*(int)getResources().getDimension(R.dimen.horz_margin));

		// Now set each child view's content
		// Image
		Bitmap image = AppManager.getInstance().getScaledImage(item.getImageAsset(), width);
		// A null bitmap keeps whatever the image view already shows.
		if (image != null) {
			mainImg.setImageBitmap(image);
		}

		// Title
		mainTitle.setText(item.getFullName());

		// Description
		mainBody.setText(StyledActivity.fromHtml(item.getDescription()));
		// Makes links in the HTML-derived description respond to taps.
		mainBody.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void setImageDimensions() {
		LinearLayout linearLayout = rootView.findViewById(R.id.gallery_item_frag_img_wrap);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels - (2*(int)getResources().getDimension(R.dimen.horz_margin));
		// Integer math gives a 4:3 box and truncates: 984 wide gives 738 high.
		int height = (width * 3) /4;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		linearLayout.setLayoutParams(params);
	}


	private void setupPositionIcons() {
		int size = ((GalleryItemActivity) getActivity()).getPagerAdapter().getCount();
		// A pager with zero or one page shows no dots.
		if (size <= 1) {
			return;
		}

		LinearLayout linearLayout = rootView.findViewById(R.id.gallery_item_frag_dots_wrap);
		for (int index = 0; index < size; index++) {
			ImageView iv = new ImageView(getContext());
			int padding = (int) getResources().getDimension(R.dimen.position_icon_padding);
			Drawable pic = ContextCompat.getDrawable(getContext(), R.drawable.position_dot);

			// The dot whose index matches this page gets the highlight color; all others get the
			// foreground color.
			if (index == currentIndex) {
				pic.setColorFilter(new PorterDuffColorFilter(footerStyle.getHighlightColor(), PorterDuff.Mode.SRC_ATOP));
			} else {
				pic.setColorFilter(new PorterDuffColorFilter(footerStyle.getForegroundColor(), PorterDuff.Mode.SRC_ATOP));
			}

			iv.setPadding(padding, 0, padding, 0);
			iv.setImageDrawable(pic);
			linearLayout.addView(iv);
		}
	}

	private void setupArrowIcons() {
		IconView leftArrow = rootView.findViewById(R.id.left_arrow_icon);
		IconView rightArrow = rootView.findViewById(R.id.right_arrow_icon);
		leftArrow.setVisibility(View.VISIBLE);
		rightArrow.setVisibility(View.VISIBLE);

		// Both arrows are first made visible, then the edge ones are removed with GONE; with a
		// single page index 0 is both first and last, so both arrows go.
		if (currentIndex == 0) {
			leftArrow.setVisibility(View.GONE);
			Log.d("GalItemFrag", "Left icon is gone!!!");
		}

		if (currentIndex == ((GalleryItemActivity) getActivity()).getPagerAdapter().getCount() - 1) {
			rightArrow.setVisibility(View.GONE);
			Log.d("GalItemFrag", "Right icon is gone!!!");
		}
	}

	private void startArrowIconAnimation() {

		IconView leftArrow = rootView.findViewById(R.id.left_arrow_icon);
		IconView rightArrow = rootView.findViewById(R.id.right_arrow_icon);

		// Only INVISIBLE arrows, left that way by an earlier fade, are restored; arrows set GONE
		// at the edges stay hidden.
		if (leftArrow.getVisibility() == View.INVISIBLE) {
			leftArrow.setVisibility(View.VISIBLE);
		}

		if (rightArrow.getVisibility() == View.INVISIBLE) {
			rightArrow.setVisibility(View.VISIBLE);
		}

		Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.gallery_item_arrows_quick_fade);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the fade the arrows become INVISIBLE, keeping their layout space, until
				// the next onResumeFragment shows them and replays the fade.
				if (leftArrow.getVisibility() == View.VISIBLE) {
					leftArrow.setVisibility(View.INVISIBLE);
				}

				if (rightArrow.getVisibility() == View.VISIBLE) {
					rightArrow.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// The same Animation instance drives both arrows, and the listener checks each arrow
		// separately.
		if (leftArrow.getVisibility() == View.VISIBLE) {
			leftArrow.startAnimation(animation);
		}

		if (rightArrow.getVisibility() == View.VISIBLE) {
			rightArrow.startAnimation(animation);
		}
	}
}
