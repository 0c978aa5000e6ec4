package com.norvelor.encuratecore.pointsofinterest;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.NavbarActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.models.LocationModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;

import java.util.ArrayList;
import java.util.List;

public class PointOfInterestActivity extends NavbarActivity implements ComponentCallbacks2 {

	private ViewPager pager;
	private PagerAdapter pagerAdapter;
	private int startingFragmentIndex = 0;

	public static final String LOCATION_ID = "LOCATION_ID";
	public static final String POINT_OF_INTEREST_IDS = "POINT_OF_INTEREST_IDS";
	public static final String STARTING_ID = "STARTING_ID";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the app isn't already loaded just return back to the main activity
		if (!AppManager.getInstance().appIsLoaded()) {
			Intent norvelorIntent = new Intent(getApplicationContext(), NorvelorMainActivity.class);
			startActivity(norvelorIntent);
			finish();
			return;
		}

		//Sets the content view from the xml file
		setContentView(R.layout.view_pager_act);

		// Sets our page style for the activity
		pageStyle = new StyleModel(app.getStyle(), false, app.getDetailStyle(), app.getPointOfInterestPageStyle() );
		footerStyle = new StyleModel(app.getStyle(), false, app.getFooterStyle(), app.getPointOfInterestFooterStyle());

		// This is how we fetch the information passed in from the intent
		Intent intent = getIntent();
		String previous = intent.getStringExtra("old");
		String locationId = intent.getStringExtra(LOCATION_ID);
		String[] poiIds = intent.getStringArrayExtra(POINT_OF_INTEREST_IDS);
		String id = intent.getStringExtra(STARTING_ID); // starting point is a passed in location or point of interest

		// log the visit
		String poiShortName = null;
		String locationShortName = null;
		// A missing point of interest or location makes a lookup return null; the visit is still
		// logged, with a null short name for the missing one.
		try {
			poiShortName = AppManager.getApp().getPointOfInterest(id).getShortName();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}
		try {
			locationShortName = AppManager.getApp().getLocation(locationId).getShortName();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}
		// "old" is the extra naming the previous screen for the visit log.
		getLogger().uxPush(previous, this.getClass().toString(), poiShortName, locationShortName);

		// Compiles list of fragments to pass into pager adapter
		List<PointOfInterestFragment> fragments = createFrags(locationId, poiIds, id);

		//Gets the view page slider and sets up an adapter for it.
		pager = findViewById(R.id.page_slider);
		pagerAdapter = new PageSliderAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(pagerAdapter);
		// startingFragmentIndex is set as a side effect of createFrags, so that call must come
		// before this one.
		pager.setCurrentItem(startingFragmentIndex);

		applyStyles();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("POIAct", "We are revisiting this page with a new intent!");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("POIAct", "POIAct is resuming!");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("POIAct", "POIAct has stopped!");
	}

	/**
	 * Compiles the list of fragments to be passed into the pager
	 *
	 * @param locationId // this is the id of a location to add, if any
	 * @param poiIDs // this is an array of passed in point of interest ids
	 * @param startingId // this is the id of the page to start on
	 * @return a List of all the fragments to be associated with the adapter
	 */
	private List<PointOfInterestFragment> createFrags(String locationId, String[] poiIDs, String startingId) {

		List<PointOfInterestFragment> fragments = new ArrayList<>();

		// add location to pager if necessary
		if (locationId != null && app.getLocation(locationId) != null) {
			if (startingId != null && locationId.equals(startingId)) {
				// The index is the fragment's position before it is added, which matches the pager
				// position.
				startingFragmentIndex = fragments.size();
			}
			// Each fragment also receives its own position and the model type, taken from the
			// class name.
			fragments.add(PointOfInterestFragment.newInstance(fragments.size(), locationId, LocationModel.class.toString()));
		}

		// add points of interest to pager if they exist
		if (poiIDs != null) {
			for (String resourceID : poiIDs) {
				// Ids with no matching point of interest are skipped, so pager positions count
				// only the resolved ids.
				if (app.getPointOfInterest(resourceID) != null) {
					// If the starting id appears more than once, the last match decides the
					// starting page.
					if (startingId != null && resourceID.equals(startingId)) {
						startingFragmentIndex = fragments.size();
					}
					fragments.add(PointOfInterestFragment.newInstance(fragments.size(), resourceID, PointOfInterestModel.class.toString()));
				}
			}
		}

		return fragments;
	}

    public PagerAdapter getPagerAdapter() {
	    return pagerAdapter;
    }

	/**
	 * This innerclass creates an adapter for the viewpager. The adapter specifies
	 * how to get the desired fragment.
	 */

	private static class PageSliderAdapter extends FragmentPagerAdapter {
		private List<PointOfInterestFragment> fragments = new ArrayList<>();

		public PageSliderAdapter(FragmentManager fragmentManager, List<PointOfInterestFragment> pointOfInterestFragments) {
			super(fragmentManager);
			this.fragments = pointOfInterestFragments;
		}

		// Returns the fragment necessary for instantiation
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
}
